/*
 * Checks that a policy's number and name are unique, and deletes the target references held by
 * policies.
 */
package kd.hr.brm.business.web;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略服务
 */
public class PolicyServiceHelper {

    /**
     * One helper per instance, reused by both existence checks.
     */
    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");

    /**
     * True when a policy other than policyId (null or 0 for a new policy) has the number.
     */
    public boolean existPolicyNumber(Long policyId, String number) {
        return policyHelper.isExists(otherThan(policyId, new QFilter("number", "=", number)));
    }

    public boolean existPolicyName(Long policyId, String name) {
        return policyHelper.isExists(otherThan(policyId, new QFilter("name", "=", name)));
    }

    /**
     * Wraps the id in a one-element list, so both overloads share a single delete path.
     */
    public void deleteAllTargetRefByPolicyId(long policyId) {
        deleteAllTargetRefByPolicyId(Collections.singletonList(policyId));
    }

    public void deleteAllTargetRefByPolicyId(List<Long> policyIds) {
        // Removes all brm_targetref rows of the listed policies in one call.
        new HRBaseServiceHelper("brm_targetref").deleteByFilter(new QFilter[]{new QFilter("policy", "in", policyIds)});
    }

    static QFilter otherThan(Long id, QFilter filter) {
        // The id-not-equal condition is added only for a saved policy, so editing policy 5 ignores
        // its own number. For null or 0, the bare filter checks every policy.
        return id != null && id != 0L ? filter.and("id", "!=", id) : filter;
    }
}
