package com.cylenor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting shared by the screens and the API.
 */
public class Common {

    /**
     * The current local time, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getSysDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * The local day of an epoch-millisecond time, as "yyyy-MM-dd".
     */
    public static String timestampToDateString(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(timestamp));
    }
}
