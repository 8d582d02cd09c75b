package kd.hr.brm.common.constants;

/**
 * 策略导入常量
 */
public interface PolicyImportConstants {
}
