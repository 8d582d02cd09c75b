package kd.hr.hbp.business.servicehelper;

/**
 * Stand-in for the platform's export column head: the key that picks a row's value, and the text
 * shown in the head row.
 */
public class HRExportHeadObject {
    private final String columnKey;
    private final String columnAlias;

    public HRExportHeadObject(String columnKey, String columnAlias) {
        this.columnKey = columnKey;
        this.columnAlias = columnAlias;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public String getColumnAlias() {
        return columnAlias;
    }
}
