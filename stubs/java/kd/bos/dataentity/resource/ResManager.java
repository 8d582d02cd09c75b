package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: there are no resource bundles here, so the given
 * text is returned, formatted with its arguments when there are any.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
