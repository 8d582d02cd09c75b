/*
 * Formats dates to seconds, default zone.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's date helpers.
 */
public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
