/*
 * Checks one decision-table row against a head that has a date condition and an enum-backed string
 * condition. validateBody gets the row number, the head, the body and preData, which gives each
 * input and output parameter's type. It reports each failure into an ImportLogger under that row
 * number and returns false when the row fails.
 */
package kd.hr.brm.business.service.impt.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.hr.brm.business.Fixtures;

class DecisionTabImportValidatorTest {

    @Test
    void anImpossibleDateIsRejectedAndAnEmptyInCellOfAnEnumIsLeftAsItIs() {
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        head.setConditionParams(List.of(Fixtures.conditionParam(1L, "hiredate", "date", "equal", false),
            Fixtures.conditionParam(2L, "level", "string", "in", false)));
        head.setResultParams(List.of(Fixtures.gradeParam(3L)));
        DecisionTableBodyInfo body = new DecisionTableBodyInfo();
        // Cell maps are keyed by the condition ids given to Fixtures.conditionParam, written as
        // strings. The value 2024-02-30 has the yyyy-MM-dd shape but names no real day, and the
        // level cell has no value entry at all.
        body.setConditionValue(new HashMap<>(Map.of("1", new HashMap<>(Map.of("value", "2024-02-30")), "2", new HashMap<>())));
        body.setResultValue(new HashMap<>(Map.of("3", new HashMap<>(Map.of("value", "A")))));
        Map<String, Object> preData = Map.of("inputParamList", List.of(Map.of("number", "hiredate", "type", "date"),
                Map.of("number", "level", "type", "enum", "enumList", "[{\"value\":\"a\",\"name\":{\"zh_CN\":\"甲\"}}]")),
            "outputParamList", List.of(Map.of("number", "grade", "type", "string")));

        ImportLogger logger = new ImportLogger();
        assertFalse(new DecisionTabImportValidator().validateBody(2, head, body, null, preData, logger));
        // Row 2 gets exactly one message: the empty enum cell adds nothing, so only the impossible
        // date fails the row.
        assertEquals(List.of("日期类型的值必须是yyyy-MM-dd格式。"), logger.getLogCache().get(2));
    }
}
