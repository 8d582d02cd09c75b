/*
 * Builds an .xlsx export with Apache POI: a workbook, its sheets, bold head rows at rows 0 and 1,
 * content from row 2, and column widths fitted to the texts. The result is written to a temporary
 * file and its URL is returned. A caller creates the workbook, adds each sheet, writes heads and
 * content, trims widths, and calls getExportExcelUrl last, because that call closes the workbook.
 * The other methods read the enabled languages and map stored combo values to display names.
 */
package kd.hr.brm.business.service.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.TempFileService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 规则导出工具：工作簿、页签、表头、表体和下载地址
 */
public class RuleExportUtil {
    /**
     * Content rows start below the alias row (0) and the display-name row (1).
     */
    private static final int FIRST_CONTENT_ROW = 2;
    /**
     * Cap, in characters, on a column's width in trimCellWidth.
     */
    private static final int MAX_COLUMN_CHARS = 60;

    private RuleExportUtil() {
    }

    public static XSSFWorkbook generateWorkBook() {
        return new XSSFWorkbook();
    }

    public static XSSFSheet addSheet(XSSFWorkbook workbook, String sheetName) {
        return workbook.createSheet(sheetName);
    }

    /**
     * Writes the heads' texts in bold into the given row: 0 for the aliases, 1 for the display names.
     */
    public static void createHeadColumn(XSSFWorkbook workbook, XSSFSheet sheet, List<HRExportHeadObject> heads, int rowIndex) {
        // A new style and bold font are created on each call and shared by every cell of the row.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        XSSFRow row = sheet.createRow(rowIndex);
        for (int i = 0; i < heads.size(); i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(heads.get(i).getColumnAlias());
            cell.setCellStyle(style);
        }
    }

    /**
     * One sheet row per row map; each cell takes the map's value under its head's key. Numbers are
     * written as numbers, anything else as text, and a missing value leaves the cell empty.
     */
    public static void createContentColumn(XSSFSheet sheet, List<HRExportHeadObject> heads, List<Map<String, Object>> rows) {
        // Number values become doubles, so whole numbers above 2^53 are not kept exactly; the row
        // counter starts again at FIRST_CONTENT_ROW on each call.
        int rowIndex = FIRST_CONTENT_ROW;
        for (Map<String, Object> rowData : rows) {
            XSSFRow row = sheet.createRow(rowIndex++);
            for (int i = 0; i < heads.size(); i++) {
                Object value = rowData.get(heads.get(i).getColumnKey());
                if (value instanceof Number) {
                    row.createCell(i).setCellValue(((Number) value).doubleValue());
                } else if (value != null) {
                    row.createCell(i).setCellValue(value.toString());
                }
            }
        }
    }

    /**
     * Each column gets the width of its longest text, within bounds.
     */
    public static void trimCellWidth(XSSFSheet sheet, int columnCount) {
        // Only cells with a column index below columnCount are measured, by the length of their
        // toString text.
        int[] widths = new int[columnCount];
        sheet.forEach(row -> row.forEach(cell -> {
            if (cell.getColumnIndex() < columnCount) {
                widths[cell.getColumnIndex()] = Math.max(widths[cell.getColumnIndex()], cell.toString().length());
            }
        }));
        for (int i = 0; i < columnCount; i++) {
            // POI widths are in 1/256 of a character, with 2 characters of padding: a longest text
            // of 10 gives (10 + 2) * 256 = 3072, and 100 is capped at 60, giving 15872.
            sheet.setColumnWidth(i, (Math.min(widths[i], MAX_COLUMN_CHARS) + 2) * 256);
        }
    }

    /**
     * 当前启用的语言：number 为语言编码，name 为语言名称
     */
    public static DynamicObjectCollection getCurrentEnabledLan() {
        return new HRBaseServiceHelper("bos_language").queryOriginalCollection("number, name",
            new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
    }

    /**
     * 下拉字段存储值对应的显示名称；值不在下拉项中时返回 null
     */
    public static String getEnumFieldValue(String entityNumber, String fieldKey, String value) {
        return displayName(EntityMetadataCache.getDataEntityType(entityNumber), fieldKey, value);
    }

    /**
     * 分录上下拉字段存储值对应的显示名称
     */
    public static String getEnumFieldValue(String entityNumber, String entryKey, String fieldKey, String value) {
        // The entry property's item type is the row type, and fieldKey is looked up on that type
        // instead of on the entity.
        return displayName(EntityMetadataCache.getDataEntityType(entityNumber).getProperty(entryKey).getItemType(), fieldKey, value);
    }

    /**
     * 保存工作簿为临时文件，返回下载地址
     */
    public static String getExportExcelUrl(String fileName, XSSFWorkbook workbook) throws IOException {
        // The workbook is written to memory and closed before the bytes are saved, so it cannot be
        // used after this call; .xlsx is appended to fileName.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        return TempFileService.saveAsUrl(fileName + ".xlsx", out.toByteArray());
    }

    private static String displayName(DynamicObjectType type, String fieldKey, String value) {
        return type.getProperty(fieldKey).getComboItems().get(value);
    }
}
