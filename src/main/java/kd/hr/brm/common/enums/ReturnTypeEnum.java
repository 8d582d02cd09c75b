/*
 * Target return type with one constant, whose code equals ParamTypeEnum.DATE's.
 */
package kd.hr.brm.common.enums;

/**
 * 指标返回类型，编码与参数类型一致
 */
public enum ReturnTypeEnum {
    DATE("date");

    private final String value;

    ReturnTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
