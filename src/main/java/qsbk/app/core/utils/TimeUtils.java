package qsbk.app.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** How long ago the time (ms) was: 刚刚, N分钟前, N小时前, N天前, or the date after 30 days. */
    public static String getAccuracyTimePostStr(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (minutes < 24 * 60) return (minutes / 60) + "小时前";
        if (minutes < 30 * 24 * 60) return (minutes / (24 * 60)) + "天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }
}
