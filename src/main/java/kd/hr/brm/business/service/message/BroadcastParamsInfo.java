/*
 * Keeps the varargs array itself, not a copy, so getParams returns that same array in caller
 * order.
 */
package kd.hr.brm.business.service.message;

/**
 * 广播参数：按顺序作为规则引擎消费方法的入参
 */
public class BroadcastParamsInfo {
    private final Object[] params;

    public BroadcastParamsInfo(Object... params) {
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
