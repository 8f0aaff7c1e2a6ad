/*
 * Date helpers for archiving. Parsing and formatting make a new SimpleDateFormat on every call, as
 * archive batches run on several threads. Parsing never throws: blank or unreadable text gives
 * null. Formatting a null date gives null, except the two XML forms getTimeStr (yyyy-MM-dd) and
 * getShortStr (yyyy-MM), which give "". The month boundary strings count from today in the JVM's
 * default zone.
 */
package kd.fi.aef.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 日期工具类
 */
public class DateUtil {

    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String getDateString(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * 日期字符串 yyyy-MM-dd
     */
    public static String getTimeStr(Date date) {
        return date == null ? "" : format(date, "yyyy-MM-dd");
    }

    /**
     * 期间字符串 yyyy-MM
     */
    public static String getShortStr(Date date) {
        return date == null ? "" : format(date, "yyyy-MM");
    }

    /**
     * 本月第一天
     */
    public static String getFirstMonthdate() {
        return firstDay(0);
    }

    /**
     * 本月最后一天
     */
    public static String getLastMonthdate() {
        return lastDay(0);
    }

    /**
     * 上月第一天
     */
    public static String getBeforeFirstMonthdate() {
        return firstDay(1);
    }

    /**
     * 上月最后一天
     */
    public static String getBeforeLastMonthdate() {
        return lastDay(1);
    }

    /**
     * 上上月第一天
     */
    public static String getBBeforeFirstMonthdate() {
        return firstDay(2);
    }

    /**
     * 上上月最后一天
     */
    public static String getBBeforeLastMonthdate() {
        return lastDay(2);
    }

    /**
     * 后一天
     */
    public static Date getNextDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Cuts [start, end) into month slices, each key the slice's start and each value its end,
     * which is the first day of the next month at 00:00 or end, whichever comes first. For
     * 2024-01-15 to 2024-03-10 that gives 01-15..02-01, 02-01..03-01 and 03-01..03-10. A null
     * bound, or a start not before end, gives an empty map.
     */
    public static Map<Date, Date> getIntervalTimeByMonth(Date start, Date end) {
        Map<Date, Date> map = new LinkedHashMap<>(16);
        if (start == null || end == null) {
            return map;
        }
        Date from = start;
        while (from.before(end)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(from);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MONTH, 1);
            Date to = calendar.getTime().before(end) ? calendar.getTime() : end;
            map.put(from, to);
            from = to;
        }
        return map;
    }

    private static String firstDay(int monthsBack) {
        return LocalDate.now().minusMonths(monthsBack).withDayOfMonth(1).toString();
    }

    private static String lastDay(int monthsBack) {
        return LocalDate.now().minusMonths(monthsBack).with(TemporalAdjusters.lastDayOfMonth()).toString();
    }
}
