/*
 * Converts between date strings, epoch-millisecond stamps and display text, using SimpleDateFormat
 * for parsing and formatting and the TimeAgo library for relative phrases. Each method builds its
 * own formatter on every call, so no formatter is shared between threads. The methods that only
 * format use the device's default time zone and locale.
 */
package com.jalteno.utils;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.github.marlonlom.utilities.timeago.TimeAgoMessages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {


    /**
     * DateUtils.processdate parses a "MM/dd/yyyy hh:mm:ss aaa" date string as UTC+0 and returns its millitime stamp,
     * or null when the string is missing or cannot be parsed.
     */
    public static Long processdate(String pdate) throws ParseException {

        try {

            // The literal string "null" counts as a missing value, so a serialized null yields
            // null rather than a parse error.
            if (pdate == null || pdate.isEmpty() || pdate.equals("null"))
                return null;
            String timez = TimeZone.getDefault().getID();
            // The Z pattern parses this zero offset, and a parsed offset takes precedence over the
            // formatter's zone. So "02:30:00 PM" reads as 14:30 UTC whatever the device zone is.
            pdate += " -0000";

            SimpleDateFormat format = new SimpleDateFormat(
                    "MM/dd/yyyy hh:mm:ss aaa Z");
            TimeZone utc = TimeZone.getDefault();
            format.setTimeZone(utc);
            // Any parse failure is printed and turned into null by the catch below, so callers
            // never receive the declared ParseException.
            return format.parse(pdate).getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String getTimeStampFormatDate(Long timestamp) {


        // Gives 12-hour wall-clock time in the default zone; a null timestamp throws
        // NullPointerException when it is unboxed for the Date.
        SimpleDateFormat sfd = new SimpleDateFormat(
                "hh:mm a");

        return sfd.format(new Date(timestamp));
    }


    /**
     * DateUtils.getFormattedDate will turn a millitime stamp in UTC+0 format, into common local date format
     */
    public static String getformatteddate(Long pdate) {
        if (pdate == null)
            return "N/A";

        // The month is unpadded while the day is padded, so month 3, day 5 prints as "-3-05".
        // Hours are 12-hour with no AM/PM marker.
        SimpleDateFormat sfd = new SimpleDateFormat(
                "yyyy-M-dd hh:mm:ss");

        return sfd.format(new Date(pdate));
    }


    /**
     * DateUtils.getTimeago will turn a millitime stamp in UTC+0 format, into local timeago format. The returned timeago is in local format.
     */
    public static String getTimeago(Long pdate) {
        // Only the language is kept, so a regional default locale gets its language's generic
        // messages.
        String lang = Locale.getDefault().getLanguage();
        Locale localeX = new Locale(lang);
        TimeAgoMessages messages = new TimeAgoMessages.Builder()
                .withLocale(localeX)
                .build();

        return TimeAgo.using(pdate, messages);
    }


    public static boolean isSameDay(Long date1, Long date2) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        // Compares calendar-day strings in the default zone, so two stamps two minutes apart on
        // either side of local midnight count as different days.
        return fmt.format(new Date(date1)).equals(fmt.format(new Date(date2)));
    }

    public static boolean isSameMonth(Long date1, Long date2) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMM");
        return fmt.format(new Date(date1)).equals(fmt.format(new Date(date2)));
    }

    /**
     * Hours are not wrapped at 24. For example, 90,061,000 ms gives 25 h, 1 min and 1 s, and
     * prints "25:01:01".
     */
    public static String formatInterval(final long interval) {
        final long hr = TimeUnit.MILLISECONDS.toHours(interval);
        final long min = TimeUnit.MILLISECONDS.toMinutes(interval) % 60;
        final long sec = TimeUnit.MILLISECONDS.toSeconds(interval) % 60;
        final long ms = TimeUnit.MILLISECONDS.toMillis(interval) % 1000;
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

    public static boolean validateDate(String dateDDMMYYYY) {

        // SimpleDateFormat is lenient by default, and parse(String) stops at the first character
        // it cannot use. So only input that cannot be read as a day/month/year prefix returns
        // false.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date date = dateFormat.parse(dateDDMMYYYY);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
