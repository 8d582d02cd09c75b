/*
 * Holds a fixed set of string keys that name an entry and its columns. The keys are given once
 * through the constructor and read back through getters. Subclasses choose which entry's keys are
 * held, so one set of accessors serves both the input and the output parameter entries.
 */
package kd.hr.brm.business.model;

public class SceneParams {

    String entryKey;

    String entryParamsType;

    String numberKey;

    String paramsTypeKey;

    String nameKey;

    String dateFormatKey;

    String comboKey;

    String objectKey;

    String dynPropKey;

    String multipleKey;

    /**
     * The argument order differs from the field declaration order: multipleKey comes before
     * dynPropKey. The subclasses pass their keys in this constructor order, so swapping the two
     * arguments would silently cross the multiple and dynprop keys.
     */
    public SceneParams(String entryKey, String entryParamsType, String numberKey,
        String paramsTypeKey, String nameKey, String dateFormatKey, String comboKey,
        String objectKey, String multipleKey, String dynPropKey) {
        this.entryKey = entryKey;
        this.entryParamsType = entryParamsType;
        this.numberKey = numberKey;
        this.paramsTypeKey = paramsTypeKey;
        this.nameKey = nameKey;
        this.dateFormatKey = dateFormatKey;
        this.comboKey = comboKey;
        this.objectKey = objectKey;
        this.multipleKey = multipleKey;
        this.dynPropKey = dynPropKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getEntryParamsType() {
        return entryParamsType;
    }

    public String getNumberKey() {
        return numberKey;
    }

    public String getParamsTypeKey() {
        return paramsTypeKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getDateFormatKey() {
        return dateFormatKey;
    }

    public String getComboKey() {
        return comboKey;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getMultipleKey() {
        return multipleKey;
    }

    public String getDynPropKey() {
        return dynPropKey;
    }
}
