/*
 * Feeds a hand-built decision table sheet to DecisionTabSheetHandler and checks what it queues in
 * the ImportContext. The first bill carries the head info itself, followed by one bill per
 * accepted data row. The handler also fills the admin org set and the per-entity base data map
 * that it was given. Row 0 holds column aliases and row 1 display heads; data starts at row 2.
 */
package kd.hr.brm.business.service.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.hr.brm.business.Fixtures;
import kd.hr.brm.common.model.DecisionTabBaseData;

class DecisionTabSheetHandlerTest {

    private static void row(Sheet sheet, int index, String... cells) {
        // Writes each value as a string cell from column 0 onward; a row given fewer values simply
        // ends earlier.
        Row row = sheet.createRow(index);
        for (int i = 0; i < cells.length; i++) {
            row.createCell(i).setCellValue(cells[i]);
        }
    }

    @Test
    void rowsOfTheSheetBecomeQueuedBills() throws Exception {
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        // Condition params 1 to 3 are the admin org (the only one built with the true flag), the
        // business unit and age. Param 4 is the result grade.
        head.setConditionParams(List.of(Fixtures.conditionParam(1L, "org.haos_adminorghr.id", "basedata", "equal", true),
            Fixtures.conditionParam(2L, "unit.bos_org.id", "basedata", "equal", false),
            Fixtures.conditionParam(3L, "age", "number", "equal", false)));
        head.setResultParams(List.of(Fixtures.gradeParam(4L)));
        ImportContext context = new ImportContext();
        // The logger already holds one entry, so the total of 3 checked below includes it.
        context.getLogger("table.xlsx").log(4, "已有错误");
        Map<String, Set<DecisionTabBaseData>> baseData = new HashMap<>();
        Set<DecisionTabBaseData> adminOrgs = new HashSet<>();
        DecisionTabSheetHandler handler = new DecisionTabSheetHandler(context, "table.xlsx", baseData, adminOrgs, head);

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("决策表");
            row(sheet, 0, "org", "unit", "age", "grade");
            row(sheet, 1, "组织【等于】", "业务单元【等于】", "年龄【等于】", "等级");
            row(sheet, 2, "AO02|研发中心", "ORG01", "30", "A");
            row(sheet, 3, "AO03|销售中心", "", "40", "B");
            row(sheet, 4, "AO01|集团", "", "50", "C");
            // This row has no result cell; its bill still carries an empty result value.
            row(sheet, 5, "AO02|研发中心", "", "60");
            handler.read(sheet);
        }

        List<ImportBillData> bills = new ArrayList<>(context.getDataQueue("table.xlsx"));
        // Four bills: the head, plus three of the four data rows. The AO01 row is not queued, and
        // AO01 is also absent from adminOrgs.
        assertEquals(4, bills.size());
        assertSame(head, bills.get(0).getData().get("data"));
        DecisionTableBodyInfo second = (DecisionTableBodyInfo) bills.get(2).getData().get("data");
        assertEquals("40", second.getConditionValue().get("3").get("value"));
        // displayCondition is built from the param number and operator code, not from the head
        // text in row 1.
        assertEquals("age【equal】", second.getConditionValue().get("3").get("displayCondition"));
        // The flag set on the org param comes through in the value as isMinOrgFirst "true".
        assertEquals("true", second.getConditionValue().get("1").get("isMinOrgFirst"));
        assertEquals("B", second.getResultValue().get("4").get("value"));
        assertEquals("", ((DecisionTableBodyInfo) bills.get(3).getData().get("data")).getResultValue().get("4").get("value"));
        assertEquals(3, context.getLogger("table.xlsx").getTotal());
        assertEquals(1, context.getProgressReports());
        // "number|name" org cells are split into number and name. The business unit ORG01 is filed
        // under bos_org with a null name. Blank unit cells add nothing.
        assertEquals(Set.of(new DecisionTabBaseData("AO02", "研发中心"), new DecisionTabBaseData("AO03", "销售中心")), adminOrgs);
        assertEquals(Map.of("bos_org", Set.of(new DecisionTabBaseData("ORG01", null))), baseData);
    }
}
