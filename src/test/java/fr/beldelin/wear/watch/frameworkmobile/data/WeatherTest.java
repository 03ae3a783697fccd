/*
 * Checks the weather update against a local WeatherServer on port 8089, started before each test
 * and stopped after it. The config screen's manual-position row opens MapsActivity, which checks
 * and saves a latitude and longitude into AbstractMobileApplication's SETTINGS preferences.
 * WeatherSequence.updateNow then writes the temperature and unit into DATA. Results are read from
 * DATA, from the preview bitmap, and from the server's request count.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.start;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.text;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;
import fr.beldelin.wear.watch.guardian.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.BillingStandIn;
import standin.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences data = context.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE);
  /**
   * SETTINGS holds the manual-position choice and the saved coordinates under WeatherSequence's
   * keys.
   */
  private final SharedPreferences settings = context.getSharedPreferences(AbstractMobileApplication.SETTINGS, Context.MODE_PRIVATE);
  private WeatherServer server;

  @Before
  public void startServer() throws Exception {
    server = new WeatherServer(8089);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static <T extends View> T in(View row, Class<T> type) {
    // The first view of the type under the row in pre-order, or null.
    for (View view : views(row)) if (type.isInstance(view)) return type.cast(view);
    return null;
  }

  /** The maps screen as the config screen opens it, with a latitude and a longitude typed in and saved. */
  private MapsActivity savePosition(Intent intent, String latitude, String longitude) {
    MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
    // The first EditText in view order is the latitude, the second the longitude.
    EditText[] fields = views(maps.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
    fields[0].setText(latitude);
    fields[1].setText(longitude);
    // On a valid position Save finishes the activity; on a refused one the activity stays open
    // with a toast.
    text(maps.getWindow().getDecorView(), "Save").performClick();
    return maps;
  }

  private Bitmap preview(Activity activity) throws Exception {
    for (View view : views(activity.getWindow().getDecorView())) {
      // Saves the first AbstractWatchFaceView found; null if the screen has none.
      if (view instanceof AbstractWatchFaceView) return Screens.save(view, "weather-preview");
    }
    return null;
  }

  @Test
  public void updateNowShowsTheWeatherAtTheManualPositionInTheChosenUnit() throws Exception {
    context.getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE).edit().putInt("NEEDLES", 0).commit();
    // The manual position is a premium picker.
    BillingStandIn.setPurchasedForTest(context, IABHelper.PRODUCT_PREMIUM);
    Activity config = start(new Intent());
    View screen = config.getWindow().getDecorView();
    View manual = text(screen, "Manual position (Premium)");
    manual.performClick();
    // The click on the manual-position row stores POSITION_MANUAL as 1.
    assertEquals(1, settings.getInt(WeatherSequence.POSITION_MANUAL, 0));
    text((View) manual.getParent(), "Change").performClick();
    // Change starts MapsActivity; that intent is used to build it, as the config screen would.
    Intent mapsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertTrue(savePosition(mapsIntent, "48.85", "2.35").isFinishing());

    // Position 1 of the unit spinner gives the "F" asserted below. The idle lets the selection
    // listener run before the first preview is saved.
    in((View) text(screen, "Temperature unit").getParent(), Spinner.class).setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap before = preview(config);
    // The update is asynchronous; the loop waits up to 5 seconds for DATA to hold a temperature.
    text(screen, "Update the weather now").performClick();
    for (long end = System.currentTimeMillis() + 5000; !data.contains(InteractiveAreaWidget.WEATHER_TEMPERATURE) && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    // 30 - 48.85 / 2 = 5.6 C, 42 F.
    assertEquals("42", data.getString(InteractiveAreaWidget.WEATHER_TEMPERATURE, ""));
    assertEquals("F", data.getString(InteractiveAreaWidget.WEATHER_TEMPERATURE_UNIT, ""));
    Bitmap after = preview(config);
    // The weather widget's text, below its icon.
    assertFalse(Screens.sameRegion(before, after, 60, 126, 120, 145));
  }

  @Test
  public void aPositionThatIsNotANumberOrOutOfRangeIsRefused() {
    // Three refused inputs: a latitude that is not a number, a latitude above 90, and a longitude
    // below -180. Each leaves the activity open, stores no latitude and shows a toast starting
    // "The latitude must be".
    for (String[] position : new String[][] {{"north", "2"}, {"91", "2"}, {"48", "-181"}}) {
      MapsActivity maps = savePosition(new Intent(), position[0], position[1]);
      assertFalse(maps.isFinishing());
      assertFalse(settings.contains(WeatherSequence.LATITUDE));
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The latitude must be"));
    }
  }

  @Test
  public void withNoPositionNothingIsAsked() throws Exception {
    // With nothing in SETTINGS, the future returned by updateNow completes without a request to
    // the server, and DATA gets no temperature.
    WeatherSequence.updateNow().get();
    assertEquals(0, server.getRequestCount());
    assertFalse(data.contains(InteractiveAreaWidget.WEATHER_TEMPERATURE));
  }

  @Test
  public void aFailedRequestLeavesTheLastWeather() throws Exception {
    // With the server stopped the request fails, and the stored "10" must remain in DATA.
    server.stop();
    data.edit().putString(InteractiveAreaWidget.WEATHER_TEMPERATURE, "10").commit();
    settings.edit().putInt(WeatherSequence.POSITION_MANUAL, 1).putString(WeatherSequence.LATITUDE, "10")
        .putString(WeatherSequence.LONGITUDE, "10").commit();
    WeatherSequence.updateNow().get();
    assertEquals("10", data.getString(InteractiveAreaWidget.WEATHER_TEMPERATURE, ""));
  }
}
