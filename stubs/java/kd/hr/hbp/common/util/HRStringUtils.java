package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Stand-in for the platform's HR string helpers; all are null-safe, as the base ones are.
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
