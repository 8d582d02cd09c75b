package kd.hr.brm.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.brm.business.model.SceneOutputParams;
import kd.hr.brm.business.web.SceneApiServiceHelper;
import kd.hr.brm.business.web.SceneServiceHelper;

/**
 * Test data made through the scene API: a scene of app "brm" with inputs age (number), hiredate
 * (date), org (admin org) and outputs grade (string), bonus (number).
 */
public final class Fixtures {
    public static final String APP_ID = "2ZKBAB0NLVW5";
    public static final long ORG_ID = 100001L;
    private static int serial;

    private Fixtures() {
    }

    public static void context() {
        RequestContext context = RequestContext.get();
        context.setCurrUserId(7L);
        context.setOrgId(ORG_ID);
        context.setTenantId("t1");
        context.setAccountId("a1");
        context.setLang("zh_CN");
    }

    /** A fresh number with the given prefix, unique in this JVM. */
    public static synchronized String unique(String prefix) {
        return prefix + (++serial);
    }

    public static Map<String, Object> param(String prefix, String number, String name, String type) {
        Map<String, Object> param = new HashMap<>();
        param.put(prefix + "number", number);
        param.put(prefix + "name", name);
        param.put(prefix + "paramstype", type);
        return param;
    }

    public static DynamicObject scene() {
        context();
        String number = unique("scene");
        Map<String, Object> sceneMap = new HashMap<>();
        sceneMap.put("number", number);
        sceneMap.put("name", "薪酬场景 " + number);
        sceneMap.put("bizappid", APP_ID);
        sceneMap.put("status", "C");
        SceneApiServiceHelper api = new SceneApiServiceHelper();
        DynamicObject scene = api.generateSceneDy(sceneMap);
        Map<String, Object> hireDate = param("input", "hiredate", "入职日期", "date");
        hireDate.put("inputdateformat", "yyyy-MM-dd");
        Map<String, Object> org = param("input", "org", "组织", "basedata");
        org.put("inputobject", "haos_adminorghr");
        api.fillParams(scene, List.of(param("input", "age", "年龄", "number"), hireDate, org), new SceneInputParams());
        api.fillParams(scene, List.of(param("output", "grade", "等级", "string"), param("output", "bonus", "奖金", "number")),
            new SceneOutputParams());
        new SceneServiceHelper().saveScene(scene);
        return new SceneServiceHelper().loadOneScene(scene.getLong("id"));
    }

    /** A rule condition JSON of one "param operator value" condition. */
    public static String condition(String param, String type, String operator, String value) {
        return "{\"conditionExpressType\":\"0\",\"conditionList\":[{\"name\":\"T01\",\"param\":\"" + param
            + "\",\"paramType\":\"" + type + "\",\"operators\":\"" + operator + "\",\"value\":\"" + value
            + "\",\"valueType\":\"2\",\"target\":false}],\"conditionExpressStr\":\"T01\"}";
    }

    public static String result(String param, String type, String value) {
        return "{\"resultList\":[{\"param\":\"" + param + "\",\"paramType\":\"" + type + "\",\"operators\":\"equal\",\"value\":\""
            + value + "\",\"valueType\":\"2\"}]}";
    }
}
