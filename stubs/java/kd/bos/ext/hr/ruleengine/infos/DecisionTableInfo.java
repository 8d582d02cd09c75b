package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/**
 * Stand-in for the rule engine's info bean: a decision table: head and rows.
 * It round-trips through JSON.
 */
public class DecisionTableInfo {
    private DecisionTableHeadInfo tableHead;
    private List<DecisionTableBodyInfo> tableBody;

    public DecisionTableHeadInfo getTableHead() {
        return tableHead;
    }

    public void setTableHead(DecisionTableHeadInfo tableHead) {
        this.tableHead = tableHead;
    }

    public List<DecisionTableBodyInfo> getTableBody() {
        return tableBody;
    }

    public void setTableBody(List<DecisionTableBodyInfo> tableBody) {
        this.tableBody = tableBody;
    }
}
