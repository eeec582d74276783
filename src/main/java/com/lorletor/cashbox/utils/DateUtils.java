/*
 * Builds date and time strings for display, receipts and requests, mostly with Joda-Time, and
 * checks the device time zone. Methods with no argument format the current time, and the
 * formatters that take a DateTime use that value's own zone. The field-by-field formatters pad to
 * two digits by hand. The relative and short forms use English month and weekday names, except
 * getMonthAndDayInShortForm, which uses the default locale. No state is kept between calls.
 */
package com.lorletor.cashbox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class DateUtils {

    private static final String FORMAT_DATE = "dd.MM.yyyy";
    private static final String FORMAT_DATE1 = "yyyy-MM-dd";
    private static final String FORMAT_DATE_TIME = "dd.MM.yyyy HH:mm:ss";
    private static final String FORMAT_DATE_TIME1 = "yyyy-MM-dd HH:mm:ss";
    /**
     * Whole-hour UTC offset that isDateCorrect expects the device's default zone to have.
     */
    private static final long TIMEZONE_OFFSET = 5;

    /**
     * Current local date as day.month.year; each call builds its own SimpleDateFormat, so no
     * formatter instance is shared between threads.
     */
    public static String getDate() {
        SimpleDateFormat s = new SimpleDateFormat(FORMAT_DATE, Locale.getDefault());
        return s.format(new Date());
    }

    /**
     * Same clock and zone as getDate, but year first with dashes.
     */
    public static String getCurrentDate() {
        SimpleDateFormat s = new SimpleDateFormat(FORMAT_DATE1, Locale.getDefault());
        return s.format(new Date());
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language; the zone is still the device
     * default.
     */
    public static String getDateTime() {
        SimpleDateFormat s = new SimpleDateFormat(FORMAT_DATE_TIME1, Locale.US);
        return s.format(new Date());
    }

    /**
     * Same layout as getDateTime but in UTC; each field below 10 gets a leading zero, so 9:05:07
     * prints as "09:05:07".
     */
    public static String getDateTimeUTC() {
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        String hour = dateTime.getHourOfDay() < 10 ? "0" + dateTime.hourOfDay().getAsString() : dateTime.hourOfDay().getAsText();
        String min = dateTime.getMinuteOfHour() < 10 ? "0" + dateTime.minuteOfHour().getAsString() : dateTime.minuteOfHour().getAsText();
        String sec = dateTime.getSecondOfMinute() < 10 ? "0" + dateTime.secondOfMinute().getAsString() : dateTime.secondOfMinute().getAsText();
        String year = dateTime.year().getAsText();
        String month = dateTime.getMonthOfYear() < 10 ? "0" + dateTime.getMonthOfYear() : String.valueOf(dateTime.getMonthOfYear());
        String day = dateTime.getDayOfMonth() < 10 ? "0" + dateTime.getDayOfMonth() : String.valueOf(dateTime.getDayOfMonth());
        return year + "-" + month + "-" + day + " " + hour + ":" + min + ":" + sec;
    }

    /**
     * Takes the local "yyyy-MM-dd HH:mm:ss" string, turns the space into "54" and drops dashes and
     * colons, giving the 16-character form "yyyyMMdd54HHmmss".
     */
    public static String getDateTimeInSamFormat() {

        return getDateTime().replace(" ", "54")
                .replaceAll("-", "")
                .replaceAll(":", "");
    }

    /**
     * Day-first full timestamp in the zone of the given DateTime; the output matches
     * formatDateTimeForReceipt.
     */
    public static String formatDateFull(DateTime dateTime) {
        String hour = dateTime.getHourOfDay() < 10 ? "0" + dateTime.hourOfDay().getAsString() : dateTime.hourOfDay().getAsText();
        String min = dateTime.getMinuteOfHour() < 10 ? "0" + dateTime.minuteOfHour().getAsString() : dateTime.minuteOfHour().getAsText();
        String sec = dateTime.getSecondOfMinute() < 10 ? "0" + dateTime.secondOfMinute().getAsString() : dateTime.secondOfMinute().getAsText();
        String year = dateTime.year().getAsText();
        String month = dateTime.getMonthOfYear() < 10 ? "0" + dateTime.getMonthOfYear() : String.valueOf(dateTime.getMonthOfYear());
        String day = dateTime.getDayOfMonth() < 10 ? "0" + dateTime.getDayOfMonth() : String.valueOf(dateTime.getDayOfMonth());
        return day + "." + month + "." + year + " " + hour + ":" + min + ":" + sec;
    }

    /**
     * Same as formatDateFull without the seconds.
     */
    public static String formatDateShort(DateTime dateTime) {
        String hour = dateTime.getHourOfDay() < 10 ? "0" + dateTime.hourOfDay().getAsString() : dateTime.hourOfDay().getAsText();
        String min = dateTime.getMinuteOfHour() < 10 ? "0" + dateTime.minuteOfHour().getAsString() : dateTime.minuteOfHour().getAsText();
        String year = dateTime.year().getAsText();
        String month = dateTime.getMonthOfYear() < 10 ? "0" + dateTime.getMonthOfYear() : String.valueOf(dateTime.getMonthOfYear());
        String day = dateTime.getDayOfMonth() < 10 ? "0" + dateTime.getDayOfMonth() : String.valueOf(dateTime.getDayOfMonth());
        return day + "." + month + "." + year + " " + hour + ":" + min;
    }

    /**
     * Relative label for a date, counted in whole calendar days between the start of the given day
     * and the start of today.
     */
    public static String formatDate(DateTime dateTime) {

        Days days = Days.daysBetween(dateTime.withTimeAtStartOfDay(), DateTime.now().withTimeAtStartOfDay());

        if (days.getDays() == 0)
            return "Today";
        if (days.getDays() == 1)
            return "Yesterday";
        // Joda numbers Monday as 1 and Sunday as 7, so on a Thursday (4), dates 2 or 3 days back
        // get their weekday name, while last week's dates fall through to month and day.
        int dayOfWeek = DateTime.now().getDayOfWeek();
        if (days.getDays() > 0 && days.getDays() < dayOfWeek)
            return dateTime.dayOfWeek().getAsText(Locale.ENGLISH);
        // Future dates give a negative day count and also end up in these month-day forms.
        if (dateTime.getYear() != DateTime.now().getYear())
            return dateTime.monthOfYear().getAsShortText(Locale.ENGLISH)
                    + " "
                    + dateTime.dayOfMonth().get() + ", " + dateTime.year().getAsText();

        return dateTime.monthOfYear().getAsShortText(Locale.ENGLISH)
                + " "
                + dateTime.dayOfMonth().get();
    }

    /**
     * Hours and minutes are zero-padded but the day of month is not; the year is put first only
     * when it differs from the current one.
     */
    public static String formatDateTime(DateTime dateTime) {
        String hours = dateTime.getHourOfDay() < 10 ? "0" + dateTime.hourOfDay().get() : String.valueOf(dateTime.hourOfDay().get());
        String minutes = dateTime.getMinuteOfHour() < 10 ? "0" + dateTime.minuteOfHour().get() : String.valueOf(dateTime.minuteOfHour().get());
        if (dateTime.getYear() == DateTime.now().getYear())
            return dateTime.monthOfYear().getAsShortText(Locale.ENGLISH)
                    + " "
                    + dateTime.dayOfMonth().get() + ", "
                    + hours + ":"
                    + minutes;
        return dateTime.year().getAsText()
                + ", "
                + dateTime.monthOfYear().getAsShortText(Locale.ENGLISH)
                + " "
                + dateTime.dayOfMonth().get() + ", "
                + hours + ":" + minutes;
    }

    /**
     * English short month, the unpadded day and the year, with no time, in the form "MMM d, yyyy".
     */
    public static String formatDateInShort(DateTime dateTime) {
        return dateTime.monthOfYear()
                .getAsShortText(Locale.ENGLISH)
                + " "
                + dateTime.dayOfMonth().get() + ", " + dateTime.year().getAsText();

    }

    /**
     * Current local time in Joda's ISO 8601 form, with milliseconds and zone offset.
     */
    public static String getDateTimeWithTimestamp() {
        return new DateTime().toString();
    }

    /**
     * Same output as formatDateFull: day.month.year hours:minutes:seconds in the zone of the given
     * value.
     */
    public static String formatDateTimeForReceipt(DateTime dateTime) {
        String hour = dateTime.getHourOfDay() < 10 ? "0" + dateTime.hourOfDay().getAsString() : dateTime.hourOfDay().getAsText();
        String min = dateTime.getMinuteOfHour() < 10 ? "0" + dateTime.minuteOfHour().getAsString() : dateTime.minuteOfHour().getAsText();
        String sec = dateTime.getSecondOfMinute() < 10 ? "0" + dateTime.secondOfMinute().getAsString() : dateTime.secondOfMinute().getAsText();
        String year = dateTime.year().getAsText();
        String month = dateTime.getMonthOfYear() < 10 ? "0" + dateTime.getMonthOfYear() : String.valueOf(dateTime.getMonthOfYear());
        String day = dateTime.getDayOfMonth() < 10 ? "0" + dateTime.getDayOfMonth() : String.valueOf(dateTime.getDayOfMonth());
        return day + "." + month + "." + year + " " + hour + ":" + min + ":" + sec;
    }

    /**
     * The string goes through Joda's ISO parser, so any other format throws
     * IllegalArgumentException; the month name follows the default locale, and ", year" is added
     * only outside the current year.
     */
    public static String getMonthAndDayInShortForm(String dateFormat) {
        DateTime dateTime = new DateTime(dateFormat);
        String date = "";
        if (dateTime.getYear() != DateTime.now().getYear())
            date = ", " + dateTime.getYear();
        return dateTime.dayOfMonth().get() + " " + dateTime.monthOfYear().getAsShortText(Locale.getDefault()) + date;
    }

    /**
     * With a null zone, the check passes only when the device's default offset is 5 hours at this
     * moment; any non-null argument returns true without a check.
     */
    public static boolean isDateCorrect(String timezone) {
        if (timezone == null) {
            DateTimeZone dateTimeZone = DateTimeZone.getDefault();
            long offset = dateTimeZone.getOffset(DateTime.now().getMillis());
            // toHours truncates, so an offset of 5 h 30 min also counts as 5 and passes.
            long hours = TimeUnit.MILLISECONDS.toHours(offset);
            return hours == TIMEZONE_OFFSET;
        } else return true;
    }
}
