package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stand-in for the platform's import bill: one parsed row and the sheet rows it came from.
 */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * What the host's reader makes of a workbook: a sheet named "title#sheetNum" has its column
     * aliases in row 0 and display names in row 1; each later row becomes {sheetNum, rownum, data},
     * data holding each cell as text under its alias, "" when empty. Aliases "field.lang" are
     * gathered into one array "field" of {lang, value}, empty when no language has text.
     */
    public static List<ImportBillData> fromWorkbook(Workbook workbook) {
        DataFormatter formatter = new DataFormatter();
        List<ImportBillData> bills = new ArrayList<>();
        for (Sheet sheet : workbook) {
            String sheetNum = sheet.getSheetName().substring(sheet.getSheetName().lastIndexOf('#') + 1);
            Row aliases = sheet.getRow(0);
            for (Row row : sheet) {
                if (row.getRowNum() < 2) {
                    continue;
                }
                JSONObject rowData = new JSONObject(true);
                for (int i = 0; i < aliases.getLastCellNum(); i++) {
                    String text = row.getCell(i) == null ? "" : formatter.formatCellValue(row.getCell(i));
                    String alias = formatter.formatCellValue(aliases.getCell(i));
                    int dot = alias.indexOf('.');
                    if (dot < 0) {
                        rowData.put(alias, text);
                    } else {
                        rowData.computeIfAbsent(alias.substring(0, dot), key -> new JSONArray());
                        if (text.isEmpty()) {
                            continue;
                        }
                        JSONObject langText = new JSONObject(true);
                        langText.put("lang", alias.substring(dot + 1));
                        langText.put("value", text);
                        rowData.getJSONArray(alias.substring(0, dot)).add(langText);
                    }
                }
                JSONObject bill = new JSONObject(true);
                bill.put("sheetNum", sheetNum);
                bill.put("rownum", row.getRowNum());
                bill.put("data", rowData);
                bills.add(new ImportBillData(bill, row.getRowNum(), row.getRowNum() + 1));
            }
        }
        return bills;
    }
}
