/*
 * Turns each row of a decision-table import sheet into queued bill data for the import framework.
 * The parser calls handleRow once per row. Row 1 queues the decision-table head info given to the
 * constructor, not the row's cells. Each later row that has no logged error becomes a
 * DecisionTableBodyInfo whose condition and result cells are split by the head's parameter counts.
 * addBillData places each item on the file's blocking queue and reports progress. endDocument sets
 * the interrupt flag when parsing ends.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.brm.common.model.DecisionTabBaseData;

import org.xml.sax.SAXException;

public class DecisionTabSheetHandler extends SheetHandler {
    //上下文
    private final ImportContext conf;
    //导入文件路径
    private final String url;
    //数据日志
    private final ImportLogger importLogger;
    //导入数据的阻塞队列
    private final LinkedBlockingQueue<ImportBillData> dataQueue;
    //决策表头信息
    private final DecisionTableHeadInfo tableHeadInfo;
    /**
     * End index of the item that last triggered progress feedback; 0 means no feedback has been
     * sent yet.
     */
    private int lastStartRowNum = 0;
    /**
     * Shared with DecisionTabImportUtil.handleBaseData for every parsed cell, so whatever it
     * collects spans the whole sheet.
     */
    private final Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap;
    private final Set<DecisionTabBaseData> adminOrgSet;

    /**
     * The logger and data queue are looked up by file path, so this handler writes into the same
     * queue and log that the import context holds for that file.
     */
    public DecisionTabSheetHandler(ImportContext conf, String path, Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap, Set<DecisionTabBaseData> adminOrgSet, DecisionTableHeadInfo tableHeadInfo) {
        this.conf = conf;
        this.url = path;
        this.importLogger = this.conf.getLogger(this.url);
        this.dataQueue = this.conf.getDataQueue(this.url);
        this.decisionTabBaseDataMap = decisionTabBaseDataMap;
        this.adminOrgSet = adminOrgSet;
        this.tableHeadInfo = tableHeadInfo;
    }

    @Override
    public void handleRow(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // Set before any branch, so errors logged while handling this row are tied to its number.
        this.importLogger.setRowIndex(currRowNum);
        // Row numbers below 1 match neither branch and are ignored.
        if (currRowNum == 1) {
            //第一行为决策表头信息
            JSONObject rowObj = new JSONObject();
            rowObj.put("data", tableHeadInfo);
            rowObj.put("rownum", currRowNum);
            // Start index is the row number and end index is the row number plus one, so row 1
            // gives indexes 1 and 2.
            this.addBillData(new ImportBillData(rowObj, currRowNum, currRowNum + 1));
            // The head row resets the count; only body rows are counted below.
            this.importLogger.setTotal(0);
        } else if (currRowNum > 1 && !this.hasErrorLine(row)) {
            JSONObject rowObj = new JSONObject();
            //逐行分析决策表数据
            DecisionTableBodyInfo dataInfo = this.parseRowData(row);
            rowObj.put("data", dataInfo);
            rowObj.put("rownum", currRowNum);
            this.addBillData(new ImportBillData(rowObj, currRowNum, currRowNum + 1));
            this.importLogger.setTotal(this.importLogger.getTotal() + 1);
        }
    }

    /**
     * Maps the row's cells, by position, onto the head's parameters and returns both groups keyed
     * by parameter id. Each group is a LinkedHashMap, so entries keep the head's column order.
     */
    private DecisionTableBodyInfo parseRowData(ParsedRow row) {
        DecisionTableBodyInfo dataInfo = new DecisionTableBodyInfo();
        Map<String, Map<String, String>> conditionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, Map<String, String>> resultMap = Maps.newLinkedHashMapWithExpectedSize(16);
        List<DecisionConditionParamInfo> headConditionList = this.tableHeadInfo.getConditionParams();
        List<DecisionParamInfo> headResultList = this.tableHeadInfo.getResultParams();
        int conditionIdx;
        //入参的处理
        for (conditionIdx = 0; conditionIdx < headConditionList.size(); conditionIdx++) {
            // Assumes the row holds at least as many cells as there are condition and result
            // parameters; a missing (null) cell becomes an empty string.
            String data = (String) row.getData().get(conditionIdx);
            if (null == data) {
                data = "";
            }
            DecisionConditionParamInfo conditionHeadInfo = headConditionList.get(conditionIdx);
            Map<String, String> fieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
            // The shown label is the parameter name followed by the operator name in 【】, for
            // example a "name" parameter with an "equals" operator gives "name【equals】".
            fieldMap.put("displayCondition", String.format("%s【%s】", conditionHeadInfo.getName(), conditionHeadInfo.getOpt().get("name")));
            fieldMap.put("displayValue", data);
            fieldMap.put("value", data);
            fieldMap.put("type", conditionHeadInfo.getType());
            fieldMap.put("opt", conditionHeadInfo.getOpt().get("value"));
            fieldMap.put("dateFormat", conditionHeadInfo.getDateFormat());
            fieldMap.put("objectId", "");
            fieldMap.put("objectNumber", "");
            // The boolean is stored as the text "true" or "false".
            fieldMap.put("isMinOrgFirst", conditionHeadInfo.isMinOrgFirst() + "");
            DecisionTabImportUtil.handleBaseData(conditionHeadInfo, data, this.decisionTabBaseDataMap, this.adminOrgSet);
            conditionMap.put(conditionHeadInfo.getId().toString(), fieldMap);
        }
        //出参的处理，位置的偏移，由于入参已经处理完毕了，这里需要加上入参的个数
        for (int i = 0; i < headResultList.size(); i++) {
            // With 3 conditions and 2 results, the results are read from cells 3 and 4.
            String data = (String) row.getData().get(conditionIdx + i);
            if (null == data) {
                data = "";
            }
            DecisionParamInfo resultHeadInfo = headResultList.get(i);
            Map<String, String> fieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
            fieldMap.put("displayCondition", resultHeadInfo.getName());
            fieldMap.put("displayValue", data);
            fieldMap.put("value", data);
            fieldMap.put("type", resultHeadInfo.getType());
            fieldMap.put("dateFormat", resultHeadInfo.getDateFormat());
            DecisionTabImportUtil.handleBaseData(resultHeadInfo, data, this.decisionTabBaseDataMap, this.adminOrgSet);
            resultMap.put(resultHeadInfo.getId().toString(), fieldMap);
        }
        dataInfo.setConditionValue(conditionMap);
        dataInfo.setResultValue(resultMap);
        return dataInfo;
    }

    /**
     * True only when this row's number is a key in the logger's error cache; an empty cache means
     * no row counts as an error.
     */
    private boolean hasErrorLine(ParsedRow row) {
        Set<Integer> errorExcelLineSet = this.importLogger.getLogCache().keySet();
        return !CollectionUtils.isEmpty(errorExcelLineSet) && errorExcelLineSet.contains(row.getRowNum());
    }

    private void addBillData(ImportBillData billData) {
        try {
            //放数据的过程，超时直接报错了
            if (!this.dataQueue.offer(billData, 30L, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常。", "DecisionTabSheetHandler_0", "hrmp-brm-business", new Object[0]));
            }
        } catch (Throwable e) {
            throw new KDBizException(e, new ErrorCode("500", ResManager.loadKDString("解析线程异常。", "DecisionTabSheetHandler_1", "hrmp-brm-business", new Object[0])), new Object[0]);
        }
        // Feedback is sent on the first queued item and then each time the end index is at least
        // 500 past the last feedback. For example, row 1 gives end index 2; the next feedback
        // comes at row 501, whose end index is 502.
        if (this.lastStartRowNum == 0 || billData.getEndIndex() - this.lastStartRowNum >= 500) {
            this.conf.feedbackProgress(0, this.conf.getLogger(this.url), null);
            this.lastStartRowNum = billData.getEndIndex();
        }

    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Called after the superclass finishes the document, so the handler is marked interrupted
        // only once the whole sheet has been read.
        this.setInterrupt(true);
    }
}
