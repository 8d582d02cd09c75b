package kd.bos.ext.hr.ruleengine.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stand-in for the rule engine's helper: reads admin orgs from the store.
 */
public class RuleEngineHelper {

    private RuleEngineHelper() {
    }

    /**
     * The structured number of each admin org, keyed by its id as text, in the order of the ids
     * given; ids of no admin org are left out.
     */
    public static Map<String, String> getStructNumber(List<Long> adminOrgIds) {
        Map<String, String> structNumbers = new LinkedHashMap<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        for (Long id : adminOrgIds) {
            DynamicObject adminOrg = id == null ? null : helper.loadSingle(id);
            if (adminOrg != null) {
                structNumbers.put(String.valueOf(id), adminOrg.getString("structnumber"));
            }
        }
        return structNumbers;
    }
}
