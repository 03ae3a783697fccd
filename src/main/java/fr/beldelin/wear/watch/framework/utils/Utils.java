package fr.beldelin.wear.watch.framework.utils;

import android.graphics.Paint;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

  /**
   * The width of the text as drawn with this paint.
   */
  public static float getWidthFromString(String text, Paint paint) {
    return paint.measureText(text);
  }

  /**
   * Today's date as the dial shows it: the day name (whole when full), the day and the month. The
   * day comes first when european, the month first when forcedUs (forcedUs wins); otherwise the
   * order is the locale's.
   */
  public static String getFullWatchDate(boolean full, boolean european, boolean forcedUs) {
    String day = full ? "EEEE" : "EEE";
    String pattern;
    // forcedUs is checked first, so it wins over european.
    if (forcedUs) {
      pattern = day + " MMM d";
    } else if (european) {
      pattern = day + " d MMM";
    } else {
      // The locale picks the order and separators for a day name, a day and a short month.
      pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), day + "dMMM");
    }
    // A new formatter is made per call, so none is shared across threads. The date is read at the
    // call.
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
  }
}
