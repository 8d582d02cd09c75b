package kd.bos.entity;

/**
 * Stand-in for the platform's app metadata.
 */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
