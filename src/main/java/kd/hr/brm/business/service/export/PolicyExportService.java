/*
 * Builds an Excel workbook that exports a set of rule-engine policies with their scenes,
 * indicators, organization scopes, rules and decision tables, and returns a download URL for it.
 * As a scheduled task, execute takes the policy ids and the client path from the task parameters,
 * calls getExportURL, and reports the URL back through feedbackCustomdata. getExportURL loads
 * every entity, splits the policies by type and runs the id-to-number conversion. It then calls
 * one export method per sheet; each adds a sheet, writes a code header row and a display-name
 * header row, and fills content rows keyed by the same column keys. getExportTemplateHeadData
 * reuses the code-row builders to describe each sheet's columns without loading data.
 * Multi-language columns are expanded once per enabled language, so header builders and row
 * builders must iterate the same language collection.
 */
package kd.hr.brm.business.service.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.common.enums.PolicyImportEntityEnum;
import kd.hr.brm.common.enums.ReturnTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 策略导出服务
 */
public class PolicyExportService extends AbstractTask {

    /**
     * Used only in execute, to record an IOException raised while the export is built.
     */
    private static final Log LOGGER = LogFactory.getLog(PolicyExportService.class);

    /**
     * Instance helper; getExportURL uses it to load the decision tables that belong to policies
     * whose type is not "decision_set".
     */
    private final PolicyImportServiceHelper importHelper = new PolicyImportServiceHelper();


    /**
     * 执行导出任务，回传下载地址
     *
     * @param requestContext
     * @param map
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Sent back as custom data. It holds the "exportUrl" entry only when getExportURL returns
        // normally; after a logged IOException it is sent empty.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        try {
            // The caller's client full context path is copied into the current request context
            // before getExportURL runs, so later steps of this task that read the context's client
            // path see the caller's value.
            RequestContext.get().setClientFullContextPath((String) map.get("clientFullContextPath"));
            // The "policyIds" parameter is cast without a check. A value that is not a List throws
            // ClassCastException here, which the IOException handler does not catch, so
            // feedbackCustomdata is then not reached.
            String exportUrl = this.getExportURL((List<Long>) map.get("policyIds"));
            result.put("exportUrl", exportUrl);
        } catch (IOException e) {
            // Only IOException is caught. The task logs it and continues to the feedback call with
            // no URL in the result.
            LOGGER.error(e);
        }
        // Placed after the try block, so the caller gets a result both on success and after a
        // logged IOException.
        feedbackCustomdata(result);
    }

    /**
     * 生成下载地址
     *
     * @param policyIds 策略id集合
     * @return 下载地址
     * @throws IOException
     */
    public String getExportURL(List<Long> policyIds) throws IOException {
        // 1.获取当前启用的多语言
        DynamicObjectCollection lanCol = RuleExportUtil.getCurrentEnabledLan();

        // 2.查询策略数据
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        // Policies are loaded from brm_policy_edit by id, and ids that match no record simply
        // yield fewer objects. Scene ids are then read straight from each policy's scene
        // reference, so every loaded policy needs a scene. distinct() keeps a scene shared by
        // several policies to one id: three policies on scenes 10, 10 and 20 give [10, 20].
        DynamicObject[] policyDyCol = policyHelper.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("id", "in", policyIds)
                });

        // 3.获取该策略相关场景
        List<Long> sceneIds = Arrays.stream(policyDyCol)
                .map(policyDy -> policyDy.getDynamicObject("scene").getLong("id"))
                .distinct().collect(Collectors.toList());

        // 4.查询该策略相关指标
        String appId = AppMetadataCache.getAppInfo("brm").getId();
        // Obtains the current user's data rule for brm_target within the brm app through an HRMP
        // service call. The result is cast to QFilter and used as a second condition when
        // indicators are loaded.
        QFilter targetQFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                new Object[]{RequestContext.get().getCurrUserId(), appId, "brm_target", "47150e89000000ac", Maps.newHashMapWithExpectedSize(16)});
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        // Both filters apply together, so the indicator sheet holds only indicators of the
        // exported scenes that the user's data rule admits. Indicators of scenes unrelated to the
        // selected policies are never loaded.
        DynamicObject[] targetCol = targetHelper.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("scene", "in", sceneIds),
                        targetQFilter
                });

        // 5.按策略类型分组
        List<DynamicObject> policyList = Lists.newArrayListWithCapacity(16);
        // Policies of type "decision_set" go to policyList and feed the rule sheet. Every other
        // type goes to decisionTabList, whose ids select the decision tables. Both kinds still
        // appear in the policy and scope sheets.
        List<DynamicObject> decisionTabList = Lists.newArrayListWithCapacity(16);

        Arrays.stream(policyDyCol).forEach(policyDy -> {
            if ("decision_set".equals(policyDy.getString("policytype"))) {
                policyList.add(policyDy);
            } else {
                decisionTabList.add(policyDy);
            }
        });

        // 查询策略相关决策表
        Set<Long> policyIdsForDecisionTab = decisionTabList.stream()
                .map(policyDy -> policyDy.getLong("id"))
                .collect(Collectors.toSet());
        // Decision tables are queried only for the non-decision-set policy ids. When this array
        // has no elements, buildDecisionTabSheetData returns an empty row list and the decision
        // table sheet holds only its two header rows.
        DynamicObject[] decisionTabs = importHelper.queryDecisionTab(policyIdsForDecisionTab);

        // 6.id转为number
        RuleExportTransferIdUtil transferIdUtil = new RuleExportTransferIdUtil();
        // Receives the same arrays that the sheet builders read afterwards, so it runs before any
        // export call. Moving it below an export step would let that sheet read the objects before
        // this conversion.
        transferIdUtil.transferIdToNumber(policyDyCol, targetCol, decisionTabs);

        // 7.创建工作簿
        XSSFWorkbook workbook = RuleExportUtil.generateWorkBook();

        // 8.导出场景表
        this.exportScene(workbook, sceneIds, lanCol);

        // 9.导出指标表
        this.exportTarget(workbook, targetCol, lanCol);

        // 10.导出策略表
        this.exportPolicy(workbook, policyDyCol, lanCol);

        // 11.导出策略适用范围表
        this.exportPolicyBu(workbook, policyDyCol);

        // 12.导出规则表
        this.exportRule(workbook, policyList.toArray(new DynamicObject[0]), lanCol);

        // 13.导出决策表
        this.exportDecisionTable(workbook, decisionTabs);

        // The file name is the localized "策略导出-%s" pattern filled with the current time as
        // formatted by HRDateTimeUtils. Locale.ROOT keeps String.format independent of the
        // server's default locale.
        String fileName = String.format(Locale.ROOT,
                ResManager.loadKDString("策略导出-%s", "PolicyExportService_0", "hrmp-brm-business", new Object[0])
                , HRDateTimeUtils.format(new Date()));

        // The workbook now holds six sheets in the order scene, indicator, policy, scope, rule and
        // decision table. RuleExportUtil turns it, with the file name, into the URL that execute
        // sends back.
        return RuleExportUtil.getExportExcelUrl(fileName, workbook);
    }

    /**
     * 生成策略导出模板头部信息
     * @return 头部信息
     */
    public Map<String, List<String>> getExportTemplateHeadData() {
        // Maps each sheet's PolicyImportEntityEnum value to the list of its column codes.
        // Per-language columns are reduced to one base name by addHeadFields.
        Map<String, List<String>> templateHeadData = Maps.newHashMapWithExpectedSize(16);

        // 获取当前启用的多语言
        DynamicObjectCollection lanCol = RuleExportUtil.getCurrentEnabledLan();

        // The code-row builders are used here instead of the display-name builders, so the
        // template fields are the same codes that the export writes into header row 0 of each
        // sheet.
        this.addHeadFields(PolicyImportEntityEnum.SCENE.getValue(), buildSceneSheetHeadDataForNum(lanCol), templateHeadData);
        this.addHeadFields(PolicyImportEntityEnum.TARGET.getValue(), buildTargetSheetHeadDataForNum(lanCol), templateHeadData);
        this.addHeadFields(PolicyImportEntityEnum.POLICY_EDIT.getValue(), buildPolicySheetHeadDataForNum(lanCol), templateHeadData);
        this.addHeadFields(PolicyImportEntityEnum.POLICY_ENTRY_BU.getValue(), buildPolicyBuSheetHeadDataForNum(), templateHeadData);
        this.addHeadFields(PolicyImportEntityEnum.POLICY_ENTRY_RULE.getValue(), buildRuleSheetHeadDataForNum(lanCol), templateHeadData);
        this.addHeadFields(PolicyImportEntityEnum.DECISION_TABLE.getValue(), buildDecisionTabSheetHeadDataForNum(), templateHeadData);

        return templateHeadData;
    }

    /**
     * 添加头部信息
     * @param entityNum 字段number，标识子表
     * @param heads 子表头部信息
     * @param templateHeadData 模板头部信息
     */
    private void addHeadFields(String entityNum, List<HRExportHeadObject> heads, Map<String, List<String>> templateHeadData) {
        // Reduces per-language columns to one field name. An alias containing a dot contributes
        // only the text before its first dot, and only when that text differs from the last dotted
        // prefix seen. With two languages coded L1 and L2, the aliases "number", "name.L1",
        // "name.L2", "input/output" give ["number", "name", "input/output"].
        List<String> headFields = Lists.newArrayListWithExpectedSize(heads.size());
        // Holds the last dotted prefix added. Undotted aliases do not reset it, but a different
        // dotted prefix does: "name.L1", "description.L1", "name.L2" give name, description, name.
        // The builders in this class keep each prefix's language columns adjacent, so each base
        // name appears once.
        String multiHead = "";
        for (HRExportHeadObject head : heads) {
            String headAlias = head.getColumnAlias();
            if (headAlias.contains(".")) {
                String tmpHead;
                if (!multiHead.equals(tmpHead = headAlias.substring(0, headAlias.indexOf('.')))) {
                    headFields.add(tmpHead);
                    multiHead = tmpHead;
                }
            } else {
                // Aliases without a dot, such as "input/output" or "bu_number", are kept whole and
                // are never compared with multiHead.
                headFields.add(headAlias);
            }
        }
        // An existing entry for the same entity value is replaced, not merged.
        templateHeadData.put(entityNum, headFields);
    }

    /**
     * 场景数据导出
     * @param workbook 工作簿
     * @param sceneIds 策略相关场景id
     */
    private void exportScene(XSSFWorkbook workbook, List<Long> sceneIds, DynamicObjectCollection lanCol) {
        // 查询策略相关场景
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        // Scenes are loaded by the distinct ids gathered in getExportURL. The load applies no
        // permission rule, unlike the indicator query.
        DynamicObject[] sceneCol = sceneHelper.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("id", "in", sceneIds)
                });

        // The sheet name joins a localized label and the entity's enum value with '#'. Every sheet
        // in this export is named with the same pattern and its own enum value.
        XSSFSheet sceneSheet = RuleExportUtil.addSheet(workbook,
                String.format(Locale.ROOT, ResManager.loadKDString("场景#%s", "PolicyExportService_1", "hrmp-brm-business", new Object[0]), PolicyImportEntityEnum.SCENE.getValue()));

        // Writes both header rows and returns the display-name list. Its keys decide which row-map
        // value lands in which column.
        List<HRExportHeadObject> headList = createSceneSheetAndSetHead(workbook, sceneSheet ,lanCol);

        // Produces one row per scene parameter, not one per scene.
        List<Map<String, Object>> exportDataList = buildSceneSheetTableData(sceneCol, lanCol);

        // 创建内容列
        RuleExportUtil.createContentColumn(sceneSheet, headList, exportDataList);
    }

    /**
     * 指标数据导出
     * @param workbook 工作簿
     * @param targetCol 策略关联指标集合
     */
    private void exportTarget(XSSFWorkbook workbook, DynamicObject[] targetCol, DynamicObjectCollection lanCol) {
        // Uses the permission-filtered indicators already loaded in getExportURL instead of
        // querying again.
        XSSFSheet targetSheet = RuleExportUtil.addSheet(workbook,
                String.format(Locale.ROOT, ResManager.loadKDString("指标#%s", "PolicyExportService_2", "hrmp-brm-business", new Object[0]), PolicyImportEntityEnum.TARGET.getValue()));

        List<HRExportHeadObject> headList = createTargetSheetAndSetHead(workbook, targetSheet, lanCol);

        List<Map<String, Object>> exportDataList = buildTargetSheetTableData(targetCol, lanCol);

        RuleExportUtil.createContentColumn(targetSheet, headList, exportDataList);
    }

    /**
     * 策略数据导出
     * @param workbook 工作簿
     * @param policyDyCol 策略数据集合
     */
    private void exportPolicy(XSSFWorkbook workbook, DynamicObject[] policyDyCol, DynamicObjectCollection lanCol) {
        // Every loaded policy is written here, whatever its policy type.
        XSSFSheet policySheet = RuleExportUtil.addSheet(workbook,
                String.format(Locale.ROOT, ResManager.loadKDString("策略#%s", "PolicyExportService_3", "hrmp-brm-business", new Object[0]), PolicyImportEntityEnum.POLICY_EDIT.getValue()));

        List<HRExportHeadObject> headList = createPolicySheetAndSetHead(workbook, policySheet, lanCol);

        List<Map<String, Object>> exportDataList = buildPolicySheetTableData(policyDyCol, lanCol);

        RuleExportUtil.createContentColumn(policySheet, headList, exportDataList);
    }

    /**
     * 组织适用范围数据导出
     * @param workbook 工作簿
     * @param policyDyCol 策略数据集合
     */
    private void exportPolicyBu(XSSFWorkbook workbook, DynamicObject[] policyDyCol) {
        // This sheet has no multi-language columns, so no language collection is passed. Its rows
        // come from each policy's scope entries.
        XSSFSheet policyBuSheet = RuleExportUtil.addSheet(workbook,
                String.format(Locale.ROOT, ResManager.loadKDString("策略适用范围#%s", "PolicyExportService_4", "hrmp-brm-business", new Object[0]), PolicyImportEntityEnum.POLICY_ENTRY_BU.getValue()));

        List<HRExportHeadObject> headList = createBuSheetAndSetHead(workbook, policyBuSheet);

        List<Map<String, Object>> exportDataList = buildPolicyBuSheetTableData(policyDyCol);

        RuleExportUtil.createContentColumn(policyBuSheet, headList, exportDataList);
    }

    /**
     * 规则数据导出
     * @param workbook 工作簿
     * @param policyDyCol 策略数据集合
     */
    private void exportRule(XSSFWorkbook workbook, DynamicObject[] policyDyCol, DynamicObjectCollection lanCol) {
        // Receives only the decision_set policies chosen in getExportURL, so rule entries of other
        // policy types never reach this sheet.
        XSSFSheet ruleSheet = RuleExportUtil.addSheet(workbook,
                String.format(Locale.ROOT, ResManager.loadKDString("规则#%s", "PolicyExportService_5", "hrmp-brm-business", new Object[0]), PolicyImportEntityEnum.POLICY_ENTRY_RULE.getValue()));

        List<HRExportHeadObject> headList = createRuleSheetAndSetHead(workbook, ruleSheet, lanCol);

        List<Map<String, Object>> exportDataList = buildRuleSheetTableData(policyDyCol, lanCol);

        RuleExportUtil.createContentColumn(ruleSheet, headList, exportDataList);
    }

    /**
     * 决策表数据导出
     * @param workbook 工作簿
     * @param decisionTabCol 策略相关决策表数据
     */
    private void exportDecisionTable(XSSFWorkbook workbook, DynamicObject[] decisionTabCol) {
        // When no decision tables were found, the sheet is still created with both header rows and
        // no content.
        XSSFSheet decisionTableSheet = RuleExportUtil.addSheet(workbook,
                String.format(Locale.ROOT, ResManager.loadKDString("决策表#%s", "PolicyExportService_6", "hrmp-brm-business", new Object[0]), PolicyImportEntityEnum.DECISION_TABLE.getValue()));

        List<HRExportHeadObject> headList = createDecisionTableSheetAndSetHead(workbook, decisionTableSheet);

        List<Map<String, Object>> exportDataList = buildDecisionTabSheetData(decisionTabCol);

        RuleExportUtil.createContentColumn(decisionTableSheet, headList, exportDataList);
    }

    /**
     * 创建场景表表体，表头设置
     * @param workbook 工作簿
     * @param lanCol 当前启用的语言
     * @return Head对象集合
     */
    private List<HRExportHeadObject> createSceneSheetAndSetHead(XSSFWorkbook workbook, XSSFSheet sheet, DynamicObjectCollection lanCol) {
        // 设置表头编码
        List<HRExportHeadObject> headDataList = buildSceneSheetHeadDataForNum(lanCol);
        // Row 0 receives the field codes. These are the same codes getExportTemplateHeadData
        // reports for this sheet.
        RuleExportUtil.createHeadColumn(workbook, sheet, headDataList, 0);
        // 设置表头名称
        headDataList = buildSceneSheetHeadData(lanCol);
        // Row 1 receives the localized names. Both builders add the same keys in the same order,
        // so each code sits directly above its display name.
        RuleExportUtil.createHeadColumn(workbook, sheet, headDataList, 1);
        // 设置宽度
        RuleExportUtil.trimCellWidth(sheet, headDataList.size());

        // Its keys equal those of the code list, so content rows built with those keys line up
        // under both header rows. The width step counts every per-language column because it uses
        // this list's size.
        return headDataList;
    }

    /**
     * 创建指标表表体，表头设置
     * @param workbook 工作簿
     * @param targetSheet 指标表
     */
    private List<HRExportHeadObject> createTargetSheetAndSetHead(XSSFWorkbook workbook, XSSFSheet targetSheet, DynamicObjectCollection lanCol) {
        // 设置表头编码
        List<HRExportHeadObject> headDataList = buildTargetSheetHeadDataForNum(lanCol);
        // Same two-row pattern as the scene sheet, with the indicator keys in identical order in
        // both builders.
        RuleExportUtil.createHeadColumn(workbook, targetSheet, headDataList, 0);
        // 设置表头名称
        headDataList = buildTargetSheetHeadData(lanCol);
        RuleExportUtil.createHeadColumn(workbook, targetSheet, headDataList, 1);
        // 设置宽度
        RuleExportUtil.trimCellWidth(targetSheet, headDataList.size());

        return headDataList;
    }

    /**
     * 创建策略表表体，表头设置
     * @param workbook 工作簿
     * @param policySheet 策略表
     * @return 表头信息
     */
    private List<HRExportHeadObject> createPolicySheetAndSetHead(XSSFWorkbook workbook, XSSFSheet policySheet, DynamicObjectCollection lanCol) {
        // 设置表头编码
        List<HRExportHeadObject> headDataList = buildPolicySheetHeadDataForNum(lanCol);
        // Codes and localized names of the policy sheet, again built from one shared key order.
        RuleExportUtil.createHeadColumn(workbook, policySheet, headDataList, 0);
        // 设置表头名称
        headDataList = buildPolicySheetHeadData(lanCol);
        RuleExportUtil.createHeadColumn(workbook, policySheet, headDataList, 1);
        // 设置宽度
        RuleExportUtil.trimCellWidth(policySheet, headDataList.size());

        return headDataList;
    }

    /**
     * 创建组织适用范围表表体，表头设置
     * @param workbook 工作簿
     * @param policyBuSheet 组织适用范围表
     * @return 表头信息
     */
    private List<HRExportHeadObject> createBuSheetAndSetHead(XSSFWorkbook workbook, XSSFSheet policyBuSheet) {
        // 设置表头编码
        List<HRExportHeadObject> headDataList = buildPolicyBuSheetHeadDataForNum();
        // The scope sheet's header has three fixed columns and does not depend on the enabled
        // languages.
        RuleExportUtil.createHeadColumn(workbook, policyBuSheet, headDataList, 0);
        // 设置表头名称
        headDataList = buildPolicyBuSheetHeadData();
        RuleExportUtil.createHeadColumn(workbook, policyBuSheet, headDataList, 1);
        // 设置宽度
        RuleExportUtil.trimCellWidth(policyBuSheet, headDataList.size());

        return headDataList;
    }

    /**
     * 创建规则表表体，表头设置
     * @param workbook 工作簿
     * @param ruleSheet 规则表
     * @return 表头信息
     */
    private List<HRExportHeadObject> createRuleSheetAndSetHead(XSSFWorkbook workbook, XSSFSheet ruleSheet, DynamicObjectCollection lanCol) {
        // 设置表头编码
        List<HRExportHeadObject> headDataList = buildRuleSheetHeadDataForNum(lanCol);
        // The rule sheet header expands rule names and descriptions per language in both rows.
        RuleExportUtil.createHeadColumn(workbook, ruleSheet, headDataList, 0);
        // 设置表头名称
        headDataList = buildRuleSheetHeadData(lanCol);
        RuleExportUtil.createHeadColumn(workbook, ruleSheet, headDataList, 1);
        // 设置宽度
        RuleExportUtil.trimCellWidth(ruleSheet, headDataList.size());

        return headDataList;
    }

    /**
     * 创建决策表表体，表头设置
     * @param workbook 工作簿
     * @param decisionTableSheet 决策表
     * @return 表头信息
     */
    private List<HRExportHeadObject> createDecisionTableSheetAndSetHead(XSSFWorkbook workbook, XSSFSheet decisionTableSheet) {
        // 设置表头编码
        List<HRExportHeadObject> headDataList = buildDecisionTabSheetHeadDataForNum();
        // Here the keys equal their codes, unlike the camelCase keys of the other sheets.
        // buildDecisionTabSheetData must use these exact snake_case keys.
        RuleExportUtil.createHeadColumn(workbook, decisionTableSheet, headDataList, 0);
        // 设置表头名称
       headDataList = buildDecisionTabSheetHeadData();
        RuleExportUtil.createHeadColumn(workbook, decisionTableSheet, headDataList, 1);
        // 设置宽度
        RuleExportUtil.trimCellWidth(decisionTableSheet, headDataList.size());

        return headDataList;
    }

    /**
     * 构造场景表头编码数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildSceneSheetHeadDataForNum(DynamicObjectCollection lanCol) {
        // The column order here defines the import codes. Each entry pairs a row-map key with a
        // code alias, and the two language calls add one column per enabled language. With two
        // languages the sheet has 9 fixed plus 4 language columns, 13 in all.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("sceneNumber", "number"));
        // Produces aliases of the form name.<code>, which addHeadFields reduces to "name" in the
        // template head data.
        setMultiLanFieldForNum(headObjectList, "sceneName_", "name.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("input_or_output", "input/output"));
        headObjectList.add(new HRExportHeadObject("paramNumber", "paramnumber"));
        setMultiLanFieldForNum(headObjectList, "paramName_", "paramname.%s", lanCol);
        // The key is paramType but the code is "paramstype". Keys must match the row maps; codes
        // are what the template exposes.
        headObjectList.add(new HRExportHeadObject("paramType", "paramstype"));
        headObjectList.add(new HRExportHeadObject("paramObject", "paramobject"));
        headObjectList.add(new HRExportHeadObject("multiple", "multiple"));
        headObjectList.add(new HRExportHeadObject("combo", "combo"));
        headObjectList.add(new HRExportHeadObject("dateFormat", "dateFormat"));
        headObjectList.add(new HRExportHeadObject("dynprop", "dynprop"));

        return headObjectList;
    }

    /**
     * 构造场景表头数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildSceneSheetHeadData(DynamicObjectCollection lanCol) {
        // Must add the same keys in the same order as buildSceneSheetHeadDataForNum; only the
        // second argument differs, being a localized label.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("sceneNumber", ResManager.loadKDString("场景编码", "PolicyExportService_7", "hrmp-brm-business", new Object[0])));
        // Multi-language labels are formatted with the language's display name, whereas the code
        // row uses the language code.
        setMultiLanField(headObjectList
                , "sceneName_"
                , ResManager.loadKDString("场景名称.%s", "PolicyExportService_8", "hrmp-brm-business", new Object[0])
                , lanCol);
        headObjectList.add(new HRExportHeadObject("input_or_output", ResManager.loadKDString("输入/输出参数", "PolicyExportService_9", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("paramNumber", ResManager.loadKDString("参数标识", "PolicyExportService_10", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList
                , "paramName_"
                , ResManager.loadKDString("参数名称.%s", "PolicyExportService_11", "hrmp-brm-business", new Object[0])
                , lanCol);
        headObjectList.add(new HRExportHeadObject("paramType", ResManager.loadKDString("参数类型", "PolicyExportService_12", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("paramObject", ResManager.loadKDString("业务对象/基础资料", "PolicyExportService_13", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("multiple", ResManager.loadKDString("允许多选", "PolicyExportService_51", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("combo", ResManager.loadKDString("下拉项", "PolicyExportService_52", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("dateFormat", ResManager.loadKDString("掩码", "PolicyExportService_53", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("dynprop", ResManager.loadKDString("属性字段", "PolicyExportService_54", "hrmp-brm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 构造场景表体数据
     * @param sceneCol 场景集合数据
     * @param lanCol 当前启用的语言
     * @return 表体数据
     */
    private List<Map<String, Object>> buildSceneSheetTableData(DynamicObject[] sceneCol, DynamicObjectCollection lanCol) {
        // Writes all input parameters of a scene first, then all its output parameters, each row
        // repeating the scene number and names. A scene with 2 inputs and 1 output gives 3 rows; a
        // scene with no parameters gives none.
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject sceneDy : sceneCol) {
            String sceneNum = sceneDy.getString("number");
            // Computed once per scene and copied into each parameter row of that scene.
            Map<String, String> sceneNameMap = this.getLanStrMap(sceneDy.getLocaleString("name"), lanCol);

            DynamicObjectCollection inputParams = sceneDy.getDynamicObjectCollection("sceneinputparams");
            for (DynamicObject inputDy : inputParams) {
                String inputNumber = inputDy.getString("inputnumber");
                Map<String, String> inputNameMap = this.getLanStrMap(inputDy.getLocaleString("inputname"), lanCol);
                // The stored type value is turned into its enum display text for the sheet. The
                // raw value is read again below to choose the type-specific column.
                String inputType = RuleExportUtil.getEnumFieldValue("brm_scene", "sceneinputparams", "inputparamstype", inputDy.getString("inputparamstype"));

                Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);

                row.put("sceneNumber", sceneNum);
                // Keys are "sceneName_" plus the language code, matching the keys that
                // setMultiLanFieldForNum and setMultiLanField create.
                sceneNameMap.forEach((lenCode, value) -> row.put("sceneName_" + lenCode, value));
                // The literal "input" or "output" marks the parameter side. The header code of
                // this column is "input/output".
                row.put("input_or_output", "input");
                row.put("paramNumber", inputNumber);
                inputNameMap.forEach((lenCode, value) -> row.put("paramName_" + lenCode, value));
                row.put("paramType", inputType);
                // paramObject is left out of the row when no object is referenced, so that cell
                // stays empty.
                DynamicObject inputObj = inputDy.getDynamicObject("inputobject");
                if (inputObj != null) {
                    String inputObjNum = inputObj.getString("number");
                    row.put("paramObject", inputObjNum);
                }
                // The multi-select flag is written as the display text of its enum item.
                String multipleName = RuleExportUtil.getEnumFieldValue("brm_scene", "sceneinputparams", "inputmultiple", inputDy.getString("inputmultiple"));
                row.put("multiple", multipleName);

                String inputParamType = inputDy.getString("inputparamstype");
                // At most one of combo, dateFormat or dynprop is filled, chosen by the raw type.
                // ENUM writes the combo value, DATE writes the date format, and DYNAMICOBJECT
                // writes the property string only when it is not empty. Other types leave all
                // three empty.
                if (HRStringUtils.equals(inputParamType, ParamTypeEnum.ENUM.getValue())) {
                    row.put("combo", inputDy.getString("inputcombo"));
                } else if (HRStringUtils.equals(inputParamType, ParamTypeEnum.DATE.getValue())) {
                    row.put("dateFormat", inputDy.getString("inputdateformat"));
                } else if (HRStringUtils.equals(inputParamType, ParamTypeEnum.DYNAMICOBJECT.getValue())) {
                    String propStr = inputDy.getString("inputdynprop");
                    if(HRStringUtils.isNotEmpty(propStr)) {
                        row.put("dynprop", propStr);
                    }
                }

                exportDataList.add(row);

            }

            // Mirrors the input loop, using the output field names and the "output" marker.
            DynamicObjectCollection outputParams = sceneDy.getDynamicObjectCollection("sceneoutputparams");
            for (DynamicObject outputDy : outputParams) {
                String outputNumber = outputDy.getString("outputnumber");
                Map<String, String> outputNameMap = this.getLanStrMap(outputDy.getLocaleString("outputname"), lanCol);
                String outputType = RuleExportUtil.getEnumFieldValue("brm_scene", "sceneoutputparams", "outputparamstype", outputDy.getString("outputparamstype"));

                Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);

                row.put("sceneNumber", sceneNum);
                sceneNameMap.forEach((lenCode, value) -> row.put("sceneName_" + lenCode, value));
                row.put("input_or_output", "output");
                row.put("paramNumber", outputNumber);
                outputNameMap.forEach((lenCode, value) -> row.put("paramName_" + lenCode, value));
                row.put("paramType", outputType);
                DynamicObject outputObj = outputDy.getDynamicObject("outputobject");
                if (outputObj != null) {
                    String outputObjNum = outputObj.getString("number");
                    row.put("paramObject", outputObjNum);
                }
                String multipleName = RuleExportUtil.getEnumFieldValue("brm_scene", "sceneoutputparams", "outputmultiple", outputDy.getString("outputmultiple"));
                row.put("multiple", multipleName);

                String outputParamType = outputDy.getString("outputparamstype");
                // Applies the same type-dependent choice as for inputs, reading the output-side
                // fields.
                if (HRStringUtils.equals(outputParamType, ParamTypeEnum.ENUM.getValue())) {
                    row.put("combo", outputDy.getString("outputcombo"));
                } else if (HRStringUtils.equals(outputParamType, ParamTypeEnum.DATE.getValue())) {
                    row.put("dateFormat", outputDy.getString("outputdateformat"));
                } else if (HRStringUtils.equals(outputParamType, ParamTypeEnum.DYNAMICOBJECT.getValue())) {
                    String propStr = outputDy.getString("outputdynprop");
                    if(HRStringUtils.isNotEmpty(propStr)) {
                        row.put("dynprop", propStr);
                    }
                }

                exportDataList.add(row);
            }
        }

        return exportDataList;
    }

    /**
     * 构造指标表头编码数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildTargetSheetHeadDataForNum(DynamicObjectCollection lanCol) {
        // Indicator sheet codes. bu_number, scene_number and bizapp_number mark columns holding
        // numbers of referenced records. With two languages the sheet has 12 fixed plus 4 language
        // columns, 16 in all.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("createBu", "bu_number"));
        headObjectList.add(new HRExportHeadObject("targetNumber", "number"));
        setMultiLanFieldForNum(headObjectList, "targetName_", "name.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("sceneNumber", "scene_number"));
        headObjectList.add(new HRExportHeadObject("appNumber", "bizapp_number"));
        headObjectList.add(new HRExportHeadObject("returnType", "returntype"));
        setMultiLanFieldForNum(headObjectList, "targetDesc_", "description.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("enable", "enable"));
        headObjectList.add(new HRExportHeadObject("scope", "applicationscope"));
        headObjectList.add(new HRExportHeadObject("targetType", "targettypegroup"));
        headObjectList.add(new HRExportHeadObject("dateFormat", "dateformat"));
        headObjectList.add(new HRExportHeadObject("conditions", "conditions"));
        headObjectList.add(new HRExportHeadObject("results", "results"));
        headObjectList.add(new HRExportHeadObject("elses", "elses"));

        return headObjectList;
    }

    /**
     * 构造指标表头字段数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildTargetSheetHeadData(DynamicObjectCollection lanCol) {
        // Same keys in the same order as the code builder. The dateFormat label shares its
        // resource key with the scene sheet's date mask column.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("createBu", ResManager.loadKDString("创建业务单元", "PolicyExportService_14", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("targetNumber", ResManager.loadKDString("指标编码", "PolicyExportService_15", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList, "targetName_", ResManager.loadKDString("指标名称.%s", "PolicyExportService_16", "hrmp-brm-business", new Object[0]), lanCol);
        headObjectList.add(new HRExportHeadObject("sceneNumber", ResManager.loadKDString("所属场景编码", "PolicyExportService_17", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("appNumber", ResManager.loadKDString("所属应用编码", "PolicyExportService_18", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("returnType", ResManager.loadKDString("指标返回类型", "PolicyExportService_19", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList, "targetDesc_", ResManager.loadKDString("指标描述.%s", "PolicyExportService_20", "hrmp-brm-business", new Object[0]), lanCol);
        headObjectList.add(new HRExportHeadObject("enable", ResManager.loadKDString("使用状态", "PolicyExportService_21", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("scope", ResManager.loadKDString("适用范围", "PolicyExportService_22", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("targetType", ResManager.loadKDString("指标类型", "PolicyExportService_23", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("dateFormat", ResManager.loadKDString("掩码", "PolicyExportService_53", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("conditions", ResManager.loadKDString("指标条件", "PolicyExportService_24", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("results", ResManager.loadKDString("指标结果", "PolicyExportService_25", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("elses", ResManager.loadKDString("指标否则", "PolicyExportService_26", "hrmp-brm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 构造指标表体数据
     * @param targetCol 指标表单数据集合
     * @param lanCol 当前启用的语言
     * @return 表体数据
     */
    private List<Map<String, Object>> buildTargetSheetTableData(DynamicObject[] targetCol, DynamicObjectCollection lanCol) {
        // Writes one row per indicator. The bu, scene and bizapp references are dereferenced
        // directly, so each indicator needs all three set.
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject targetDy : targetCol) {
            Map<String, String> targetNameMap = this.getLanStrMap(targetDy.getLocaleString("name"), lanCol);
            Map<String, String> descriptionMap = this.getLanStrMap(targetDy.getLocaleString("description"), lanCol);

            Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);

            row.put("createBu", targetDy.getDynamicObject("bu").getString("number"));
            row.put("targetNumber", targetDy.getString("number"));
            targetNameMap.forEach((lenCode, value) -> row.put("targetName_" + lenCode, value));
            row.put("sceneNumber", targetDy.getDynamicObject("scene").getString("number"));
            row.put("appNumber", targetDy.getDynamicObject("bizapp").getString("number"));
            // The raw return type is kept to decide the dateFormat column. The text written to the
            // sheet comes from the enum lookup on the next line.
            String returnType = targetDy.getString("returntype");
            String returnTypeStr = RuleExportUtil.getEnumFieldValue("brm_target", "returntype", targetDy.getString("returntype"));
            row.put("returnType", returnTypeStr);
            descriptionMap.forEach((lenCode, value) -> row.put("targetDesc_" + lenCode, value));
            String enableStr = RuleExportUtil.getEnumFieldValue("brm_target", "enable", targetDy.getString("enable"));
            row.put("enable", enableStr);
            String scopeStr = RuleExportUtil.getEnumFieldValue("brm_target", "applicationscope", targetDy.getString("applicationscope"));
            row.put("scope", scopeStr);
            String targetTypeStr = RuleExportUtil.getEnumFieldValue("brm_target", "targettypegroup", targetDy.getString("targettypegroup"));
            row.put("targetType", targetTypeStr);
            // The date format is exported only for indicators whose return type equals
            // ReturnTypeEnum.DATE; for others the cell stays empty.
            if (HRStringUtils.equals(returnType, ReturnTypeEnum.DATE.getValue())) {
                row.put("dateFormat", targetDy.getString("dateformat"));
            }
            // Conditions, results and elses are copied as stored strings, without conversion.
            row.put("conditions", targetDy.getString("conditions"));
            row.put("results", targetDy.getString("results"));
            row.put("elses", targetDy.getString("elses"));

            exportDataList.add(row);
        }

        return exportDataList;
    }

    /**
     * 构造策略表头编码数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildPolicySheetHeadDataForNum(DynamicObjectCollection lanCol) {
        // Policy sheet codes. With two languages there are 15 fixed plus 4 language columns, 19 in
        // all.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policyId", "id"));
        headObjectList.add(new HRExportHeadObject("policyNumber", "number"));
        setMultiLanFieldForNum(headObjectList, "policyName_", "name.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("createBu", "createbu"));
        headObjectList.add(new HRExportHeadObject("appNumber", "bizappid_number"));
        headObjectList.add(new HRExportHeadObject("sceneNumber", "scene_number"));
        headObjectList.add(new HRExportHeadObject("policyType", "policytype"));
        headObjectList.add(new HRExportHeadObject("policyMode", "policymode"));
        setMultiLanFieldForNum(headObjectList, "policyDesc_", "description.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("enable", "enable"));
        headObjectList.add(new HRExportHeadObject("enableList", "enablelist"));
        headObjectList.add(new HRExportHeadObject("rosterCondition", "rostercondition"));
        headObjectList.add(new HRExportHeadObject("rosterResult", "rosterresult"));
        // The code "retrundefault" is the same property name that buildPolicySheetTableData reads
        // from the policy.
        headObjectList.add(new HRExportHeadObject("returnDefault", "retrundefault"));
        headObjectList.add(new HRExportHeadObject("results", "results"));
        headObjectList.add(new HRExportHeadObject("enableMinFirst", "enableminfirst"));
        headObjectList.add(new HRExportHeadObject("orgParam", "orgparam"));

        return headObjectList;
    }

    /**
     * 构造策略表头字段数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildPolicySheetHeadData(DynamicObjectCollection lanCol) {
        // Localized labels for the policy sheet, in the same key order as its code builder.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policyId", ResManager.loadKDString("策略id", "PolicyExportService_55", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("policyNumber", ResManager.loadKDString("策略编码", "PolicyExportService_27", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList, "policyName_", ResManager.loadKDString("策略名称.%s", "PolicyExportService_28", "hrmp-brm-business", new Object[0]), lanCol);
        headObjectList.add(new HRExportHeadObject("createBu", ResManager.loadKDString("创建组织", "PolicyExportService_29", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("appNumber", ResManager.loadKDString("所属应用编码", "PolicyExportService_18", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("sceneNumber", ResManager.loadKDString("所属场景编码", "PolicyExportService_17", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("policyType", ResManager.loadKDString("策略分类", "PolicyExportService_30", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("policyMode", ResManager.loadKDString("策略模式", "PolicyExportService_31", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList, "policyDesc_", ResManager.loadKDString("策略描述.%s", "PolicyExportService_32", "hrmp-brm-business", new Object[0]), lanCol);
        headObjectList.add(new HRExportHeadObject("enable", ResManager.loadKDString("使用状态", "PolicyExportService_21", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("enableList", ResManager.loadKDString("是否启用特殊名单", "PolicyExportService_33", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("rosterCondition", ResManager.loadKDString("特殊名单-条件", "PolicyExportService_34", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("rosterResult", ResManager.loadKDString("特殊名单-结果", "PolicyExportService_35", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("returnDefault", ResManager.loadKDString("是否返回默认结果", "PolicyExportService_36", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("results", ResManager.loadKDString("默认返回结果", "PolicyExportService_37", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("enableMinFirst", ResManager.loadKDString("是否启用组织明细优先", "PolicyExportService_38", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("orgParam", ResManager.loadKDString("组织参数", "PolicyExportService_39", "hrmp-brm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 构造策略表体数据
     * @param policyDyCol 策略表单数据集合
     * @param lanCol 当前启用的语言
     * @return 表体数据
     */
    private List<Map<String, Object>> buildPolicySheetTableData(DynamicObject[] policyDyCol, DynamicObjectCollection lanCol) {
        // Writes one row per loaded policy, whatever its type. The createbu, bizappid and scene
        // references are dereferenced directly and must be set.
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject policyDy : policyDyCol) {
            Map<String, String> policyNameMap = this.getLanStrMap(policyDy.getLocaleString("name"), lanCol);
            Map<String, String> policyDescMap = this.getLanStrMap(policyDy.getLocaleString("description"), lanCol);

            Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);

            // The rule sheet writes policyId the same way, so both sheets carry the identical
            // string for a given policy.
            row.put("policyId", policyDy.getString("id"));
            row.put("policyNumber", policyDy.getString("number"));
            policyNameMap.forEach((lenCode, value) -> row.put("policyName_" + lenCode, value));
            row.put("createBu", policyDy.getDynamicObject("createbu").getString("number"));
            row.put("appNumber", policyDy.getDynamicObject("bizappid").getString("number"));
            row.put("sceneNumber", policyDy.getDynamicObject("scene").getString("number"));
            String policyType = RuleExportUtil.getEnumFieldValue("brm_policy_edit", "policytype", policyDy.getString("policytype"));
            row.put("policyType", policyType);
            String policyMode = RuleExportUtil.getEnumFieldValue("brm_policy_edit", "policymode", policyDy.getString("policymode"));
            row.put("policyMode", policyMode);
            policyDescMap.forEach((lenCode, value) -> row.put("policyDesc_" + lenCode, value));
            String enableStr = RuleExportUtil.getEnumFieldValue("brm_policy_edit", "enable", policyDy.getString("enable"));
            row.put("enable", enableStr);
            // The yes/no fields enablelist, retrundefault and enableminfirst are rendered through
            // the booleanfield enum of brm_sceneinput, not through an enum of the policy entity.
            String enableList = RuleExportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", policyDy.getString("enablelist"));
            row.put("enableList", enableList);
            // The roster condition, roster result and default results are written as stored
            // strings.
            row.put("rosterCondition", policyDy.getString("rostercondition"));
            row.put("rosterResult", policyDy.getString("rosterresult"));
            String returnDefault = RuleExportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", policyDy.getString("retrundefault"));
            row.put("returnDefault", returnDefault);
            row.put("results", policyDy.getString("results"));
            String enableMinFirst = RuleExportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", policyDy.getString("enableminfirst"));
            row.put("enableMinFirst", enableMinFirst);
            row.put("orgParam", policyDy.getString("orgparam"));

            exportDataList.add(row);
        }

        return exportDataList;
    }

    /**
     * 构造组织适用范围表头编码数据
     * @return 表头
     */
    private List<HRExportHeadObject> buildPolicyBuSheetHeadDataForNum() {
        // Three fixed columns. The "policy_number" code ties each scope row to its policy by
        // policy number, not by id.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policyNumber", "policy_number"));
        headObjectList.add(new HRExportHeadObject("bu", "number"));
        headObjectList.add(new HRExportHeadObject("containsSub", "containssub"));

        return headObjectList;
    }

    /**
     * 构造组织适用范围表头字段数据
     * @return 表头
     */
    private List<HRExportHeadObject> buildPolicyBuSheetHeadData() {
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policyNumber", ResManager.loadKDString("策略编码", "PolicyExportService_27", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("bu", ResManager.loadKDString("适用组织", "PolicyExportService_40", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("containsSub", ResManager.loadKDString("是否包含下级", "PolicyExportService_41", "hrmp-brm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 构造组织适用范围表体数据
     * @param policyCol 策略表单数据集合
     * @return 表体数据
     */
    private List<Map<String, Object>> buildPolicyBuSheetTableData(DynamicObject[] policyCol) {
        // Writes one row per scope entry. A policy with no entrybulist entries adds nothing; one
        // with 3 entries adds 3 rows, each repeating the policy number.
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject policyDy : policyCol) {
            DynamicObjectCollection buCol = policyDy.getDynamicObjectCollection("entrybulist");

            String policyNumber = policyDy.getString("number");

            for (DynamicObject buDy : buCol) {
                Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);
                row.put("policyNumber", policyNumber);
                // The entitybu reference is dereferenced directly, so every scope entry must
                // reference an organization.
                row.put("bu", buDy.getDynamicObject("entitybu").getString("number"));
                // containssub uses the same booleanfield enum as the policy's yes/no fields.
                String containsSubStr = RuleExportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", buDy.getString("containssub"));
                row.put("containsSub", containsSubStr);

                exportDataList.add(row);
            }
        }

        return exportDataList;
    }

    /**
     * 构造规则表头编码数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildRuleSheetHeadDataForNum(DynamicObjectCollection lanCol) {
        // Rule sheet codes. With two languages there are 11 fixed plus 4 language columns, 15 in
        // all.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policyId", "id"));
        headObjectList.add(new HRExportHeadObject("ruleDesignId", "entryid"));
        headObjectList.add(new HRExportHeadObject("ruleNumber", "rulenumber"));
        setMultiLanFieldForNum(headObjectList, "ruleName_", "rulename.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("policyNumber", "policy_number"));
        // The codes are rulescene_number and rulebizapp_number, but buildRuleSheetTableData fills
        // both columns from the owning policy's scene and bizappid.
        headObjectList.add(new HRExportHeadObject("sceneNumber", "rulescene_number"));
        headObjectList.add(new HRExportHeadObject("appNumber", "rulebizapp_number"));
        headObjectList.add(new HRExportHeadObject("order", "ruleorder"));
        headObjectList.add(new HRExportHeadObject("adminorg", "adminorg_number"));
        setMultiLanFieldForNum(headObjectList, "ruleDesc_", "ruledescription.%s", lanCol);
        headObjectList.add(new HRExportHeadObject("enable", "enable"));
        headObjectList.add(new HRExportHeadObject("conditions", "filtercondition"));
        headObjectList.add(new HRExportHeadObject("results", "filterresult"));

        return headObjectList;
    }

    /**
     * 构造规则表头字段数据
     * @param lanCol 当前启用的语言
     * @return 表头
     */
    private List<HRExportHeadObject> buildRuleSheetHeadData(DynamicObjectCollection lanCol) {
        // Localized labels in the same key order as buildRuleSheetHeadDataForNum.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policyId", ResManager.loadKDString("策略id", "PolicyExportService_55", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("ruleDesignId", ResManager.loadKDString("规则id", "PolicyExportService_56", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("ruleNumber", ResManager.loadKDString("规则编码", "PolicyExportService_42", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList, "ruleName_", ResManager.loadKDString("规则名称.%s", "PolicyExportService_43", "hrmp-brm-business", new Object[0]), lanCol);
        headObjectList.add(new HRExportHeadObject("policyNumber", ResManager.loadKDString("所属策略编码", "PolicyExportService_44", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("sceneNumber", ResManager.loadKDString("所属场景编码", "PolicyExportService_17", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("appNumber", ResManager.loadKDString("所属应用编码", "PolicyExportService_18", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("order", ResManager.loadKDString("优先级", "PolicyExportService_45", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("行政组织编码", "PolicyExportService_57", "hrmp-brm-business", new Object[0])));
        setMultiLanField(headObjectList, "ruleDesc_", ResManager.loadKDString("规则描述.%s", "PolicyExportService_46", "hrmp-brm-business", new Object[0]), lanCol);
        headObjectList.add(new HRExportHeadObject("enable",  ResManager.loadKDString("使用状态", "PolicyExportService_21", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("conditions", ResManager.loadKDString("条件", "PolicyExportService_47", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("results", ResManager.loadKDString("结果", "PolicyExportService_48", "hrmp-brm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 构造决策表表头编码数据
     * @return 表头
     */
    private List<HRExportHeadObject> buildDecisionTabSheetHeadDataForNum() {
        // Five fixed columns whose keys equal their codes. The decision table sheet has no
        // language expansion.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policy_number", "policy_number"));
        headObjectList.add(new HRExportHeadObject("scene_number", "scene_number"));
        headObjectList.add(new HRExportHeadObject("app_number", "app_number"));
        headObjectList.add(new HRExportHeadObject("head", "head"));
        headObjectList.add(new HRExportHeadObject("body", "body"));

        return headObjectList;
    }

    /**
     * 构造决策表表头字段数据
     * @return 表头
     */
    private List<HRExportHeadObject> buildDecisionTabSheetHeadData() {
        // Localized labels for the five decision table columns.
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);

        headObjectList.add(new HRExportHeadObject("policy_number", ResManager.loadKDString("所属策略编码", "PolicyExportService_44", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("scene_number", ResManager.loadKDString("所属场景编码", "PolicyExportService_17", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("app_number", ResManager.loadKDString("所属应用编码", "PolicyExportService_18", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("head", ResManager.loadKDString("决策表参数", "PolicyExportService_49", "hrmp-brm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("body", ResManager.loadKDString("规则详情", "PolicyExportService_50", "hrmp-brm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 构造规则表体数据
     * @param policyCol 策略表单数据集合
     * @param lanCol 当前启用的语言
     * @return 表体数据
     */
    private List<Map<String, Object>> buildRuleSheetTableData(DynamicObject[] policyCol, DynamicObjectCollection lanCol) {
        // Writes rows only for the policies passed in, which getExportURL limits to decision_set
        // ones. Each entryrulelist entry becomes one row.
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject policyDy : policyCol) {

            String policyNum = policyDy.getString("number");
            String policyId = policyDy.getString("id");
            // Policy id, number, scene number and app number are read once per policy and repeated
            // on each rule row. Scene and bizappid must be set on the policy.
            String sceneNum = policyDy.getDynamicObject("scene").getString("number");
            String appNum = policyDy.getDynamicObject("bizappid").getString("number");

            DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");

            for (DynamicObject ruleDy : ruleCol) {
                Map<String, String> ruleNameMap = this.getLanStrMap(ruleDy.getLocaleString("rulename"), lanCol);
                Map<String, String> ruleDescMap = this.getLanStrMap(ruleDy.getLocaleString("ruledescription"), lanCol);

                Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);

                row.put("policyId", policyId);
                // ruleDesignId is the rule entry's own id as a string, while policyId identifies
                // the owning policy.
                row.put("ruleDesignId", ruleDy.getString("id"));
                row.put("ruleNumber", ruleDy.getString("rulenumber"));
                ruleNameMap.forEach((lenCode, value) -> row.put("ruleName_" + lenCode, value));
                row.put("policyNumber", policyNum);
                row.put("sceneNumber", sceneNum);
                row.put("appNumber", appNum);
                // The raw ruleorder value is stored as returned by get(), without the string
                // conversion used for most other cells.
                row.put("order", ruleDy.get("ruleorder"));

                // Collects the number of each organization in the multi-select adminorg collection
                // through fbasedataid and joins them with commas. Organizations numbered A01 and
                // B02 give "A01,B02"; an empty collection gives an empty string.
                List<String> orgNumbers = ruleDy.getDynamicObjectCollection("adminorg").stream()
                        .map(adminOrgDy -> adminOrgDy.getDynamicObject("fbasedataid").getString("number"))
                        .collect(Collectors.toList());
                row.put("adminorg", orgNumbers.stream().collect(Collectors.joining(",")));
                ruleDescMap.forEach((lenCode, value) ->  row.put("ruleDesc_" + lenCode, value));
                String enable = ruleDy.getString("ruleenable");
                // The rule's enable flag is mapped onto the stored values of the policy enable
                // enum. "true" becomes "1", any other value including null becomes "0", and that
                // value is then turned into the enum item's display text.
                String enableStr = RuleExportUtil.getEnumFieldValue("brm_policy_edit", "enable", "true".equals(enable)
                        ? "1" : "0");
                row.put("enable", enableStr);
                // Filter condition and filter result strings are copied as stored.
                row.put("conditions", ruleDy.getString("filtercondition"));
                row.put("results", ruleDy.getString("filterresult"));

                exportDataList.add(row);
            }
        }

        return exportDataList;
    }

    /**
     * 构造决策表表体数据
     * @param decisionTabCol 策略相关决策表数据
     * @return 表体数据
     */
    private List<Map<String, Object>> buildDecisionTabSheetData(DynamicObject[] decisionTabCol) {
        // With no decision tables, a new empty list is returned at once. The loop below would
        // produce the same empty result.
        if (decisionTabCol.length == 0) {
            return Lists.newArrayListWithCapacity(16);
        }

        List<Map<String, Object>> exportDataList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject decisionTab : decisionTabCol) {

            Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);
            // Each decision table reaches its policy through policyid. That policy's scene and
            // bizappid are dereferenced directly and must be set.
            DynamicObject policyDy = decisionTab.getDynamicObject("policyid");
            row.put("policy_number", policyDy.getString("number"));
            row.put("scene_number", policyDy.getDynamicObject("scene").getString("number"));
            row.put("app_number", policyDy.getDynamicObject("bizappid").getString("number"));
            // The tablehead and tablebody strings are copied unchanged into the head and body
            // columns.
            row.put("head", decisionTab.getString("tablehead"));
            row.put("body", decisionTab.getString("tablebody"));

            exportDataList.add(row);
        }

        return exportDataList;
    }

    // 多语言字段表头，列名按语言编码填充
    private void setMultiLanFieldForNum(List<HRExportHeadObject> headObjectList, String fieldKey, String fieldName, DynamicObjectCollection lanCol) {
        // Adds one column per entry of lanCol, in lanCol order, keyed fieldKey plus the language
        // code; the alias is fieldName with %s replaced by that code. For key "sceneName_",
        // pattern "name.%s" and code L1, the column has key "sceneName_L1" and alias "name.L1".
        lanCol.forEach(lanDy -> {
            String lanCode = lanDy.getString("number");
            headObjectList.add(new HRExportHeadObject(fieldKey + lanCode,
                    String.format(Locale.ROOT, fieldName, lanCode)));
        });
    }

    // 多语言字段表头，列名按语言名称填充
    private void setMultiLanField(List<HRExportHeadObject> headObjectList, String fieldKey, String fieldName, DynamicObjectCollection lanCol) {
        // Creates the same keys as the code variant, so both header rows align column by column,
        // but fills %s with the language's display name. An empty lanCol adds no columns here or
        // in the code variant.
        lanCol.forEach(lanDy -> {
            String lanCode = lanDy.getString("number");
            String lanName = lanDy.getString("name");
            headObjectList.add(new HRExportHeadObject(fieldKey + lanCode,
                    String.format(Locale.ROOT, fieldName, lanName)));
        });
    }

    /**
     * Returns one entry per language in lanCol, mapping its code to the text that lanStr.get
     * returns for it. Translations in languages outside lanCol are dropped. lanStr is read for
     * every language without a null check, so a null locale string fails as soon as lanCol is
     * non-empty.
     */
    private Map<String, String> getLanStrMap(ILocaleString lanStr, DynamicObjectCollection lanCol) {
        Map<String, String> lanMap = Maps.newHashMapWithExpectedSize(16);
        lanCol.forEach(lanDy -> {
            String lanCode = lanDy.getString("number");
            String lanValue = lanStr.get(lanCode);
            lanMap.put(lanCode, lanValue);
        });
        return lanMap;
    }
}
