/*
 * Formats timestamps for stored rows with a new SimpleDateFormat per call, in the default time
 * zone.
 */
package com.xiaomi.mitv.idata.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /** Local time as "yyyy-MM-dd HH:mm:ss", the format Counter writes. */
    public static String dateToString(Date time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }
}
