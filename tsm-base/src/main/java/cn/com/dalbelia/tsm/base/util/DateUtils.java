/*
 * Gives the current local time as year-month-day hour:minute:second text from one shared,
 * thread-safe formatter.
 */
package cn.com.dalbelia.tsm.base.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 时间工具
 */
public class DateUtils {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getNow() {
        return LocalDateTime.now().format(FORMATTER);
    }
}
