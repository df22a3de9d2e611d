/*
 * Computes the bookable dates and time slots of a date/time picker and parses the date and time
 * strings it uses. Every rule reads the field's data again through Misc.fieldDataObject, so
 * nothing is cached between calls. startDate anchors both minDate and maxDate, and
 * timesStringArray hides slots before it. Date strings go through parseDate, which first tries the
 * offset form after the colon in the offset is removed, then a literal-Z UTC form.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;

import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;

/**
 * Date and time rules of a date/time picker field. The field data gives the bookable window
 * ("start_date" and "end_date", ISO 8601; by default from now for one week) and the time slots
 * ("min_hour" to "max_hour" every "minute_increment" minutes; by default the whole day every 15
 * minutes), the same keys the calendar pickers read. The time zone is the screen's (see
 * BaseViewController.getTimeZone), or the device's.
 */
public class CalendarUtils {
    private static final String TIME_SLOT_FORMAT = "h:mm aa";
    private static final String TIME_FORMAT = "hh:mm aa";
    private static final String TIME_24_FORMAT = "HH:mm";
    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final int DEFAULT_WINDOW_DAYS = 7;

    private final BaseViewController controller;
    private final Field field;

    public CalendarUtils(Activity activity, BaseViewController controller, Field field) {
        this.controller = controller;
        this.field = field;
    }

    /**
     * A format for reading the value: plain ASCII values (numbers, English AM/PM) are read in
     * English, anything else in the device's language.
     */
    public static SimpleDateFormat dateFormatWithLocale(String value, String format) {
        // A null value counts as ASCII and gets the English format.
        boolean ascii = value == null || value.matches("\\p{ASCII}*");
        return new SimpleDateFormat(format, ascii ? Locale.ENGLISH : Locale.getDefault());
    }

    /** A calendar in the zone with every field cleared. */
    public static Calendar getCleanCalendar(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        // After clear every field is unset, so fields read as the epoch defaults, such as 1
        // January 1970 at 00:00.
        calendar.clear();
        return calendar;
    }

    public static TimeZone getTimeZone(IFieldControllerActions controller) {
        String id = controller != null ? controller.getTimeZone() : null;
        // A null controller or a null zone id falls back to the device's zone.
        return id != null ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
    }

    /** "2024-03-05T10:00:00+05:00" becomes "2024-03-05T10:00:00+0500", which the Z pattern reads. */
    public static String removeTimezoneSemicolon(String date) {
        // Only a trailing ±hh:mm is rewritten. A string ending in Z, or with no offset, comes back
        // unchanged.
        return date.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
    }

    /** The id of the screen's time zone. */
    public String getTimeZone() {
        return getTimeZone(controller).getID();
    }

    /**
     * The first bookable day, at midnight. With a selected time of day, a first day on which that
     * time has already passed gives way to the next day.
     */
    public Date minDate(Calendar selectedTime) {
        Calendar min = Calendar.getInstance(getTimeZone(controller));
        min.setTime(startDate());
        if (selectedTime != null) {
            Calendar atSelectedTime = (Calendar) min.clone();
            atSelectedTime.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
            atSelectedTime.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
            // With a start of 5 March 10:00, a selected 9:00 falls before it, so the first day
            // becomes 6 March. A selected 11:00 keeps 5 March.
            if (atSelectedTime.getTime().before(startDate())) {
                min.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // Truncation to midnight happens after the day shift, so the result is always the start of
        // a day in the screen's zone.
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        min.set(Calendar.MILLISECOND, 0);
        return min.getTime();
    }

    /** The end of the bookable window (exclusive). */
    public Date maxDate() {
        // A readable end_date is used as given. Otherwise the window ends 7 days after the start,
        // at the same time of day.
        Date end = parseDate(Misc.fieldDataObject(field, "end_date"));
        if (end != null) {
            return end;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate());
        calendar.add(Calendar.DAY_OF_MONTH, DEFAULT_WINDOW_DAYS);
        return calendar.getTime();
    }

    /** True when the date lies in the bookable window; force accepts any date. */
    public boolean isValidDate(Calendar selectedTime, Calendar date, boolean force) {
        // The start is inclusive and the end exclusive. With start 5 March 10:00 and no end_date,
        // 12 March 09:00 passes and 12 March 10:00 does not.
        return force || (!date.getTime().before(minDate(selectedTime)) && date.getTime().before(maxDate()));
    }

    /** The first day of the window in the screen's time zone, with that zone. */
    public Pair<LocalDate, DateTimeZone> getAllowedMinDateForTimezone() {
        DateTimeZone zone = DateTimeZone.forTimeZone(getTimeZone(controller));
        // The LocalDate is taken in the screen's zone, the same zone in which minDate computed
        // midnight.
        return new Pair<>(new LocalDate(minDate(null), zone), zone);
    }

    /**
     * The time slots of a day, such as "9:00 AM", "9:15 AM". Slots of the given date that come
     * before the start of the window are left out.
     */
    public String[] timesStringArray(Date date) {
        int minHour = optInt("min_hour", 0);
        int maxHour = optInt("max_hour", 23);
        // Kept at 1 or more so a zero or negative increment cannot stall the loop.
        int increment = Math.max(1, optInt("minute_increment", 15));
        SimpleDateFormat format = new SimpleDateFormat(TIME_SLOT_FORMAT, Locale.ENGLISH);
        format.setTimeZone(getTimeZone(controller));
        Date start = startDate();
        Calendar slot = Calendar.getInstance(getTimeZone(controller));
        Calendar day = Calendar.getInstance();
        day.setTime(date != null ? date : new Date());
        List<String> times = new ArrayList<>();
        // Counts minutes since midnight, capped at 24 h. min_hour 9, max_hour 17 and increment 30
        // give 9:00 AM to 5:30 PM, since 17 × 60 + 30 = 1050 is below 18 × 60.
        for (int minutes = minHour * 60; minutes < (maxHour + 1) * 60 && minutes < 24 * 60; minutes += increment) {
            // Each slot takes the given day's date plus the loop's hour and minute, in the
            // screen's zone.
            slot.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            slot.set(Calendar.HOUR_OF_DAY, minutes / 60);
            slot.set(Calendar.MINUTE, minutes % 60);
            slot.set(Calendar.SECOND, 0);
            slot.set(Calendar.MILLISECOND, 0);
            // With no date, every slot is listed. On the start's day only slots at or after its
            // time remain, and days before it list none.
            if (date == null || !slot.getTime().before(start)) {
                times.add(format.format(slot.getTime()));
            }
        }
        return times.toArray(new String[0]);
    }

    /** The time of day of "9:15 AM" (or "09:15"), or null when it cannot be read. */
    public Calendar getTimeFromString(String time) {
        if (time == null) {
            return null;
        }
        // "9:15 AM" matches the 12-hour pattern. "09:15" fails it because it has no AM/PM marker,
        // and is then read as 24-hour.
        for (String pattern : new String[]{TIME_FORMAT, TIME_24_FORMAT}) {
            try {
                Calendar calendar = Calendar.getInstance();
                // Only hour and minute matter; the date part is the epoch day the parse yields.
                calendar.setTime(dateFormatWithLocale(time, pattern).parse(time));
                return calendar;
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** A field's initial text, ISO 8601 with an offset or in UTC; null when it cannot be read. */
    public Date parseInitialValue(String text) {
        return parseDate(text);
    }

    private Date startDate() {
        Date start = parseDate(Misc.fieldDataObject(field, "start_date"));
        return start != null ? start : new Date();
    }

    private int optInt(String key, int fallback) {
        Object value = Misc.fieldDataObject(field, key);
        // Only JSON numbers count: 9.7 becomes 9, and the string "9" gives the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static Date parseDate(Object value) {
        // Anything other than a non-empty string, null included, gives null.
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return null;
        }
        String text = (String) value;
        try {
            return new SimpleDateFormat(ISO_8601_FORMAT, Locale.ENGLISH).parse(removeTimezoneSemicolon(text));
        } catch (ParseException ignored) {
        }
        try {
            SimpleDateFormat utc = new SimpleDateFormat(UTC_FORMAT, Locale.ENGLISH);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.parse(text);
        } catch (ParseException ignored) {
            return null;
        }
    }
}
