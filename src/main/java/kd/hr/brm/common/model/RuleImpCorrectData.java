/*
 * Mutable record of one imported base-data reference. It holds what the import named (entity,
 * number, name) and what was resolved in the current environment (id, number, name, admin-org id
 * and flag), plus two status flags. It also holds back-references to the policies, rules, targets
 * and decision tables that use it. The three reference collections are created once and handed out
 * by their getters, so callers add to them in place instead of replacing them. currentNumber,
 * found and matched have setters but no getters; toString is the only place that reads found and
 * matched.
 */
package kd.hr.brm.common.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 规则导入纠正数据：导入的基础数据编码，其在当前环境中的对应数据，以及引用它的策略、规则、指标和决策表。
 * Records are changed after they are put in sets, so equality stays by identity.
 */
public class RuleImpCorrectData {
    private String entityNum;
    private String importNumber;
    private String importName;
    private Object currentId;
    private String currentNumber;
    private String currentName;
    private Object adminOrgId;
    private boolean adminOrg;
    private boolean found;
    private boolean matched;
    /**
     * 引用的策略编码 -> 规则编码
     */
    private final Map<String, Set<String>> refPolicyMap = new HashMap<>(16);
    /**
     * Numbers of referring targets and decision tables; being sets, a number added twice is kept
     * once.
     */
    private final Set<String> refTargets = new HashSet<>(16);
    private final Set<String> refDecisionTabs = new HashSet<>(16);

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getImportNumber() {
        return importNumber;
    }

    public void setImportNumber(String importNumber) {
        this.importNumber = importNumber;
    }

    public String getImportName() {
        return importName;
    }

    public void setImportName(String importName) {
        this.importName = importName;
    }

    public Object getCurrentId() {
        return currentId;
    }

    public void setCurrentId(Object currentId) {
        this.currentId = currentId;
    }

    public void setCurrentNumber(String currentNumber) {
        this.currentNumber = currentNumber;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public Object getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Object adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public boolean isAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(boolean adminOrg) {
        this.adminOrg = adminOrg;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public Map<String, Set<String>> getRefPolicyMap() {
        return refPolicyMap;
    }

    public Set<String> getRefTargets() {
        return refTargets;
    }

    public Set<String> getRefDecisionTabs() {
        return refDecisionTabs;
    }

    @Override
    public String toString() {
        // Both flags start false, so a fresh record prints "null:null->null (not found) (name
        // differs)"; with entity "haos_adminorghr", number "AO02", id 200002, found true and
        // matched false it prints "haos_adminorghr:AO02->200002 (name differs)".
        return entityNum + ":" + importNumber + "->" + currentId + (found ? "" : " (not found)") + (matched ? "" : " (name differs)");
    }
}
