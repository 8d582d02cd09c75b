/*
 * Helpers for importing a decision-table sheet. One indexes the head columns by id so that body
 * cells can be matched to them. The other gathers the base data named in a cell for later lookup.
 */
package kd.hr.brm.business.service.impt;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.common.model.DecisionTabBaseData;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 决策表导入工具
 */
public class DecisionTabImportUtil {

    private DecisionTabImportUtil() {
    }

    /**
     * 表头条件列和结果列转为 key = id 的map，与表体的 key 对应
     */
    public static void transferHeadMapData(DecisionTableHeadInfo headInfo, Map<String, DecisionConditionParamInfo> conditionHeadMap,
        Map<String, DecisionParamInfo> resultHeadMap) {
        // Ids become string keys, e.g. id 1 becomes "1"; a repeated id keeps the last param in its
        // list.
        headInfo.getConditionParams().forEach(param -> conditionHeadMap.put(String.valueOf(param.getId()), param));
        headInfo.getResultParams().forEach(param -> resultHeadMap.put(String.valueOf(param.getId()), param));
    }

    /**
     * Collects the base data a cell of a base-data or dynamic-object column names: each
     * comma-separated "number" or "number|name", under the entity of the column, or apart in
     * adminOrgSet for the minimal-org column.
     */
    public static void handleBaseData(DecisionParamInfo headInfo, String data, Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap,
        Set<DecisionTabBaseData> adminOrgSet) {
        boolean isBaseData = ParamTypeEnum.BASEDATA.getValue().equals(headInfo.getType())
            || ParamTypeEnum.DYNAMICOBJECT.getValue().equals(headInfo.getType());
        if (!isBaseData || HRStringUtils.isEmpty(data)) {
            return;
        }
        // Only a condition column can be the minimal-org one, and its data goes to adminOrgSet.
        // Any other column's data goes to a set keyed by the entity number derived from the column
        // number, created on first use.
        boolean isMinOrg = headInfo instanceof DecisionConditionParamInfo && ((DecisionConditionParamInfo) headInfo).isMinOrgFirst();
        Set<DecisionTabBaseData> found = isMinOrg ? adminOrgSet : decisionTabBaseDataMap.computeIfAbsent(
            new RuleExportTransferIdUtil().getEntityNumForDecisionTab(headInfo.getNumber()), entity -> new HashSet<>());
        // Items are not trimmed, and the name is split off at the first | only: "D01|研发部,D02"
        // gives (D01, 研发部) and (D02, null).
        for (String item : data.split(",")) {
            String[] numberAndName = item.split("\\|", 2);
            found.add(new DecisionTabBaseData(numberAndName[0], numberAndName.length > 1 ? numberAndName[1] : null));
        }
    }
}
