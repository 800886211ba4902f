package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as stored text. Locale.US keeps the text the same on every device, since it is written to
 * JSON and parsed back.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * Null for a null date.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Null when the text does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A short localized "time ago" label for that many seconds in the past, e.g. "5 minutes ago".
     * A negative value (a date in the future) counts as now.
     */
    public static String formatElapsed(Context context, long seconds) {
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0, seconds) * 1000;
        return DateUtils.getRelativeTimeSpanString(now - elapsed, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
