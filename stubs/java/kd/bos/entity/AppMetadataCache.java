package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's app metadata, read from the apps of the base data.
 */
public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return DataStore.load("hbp_devportal_bizapp", new QFilter("number", "=", appNumber)).stream()
            .findFirst().map(app -> new AppInfo(app.getString("id"))).orElse(null);
    }
}
