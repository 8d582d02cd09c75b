package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the platform's import log: the messages logged per row, the ranges of rows taken
 * (to be removed from the error file), the row being read and the count of rows read.
 */
public class ImportLogger {
    private final Map<Integer, List<String>> logCache = new TreeMap<>();
    private final List<int[]> delRows = new ArrayList<>();
    private int rowIndex;
    private int total;

    public ImportLogger log(int rowIndex, String msg) {
        logCache.computeIfAbsent(rowIndex, row -> new ArrayList<>()).add(msg);
        return this;
    }

    /** Row number to the messages logged on it. */
    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
