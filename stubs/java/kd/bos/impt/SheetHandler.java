package kd.bos.impt;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the platform's streaming sheet reader: {@link #read} hands each row of a sheet, as
 * the text of its cells up to the width of the sheet's first row (null for a missing cell), to
 * {@link #handleRow} until the handler is interrupted, then ends the document.
 */
public abstract class SheetHandler extends DefaultHandler {
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** Reads the sheet as the platform's reader does. */
    public void read(Sheet sheet) throws SAXException {
        DataFormatter formatter = new DataFormatter();
        Row first = sheet.getRow(sheet.getFirstRowNum());
        int width = first == null ? 0 : first.getLastCellNum();
        for (Row row : sheet) {
            if (interrupt) {
                break;
            }
            List<Object> cells = new ArrayList<>();
            for (int i = 0; i < width; i++) {
                cells.add(row.getCell(i) == null ? null : formatter.formatCellValue(row.getCell(i)));
            }
            handleRow(new ParsedRow(row.getRowNum(), cells));
        }
        endDocument();
    }

    /** One row of a sheet: its number (from 0) and its cells' text. */
    public static class ParsedRow {
        private final int rowNum;
        private final List<Object> data;

        public ParsedRow(int rowNum, List<Object> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public List<Object> getData() {
            return data;
        }
    }
}
