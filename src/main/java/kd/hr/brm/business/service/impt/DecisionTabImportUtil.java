package kd.hr.brm.business.service.impt;

import java.util.Map;

import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;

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
        headInfo.getConditionParams().forEach(param -> conditionHeadMap.put(String.valueOf(param.getId()), param));
        headInfo.getResultParams().forEach(param -> resultHeadMap.put(String.valueOf(param.getId()), param));
    }
}
