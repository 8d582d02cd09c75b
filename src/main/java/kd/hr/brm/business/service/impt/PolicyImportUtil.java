/*
 * Converts imported cells to their stored form and checks names: combo display names back to
 * stored values, multi-language arrays to LocaleString, and imported names against names already
 * loaded. validateNameRepeat reads the same kind of name list that updateNameData adds records to.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略导入工具。多语言单元格为 {lang, value} 数组，每种语言一项。
 */
public class PolicyImportUtil {

    private PolicyImportUtil() {
    }

    /**
     * 下拉字段显示名称对应的存储值；没有匹配的下拉项时返回 null
     */
    public static String getEnumFieldValue(String entityNumber, String fieldKey, String value) {
        return storedValue(EntityMetadataCache.getDataEntityType(entityNumber), fieldKey, value);
    }

    /**
     * 分录上下拉字段显示名称对应的存储值
     */
    public static String getEnumFieldValue(String entityNumber, String entryKey, String fieldKey, String value) {
        return storedValue(EntityMetadataCache.getDataEntityType(entityNumber).getProperty(entryKey).getItemType(), fieldKey, value);
    }

    public static LocaleString transMultiField(JSONArray multiLangValues) {
        LocaleString localeString = new LocaleString();
        if (multiLangValues != null) {
            // A null array gives an empty LocaleString; each item must be a JSONObject with lang
            // and value keys, or the cast fails.
            multiLangValues.forEach(item -> localeString.put(((JSONObject) item).getString("lang"), ((JSONObject) item).getString("value")));
        }
        return localeString;
    }

    /**
     * True when no text of the imported name equals the text, in the same language, of an existing
     * name.
     */
    public static boolean validateNameRepeat(JSONArray nameMulti, List<ILocaleString> existNames) {
        if (nameMulti == null) {
            return true;
        }
        LocaleString name = transMultiField(nameMulti);
        // Only non-empty imported texts count, and each is compared only in its own language:
        // {zh_CN: 薪酬} against an existing name holding 薪酬 under zh_CN gives false, but the same
        // text under another language does not. An empty existNames list gives true.
        return existNames.stream().noneMatch(exist -> name.entrySet().stream()
            .anyMatch(text -> HRStringUtils.isNotEmpty(text.getValue()) && text.getValue().equals(exist.get(text.getKey()))));
    }

    /**
     * Puts the record's number and name into the preloaded name list, replacing the name held for
     * that number, so later rows are checked against it.
     */
    public static void updateNameData(DynamicObject dy, List<DynamicObject> nameDys, HRBaseServiceHelper helper) {
        String number = dy.getString("number");
        // Matches on number; when none matches, a new empty record from helper is appended, so
        // nameDys must be modifiable.
        DynamicObject nameDy = nameDys.stream().filter(exist -> HRStringUtils.equals(exist.getString("number"), number))
            .findAny().orElseGet(() -> {
                DynamicObject newName = helper.generateEmptyDynamicObject();
                newName.set("number", number);
                nameDys.add(newName);
                return newName;
            });
        nameDy.set("name", dy.get("name"));
    }

    private static String storedValue(DynamicObjectType type, String fieldKey, String displayName) {
        // Reverse lookup: the first combo item whose display name equals the text gives its stored
        // value, and null is returned when none does.
        return type.getProperty(fieldKey).getComboItems().entrySet().stream()
            .filter(item -> item.getValue().equals(displayName))
            .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
