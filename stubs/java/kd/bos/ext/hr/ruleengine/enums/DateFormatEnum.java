package kd.bos.ext.hr.ruleengine.enums;

import java.util.Arrays;

/**
 * Stand-in for the rule engine's date masks; an unknown mask is OTHER.
 */
public enum DateFormatEnum {
    YYYY_MM_DD("yyyy-MM-dd"),
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
    OTHER("");

    private final String value;

    DateFormatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DateFormatEnum getEnum(String value) {
        return Arrays.stream(values()).filter(mask -> mask.value.equals(value)).findFirst().orElse(OTHER);
    }
}
