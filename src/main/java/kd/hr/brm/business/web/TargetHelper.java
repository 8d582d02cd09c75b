package kd.hr.brm.business.web;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 指标服务
 */
public class TargetHelper {

    /**
     * The helper is bound to the "brm_target" entity, so both checks below look only at targets.
     */
    private final HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");

    /**
     * True when a target other than targetId (null or 0 for a new target) has the number.
     */
    public boolean existTargetNumber(Long targetId, String number) {
        return targetHelper.isExists(PolicyServiceHelper.otherThan(targetId, new QFilter("number", "=", number)));
    }

    /**
     * Same rule as existTargetNumber, but on the name: targetId itself is left out of the check.
     */
    public boolean existTargetName(Long targetId, String name) {
        return targetHelper.isExists(PolicyServiceHelper.otherThan(targetId, new QFilter("name", "=", name)));
    }
}
