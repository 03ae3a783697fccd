package fr.beldelin.wear.watch.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats a widget's values by its category; "%s" where the category has no format.
 */
public class WidgetFormatter {

  private final Map<Integer, String> mFormats = new HashMap<>();

  public void addFormatter(int category, String format) {
    mFormats.put(category, format);
  }

  /**
   * A missing category gives "%s", which shows only the first value: weather ("21", "C") shows 21.
   */
  public String format(int category, Object... values) {
    String format = mFormats.get(category);
    return String.format(format == null ? "%s" : format, values);
  }
}
