/*
 * Checks, under Robolectric, three parts of the watch framework that need only an application
 * context. The first test covers WidgetFormatter's per-category patterns as InteractiveAreaWidget
 * applies them to values in the DATA preferences. The second covers BridgeConfig's reading of
 * STORE values against its defaults, and the third the order of day, date and month in
 * Utils.getFullWatchDate. Each test writes straight into shared preferences or the default locale,
 * then reads back through the class under test.
 */
package fr.beldelin.wear.watch.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void aWidgetIsFormattedByItsCategory() {
    // Category 0 gets a two-argument pattern. Category 5 has none registered, and the assertion
    // shows that format then gives back the lone argument as text, so 7 becomes "7".
    WidgetFormatter formatter = new WidgetFormatter();
    formatter.addFormatter(0, "%s°%s");
    assertEquals("21°C", formatter.format(0, "21", "C"));
    assertEquals("7", formatter.format(5, 7));

    // A category-0 widget at the centre; before any weather is stored, its text is the empty
    // string.
    InteractiveAreaWidget weather = new InteractiveAreaWidget(context, null, "WIDGET_CENTER", 0, null);
    assertEquals("", weather.getAsText(formatter));
    // The same widget object picks up the committed temperature and unit on its next call, giving
    // "12°F" through the category-0 pattern.
    context.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).edit()
        .putString(InteractiveAreaWidget.WEATHER_TEMPERATURE, "12").putString(InteractiveAreaWidget.WEATHER_TEMPERATURE_UNIT, "F").commit();
    assertEquals("12°F", weather.getAsText(formatter));
    context.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).edit().putInt("BATT_MOBILE", 23).commit();
    // Category 1 on the left reads BATT_MOBILE as an int; no pattern was added for category 1, so
    // 23 comes out bare as "23".
    assertEquals("23", new InteractiveAreaWidget(context, null, "WIDGET_LEFT", 1, null).getAsText(formatter));
  }

  @Test
  public void theConfigReadsStoredValuesAndTheScreensDefaults() {
    // The same config object returns the defaults before the commit below and the stored values
    // after it, so each getter reads the preferences when called.
    BridgeConfig config = new BridgeConfig(context);
    // Defaults with nothing stored: needles on, twelve-hour mode off, and the face name
    // "GUARDIAN".
    assertTrue(config.getNeedles());
    assertFalse(config.getTwelveMode());
    assertEquals("GUARDIAN", config.getWfName());
    // Flags are ints: NEEDLES 0 turns needles off and TWELVE_MODE 1 turns twelve-hour mode on.
    // AMBIENT_FULL is returned as its number, and DRIVER_NAME replaces the face name.
    context.getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE).edit()
        .putInt("NEEDLES", 0).putInt("TWELVE_MODE", 1).putInt("LEADING_ZERO", 2).putInt("AMBIENT_FULL", 2)
        .putString("DRIVER_NAME", "B-SIDZ").commit();
    assertFalse(config.getNeedles());
    assertTrue(config.getTwelveMode());
    // Only 1 is true.
    assertFalse(config.getLeadingZero());
    assertEquals(2, config.getAmbientFull());
    assertEquals("B-SIDZ", config.getWfName());
  }

  @Test
  public void theDateTakesTheOrderItIsAskedFor() {
    // Sets the default locale to US, matching the Locale.US formats the expected strings are built
    // with.
    Locale.setDefault(Locale.US);
    Date today = new Date();
    String day = new SimpleDateFormat("EEEE", Locale.US).format(today);
    String date = new SimpleDateFormat("d", Locale.US).format(today);
    String month = new SimpleDateFormat("MMM", Locale.US).format(today);
    // From these four cases, the first flag picks the full day name over its first three letters.
    // With the second flag true the parts are split by single spaces; false gives "day, month
    // date". The third flag puts the month before the date when the second is true, e.g. "Monday 3
    // Mar" against "Monday Mar 3".
    assertEquals(day + " " + date + " " + month, Utils.getFullWatchDate(true, true, false));
    assertEquals(day + " " + month + " " + date, Utils.getFullWatchDate(true, true, true));
    assertEquals(day + ", " + month + " " + date, Utils.getFullWatchDate(true, false, false));
    assertEquals(day.substring(0, 3) + " " + month + " " + date, Utils.getFullWatchDate(false, false, true));
  }
}
