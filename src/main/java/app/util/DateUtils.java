/*
 * Compares two dates by calendar day and formats them for display with the device locale's date
 * style and the user's time style, in a chosen zone.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Calendar.getInstance uses the default time zone, so days split at local midnight. YEAR
        // is compared too, so the same day of different years does not match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // The zone is set on a fresh format on every call, so the time shown is in the given zone
        // rather than the device's.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
