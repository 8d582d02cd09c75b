/*
 * Runs the policy export task the way the scheduler does and reads the resulting xlsx back with
 * Apache POI. tempfile.dir points at a JUnit temp directory before any export runs. The task
 * returns a URL in its custom data, and TempFileService maps that URL to the written file. The
 * helpers turn each sheet into rows of cell text whose columns are found by alias in row 0, with
 * display heads in row 1 and data from row 2. The tests check the six sheets and their order,
 * numbers standing in for ids, head-only sheets for an empty policy list, and the template head
 * lists.
 */
package kd.hr.brm.business.service.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.TempFileService;
import kd.hr.brm.business.Fixtures;

class PolicyExportServiceTest {
    @TempDir
    static Path exportDir;

    @BeforeAll
    static void setUp() {
        // Set before any export runs so that the task's temp files are written under exportDir.
        System.setProperty("tempfile.dir", exportDir.toString());
        Fixtures.context();
    }

    /** Runs the task as the scheduler does and opens the workbook its URL names. */
    static XSSFWorkbook export(List<Long> policyIds) throws IOException {
        PolicyExportService task = new PolicyExportService();
        // policyIds may be empty. clientFullContextPath becomes the prefix of the returned export
        // URL, as the next assertion requires.
        Map<String, Object> params = new HashMap<>();
        params.put("policyIds", policyIds);
        params.put("clientFullContextPath", "http://localhost:8080/ierp/");
        task.execute(RequestContext.get(), params);
        String url = (String) task.getCustomData().get("exportUrl");
        assertTrue(url.startsWith("http://localhost:8080/ierp/"), url);
        Path file = TempFileService.getFile(url);
        assertTrue(Files.exists(file), file.toString());
        try (InputStream in = Files.newInputStream(file)) {
            return new XSSFWorkbook(in);
        }
    }

    /** The sheet's rows from the alias row on, each as the text of its cells. */
    static List<List<String>> rows(Sheet sheet) {
        // Missing cells become "" so each value keeps its column position. Cells past
        // getLastCellNum are not read, so a row with trailing blanks is shorter than the alias
        // row.
        List<List<String>> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getLastCellNum(); i++) {
                cells.add(row.getCell(i) == null ? "" : row.getCell(i).toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    static String cell(List<List<String>> rows, int row, String alias) {
        // Looks up the column index by alias in row 0. An unknown alias gives -1, and get then
        // throws IndexOutOfBoundsException.
        return rows.get(row).get(rows.get(0).indexOf(alias));
    }

    @Test
    void exportsSixSheetsWithNumbersInPlaceOfIds() throws IOException {
        DynamicObject scene = Fixtures.scene();
        DynamicObject target = Fixtures.target(scene);
        // Exports two policies: a decision set that uses the target, and a decision table.
        DynamicObject decisionSet = Fixtures.decisionSetPolicy(scene, target);
        DynamicObject decisionTable = Fixtures.decisionTablePolicy(scene);
        try (XSSFWorkbook workbook = export(List.of(decisionSet.getLong("id"), decisionTable.getLong("id")))) {
            assertEquals(List.of("场景#scene", "指标#target", "策略#policy", "策略适用范围#policybu", "规则#rule", "决策表#decisiontable"),
                List.of(workbook.getSheetName(0), workbook.getSheetName(1), workbook.getSheetName(2), workbook.getSheetName(3),
                    workbook.getSheetName(4), workbook.getSheetName(5)));

            List<List<String>> scenes = rows(workbook.getSheetAt(0));
            assertEquals("场景编码", scenes.get(1).get(0));
            // Two head rows plus five scene parameter rows. Data rows 2 to 5 are checked for a
            // value type, a date format, an org base data object and an output parameter.
            assertEquals(2 + 5, scenes.size());
            assertEquals("数值", cell(scenes, 2, "paramstype"));
            assertEquals("yyyy-MM-dd", cell(scenes, 3, "dateFormat"));
            assertEquals("haos_adminorghr", cell(scenes, 4, "paramobject"));
            assertEquals("output", cell(scenes, 5, "input/output"));

            List<List<String>> targets = rows(workbook.getSheetAt(1));
            // Two head rows and the single target. Its business unit is exported as the number
            // ORG01, not as an id.
            assertEquals(3, targets.size());
            assertEquals("Senior " + target.getString("number"), cell(targets, 2, "name.en_US"));
            assertEquals("条件指标", cell(targets, 2, "targettypegroup"));
            assertEquals("ORG01", cell(targets, 2, "bu_number"));

            List<List<String>> policies = rows(workbook.getSheetAt(2));
            assertEquals(4, policies.size());
            assertEquals("决策集", cell(policies, 2, "policytype"));
            assertEquals("可用", cell(policies, 2, "enable"));
            assertEquals("决策表", cell(policies, 3, "policytype"));

            // The decision set's second applicable-range row lists the policy number, org number
            // ORG02 and 否 for the contains-sub column.
            assertEquals(List.of(decisionSet.getString("number"), "ORG02", "否"), rows(workbook.getSheetAt(3)).get(3));

            List<List<String>> rules = rows(workbook.getSheetAt(4));
            assertEquals(4, rules.size());
            // The org filter value is exported as the number AO02, and the target condition's
            // param as the target number.
            assertTrue(cell(rules, 2, "filtercondition").contains("\"value\":\"AO02\""), cell(rules, 2, "filtercondition"));
            assertTrue(cell(rules, 3, "filtercondition").contains("\"param\":\"" + target.getString("number") + "\""),
                cell(rules, 3, "filtercondition"));
            // ruleorder is held as a numeric cell, so POI's toString renders 20 as "20.0".
            assertEquals("20.0", cell(rules, 3, "ruleorder"));
            assertEquals("可用", cell(rules, 3, "enable"));

            List<List<String>> tables = rows(workbook.getSheetAt(5));
            assertEquals(3, tables.size());
            String body = cell(tables, 2, "body");
            // The table body carries org numbers AO02 and AO03 instead of their ids.
            assertTrue(body.contains("\"value\":\"AO02\"") && body.contains("\"value\":\"AO03\""), body);
        }
    }

    @Test
    void noPoliciesStillGiveTheSixSheetsWithHeads() throws IOException {
        // With no policies, each of the six sheets still has exactly its alias row and head row.
        try (XSSFWorkbook workbook = export(List.of())) {
            assertEquals(6, workbook.getNumberOfSheets());
            for (int i = 0; i < 6; i++) {
                assertEquals(2, rows(workbook.getSheetAt(i)).size());
            }
            assertEquals(List.of("policy_number", "scene_number", "app_number", "head", "body"), rows(workbook.getSheetAt(5)).get(0));
        }
    }

    @Test
    void templateHeadsGroupLanguageColumnsUnderTheirField() {
        // The head lists name each field once, such as "name", although the export writes a column
        // per language, such as name.en_US.
        Map<String, List<String>> heads = new PolicyExportService().getExportTemplateHeadData();
        assertEquals(List.of("number", "name", "input/output", "paramnumber", "paramname", "paramstype", "paramobject", "multiple",
            "combo", "dateFormat", "dynprop"), heads.get("scene"));
        assertEquals(List.of("policy_number", "number", "containssub"), heads.get("policybu"));
        assertEquals(6, heads.size());
    }
}
