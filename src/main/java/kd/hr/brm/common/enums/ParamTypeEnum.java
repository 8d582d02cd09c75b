/*
 * Maps the lower-case type codes used by scene parameters, rule conditions and target returns to
 * constants, with OTHER as the catch-all.
 */
package kd.hr.brm.common.enums;

import java.util.Arrays;

/**
 * 参数类型：场景参数、规则条件和指标返回值所用的类型编码
 */
public enum ParamTypeEnum {
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    DATE("date"),
    ENUM("enum"),
    BASEDATA("basedata"),
    DYNAMICOBJECT("dynamicobject"),
    OTHER("other");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown or null codes give OTHER, never null.
     */
    public static ParamTypeEnum getEnum(String value) {
        // The constant's own code is on the left of equals, so a null argument cannot throw and
        // simply matches none of the eight constants.
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(OTHER);
    }
}
