package kd.hr.brm.common.constants;

/**
 * 指标配置常量
 */
public interface TargetConfigConstants {
}
