package kd.hr.brm.business.servicehelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略导入导出的数据查询
 */
public class PolicyImportServiceHelper {

    /**
     * 策略的决策表（brm_decision_tables）
     */
    public DynamicObject[] queryDecisionTab(Set<Long> policyIds) {
        return new HRBaseServiceHelper("brm_decision_tables").loadDynamicObjectArray(
            new QFilter[]{new QFilter("policyid", "in", policyIds)});
    }
}
