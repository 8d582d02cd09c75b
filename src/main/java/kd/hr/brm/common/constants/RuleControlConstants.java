package kd.hr.brm.common.constants;

/**
 * 规则控制常量
 */
public interface RuleControlConstants {
}
