/*
 * Reads and clears staged import rows and looks up existing records, so that imported numbers and
 * ids can be resolved against stored data. The loaders and clearTmpData all use one filter on log
 * id and batch number. findMaxBatchNumber scans the same four staging entities, so a caller can
 * step through batches 1 to that maximum, loading each batch before clearing it. The lookup
 * methods return maps or sets keyed by number or id. Those built through byNumber keep one row per
 * number in a HashMap.
 */
package kd.hr.brm.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略导入导出的数据查询。导入数据按导入记录（logid）和批次（batchnumber，从1开始）暂存于临时表。
 */
public class PolicyImportServiceHelper {
    /**
     * These are the four staging entities. findMaxBatchNumber and clearTmpData act on every entry,
     * so any new staging entity must be listed here as well.
     */
    private static final String[] TMP_ENTITIES = {"brm_sceneparam_tmp", "brm_target_tmp", "brm_policy_tmp", "brm_decisiontabtmp"};

    /**
     * Each loader returns full rows of one staging entity for an exact log and batch match, so
     * batch 0 or a batch past the maximum matches no rows.
     */
    public DynamicObject[] loadSceneParamsFromTmp(Long importLogId, int batchNumber) {
        return loadTmp("brm_sceneparam_tmp", importLogId, batchNumber);
    }

    public DynamicObject[] loadTargetFromTmp(Long importLogId, int batchNumber) {
        return loadTmp("brm_target_tmp", importLogId, batchNumber);
    }

    public DynamicObject[] loadPolicyFromTmp(Long importLogId, int batchNumber) {
        return loadTmp("brm_policy_tmp", importLogId, batchNumber);
    }

    public DynamicObject[] loadDecisionFromTmp(Long importLogId, int batchNumber) {
        return loadTmp("brm_decisiontabtmp", importLogId, batchNumber);
    }

    /**
     * 导入记录的最大批次号，无暂存数据时为0
     */
    public int findMaxBatchNumber(Long importLogId) {
        // Only batchnumber is queried from each staging entity for the log, and the largest value
        // is taken. For example, batches 1 and 2 in brm_policy_tmp plus batch 3 in brm_target_tmp
        // give 3; no rows anywhere gives 0 through orElse.
        return Arrays.stream(TMP_ENTITIES)
            .flatMap(entity -> Arrays.stream(new HRBaseServiceHelper(entity).query("batchnumber",
                new QFilter[]{new QFilter("logid", "=", importLogId)})))
            .mapToInt(row -> row.getInt("batchnumber")).max().orElse(0);
    }

    /**
     * Removes only the given batch, with one delete call per entity; other batches of the same log
     * stay in place.
     */
    public void clearTmpData(Long importLogId, int batchNumber) {
        for (String entity : TMP_ENTITIES) {
            new HRBaseServiceHelper(entity).deleteByFilter(tmpFilter(importLogId, batchNumber));
        }
    }

    /**
     * An empty filter array puts no condition on the query, so every target is read, with only its
     * number and name.
     */
    public DynamicObject[] queryAllTargetNames() {
        return new HRBaseServiceHelper("brm_target").query("number, name", new QFilter[0]);
    }

    /**
     * Reads every policy, again with only its number and name.
     */
    public DynamicObject[] queryAllPolicyNames() {
        return new HRBaseServiceHelper("brm_policy_edit").query("number, name", new QFilter[0]);
    }

    /**
     * 应用编码 -> 应用id
     */
    public Map<String, String> queryAppByNumber(Set<String> appNumbers) {
        // byNumber already keeps one row per number, so this toMap without a merge function sees
        // no duplicate keys. Numbers with no app are simply absent from the result.
        return byNumber("hbp_devportal_bizapp", appNumbers).values().stream()
            .collect(Collectors.toMap(app -> app.getString("number"), app -> app.getString("id")));
    }

    /**
     * 业务单元编码 -> 业务单元id
     */
    public Map<String, Long> queryBuByNumber(Set<String> buNumbers) {
        // Works like queryAppByNumber, except that the id is read as a Long.
        return byNumber("bos_org", buNumbers).values().stream()
            .collect(Collectors.toMap(org -> org.getString("number"), org -> org.getLong("id")));
    }

    /**
     * 已存在的业务对象编码
     */
    public Set<String> queryEntitySetByNumber(Set<String> entityNumbers) {
        // The key set is copied into a new HashSet, so a caller can change the result without
        // touching the map. Numbers that don't exist are just missing.
        return new HashSet<>(byNumber("bos_objecttype", entityNumbers).keySet());
    }

    public Map<String, DynamicObject> queryTargetByNumber(Set<String> targetNumbers) {
        return byNumber("brm_target", targetNumbers);
    }

    public Map<String, DynamicObject> queryPolicyByNumber(Set<String> policyNumbers) {
        return byNumber("brm_policy_edit", policyNumbers);
    }

    /**
     * 策略id（文本） -> 策略编码
     */
    public Map<String, String> queryPolicyById(Set<String> policyIds) {
        // Ids are handled as text on both sides: the filter takes the string set, and the keys
        // come from getString("id"). Only id and number are queried.
        return Arrays.stream(new HRBaseServiceHelper("brm_policy_edit").query("id, number",
                new QFilter[]{new QFilter("id", "in", policyIds)}))
            .collect(Collectors.toMap(policy -> policy.getString("id"), policy -> policy.getString("number")));
    }

    public Map<Long, DynamicObject> querySceneMapByIds(Set<Long> sceneIds) {
        // Loads full scene rows. If an id repeats, the first row wins, and the result is a HashMap
        // the caller may change.
        return Arrays.stream(new HRBaseServiceHelper("brm_scene").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", sceneIds)}))
            .collect(Collectors.toMap(scene -> scene.getLong("id"), scene -> scene, (first, second) -> first, HashMap::new));
    }

    /**
     * 被策略规则引用的指标的编码
     */
    public Set<String> queryTargetRef(Set<Long> targetIds) {
        // Returns a set, so a target referred to by several rules appears once. Targets with no
        // reference are absent from the result.
        return Arrays.stream(new HRBaseServiceHelper("brm_targetref").query("target.number",
                new QFilter[]{new QFilter("target", "in", targetIds)}))
            .map(ref -> ref.getString("target.number")).collect(Collectors.toSet());
    }

    /**
     * Loads full decision-table rows for the policies, with no ordering and no deduplication.
     */
    public DynamicObject[] queryDecisionTab(Set<Long> policyIds) {
        return new HRBaseServiceHelper("brm_decision_tables").loadDynamicObjectArray(
            new QFilter[]{new QFilter("policyid", "in", policyIds)});
    }

    /**
     * 策略id -> 决策表
     */
    public Map<Long, DynamicObject> queryDecisionTabMap(Set<Long> policyIds) {
        // The map is keyed by the policyid_id column. When a policy has several tables, only the
        // first one loaded is kept.
        return Arrays.stream(queryDecisionTab(policyIds))
            .collect(Collectors.toMap(table -> table.getLong("policyid_id"), table -> table, (first, second) -> first, HashMap::new));
    }

    /**
     * 策略编码 -> 决策表
     */
    public Map<String, DynamicObject> queryDecisionTabMapByNum(Set<String> policyNumbers) {
        // Filters and keys on the policy number through policyid.number, so callers need no policy
        // ids. Here too the first table per number wins.
        return Arrays.stream(new HRBaseServiceHelper("brm_decision_tables").loadDynamicObjectArray(
                new QFilter[]{new QFilter("policyid.number", "in", policyNumbers)}))
            .collect(Collectors.toMap(table -> table.getString("policyid.number"), table -> table, (first, second) -> first, HashMap::new));
    }

    private static DynamicObject[] loadTmp(String entity, Long importLogId, int batchNumber) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(tmpFilter(importLogId, batchNumber));
    }

    /**
     * Both conditions must hold: the log id is equal and the batch number is equal.
     */
    private static QFilter[] tmpFilter(Long importLogId, int batchNumber) {
        return new QFilter[]{new QFilter("logid", "=", importLogId), new QFilter("batchnumber", "=", batchNumber)};
    }

    /**
     * 编码 -> 数据（可修改的map）
     */
    private static Map<String, DynamicObject> byNumber(String entity, Set<String> numbers) {
        // Numbers are matched with an in filter. A duplicate number keeps the first loaded row,
        // and a number with no row gets no entry.
        return Stream.of(new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", numbers)}))
            .collect(Collectors.toMap(row -> row.getString("number"), row -> row, (first, second) -> first, HashMap::new));
    }
}
