/*
 * Walks the first-launch welcome. Launching the config activity before the welcome is done
 * finishes it and starts WelcomeActivity, whose IntroViewPager shows titled slides. The slides ask
 * for location and notification permissions and show a consent form, and the last one starts the
 * config screen. Tests move with the next button or a swipe, answer requests through Robolectric's
 * permission shadows and dialogs, and check the slide count, the current item and the titles. The
 * full walk runs a local WeatherServer on port 8089, so a location grant ends with a temperature
 * in DATA.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.guardian.R;
import fr.beldelin.wear.watch.guardian.WatchFaceCompanionConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the app as the launcher does, and follows it to the welcome. */
  private WelcomeActivity startApp() {
    // The config activity finishes at once and starts WelcomeActivity; that intent is then used to
    // build the welcome.
    Activity launcher = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get();
    assertTrue(launcher.isFinishing());
    Intent welcome = shadowOf(app).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
    return Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
  }

  private static IntroViewPager pager(WelcomeActivity activity) {
    return activity.findViewById(R.id.view_pager);
  }

  /** The title of the slide at the position, as the pager's adapter makes it. */
  private static String titleAt(IntroViewPager pager, int position) {
    // instantiateItem puts the slide's view into this spare FrameLayout, so a title can be read
    // without moving the pager.
    FrameLayout page = new FrameLayout(pager.getContext());
    pager.getAdapter().instantiateItem(page, position);
    return ((TextView) page.findViewById(R.id.title)).getText().toString();
  }

  private static void next(WelcomeActivity activity) {
    activity.findViewById(R.id.btn_next).performClick();
    // A click's page change or permission request may be posted, so the looper idles after each
    // tap.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Answers the last permission request of the activity. */
  private void answer(WelcomeActivity activity, int result, String... permissions) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Grants in the shadow before the callback so the permission state agrees with a granted
    // result; a denial leaves the permissions ungranted.
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permissions);
    int[] results = new int[permissions.length];
    // Every listed permission gets the same result.
    java.util.Arrays.fill(results, result);
    activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theFirstStartWalksTheWelcomeToTheConfigScreen() throws Exception {
    WeatherServer server = new WeatherServer(8089);
    try {
      // A last known GPS fix at latitude 10 and a battery level of 57, used later by the weather
      // request and for BATT_MOBILE.
      Location here = new Location(LocationManager.GPS_PROVIDER);
      here.setLatitude(10);
      here.setLongitude(20);
      here.setTime(System.currentTimeMillis());
      shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
      shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);

      WelcomeActivity activity = startApp();
      IntroViewPager pager = pager(activity);
      // LOGO, WEAR2, WEAR1, WEATHER, NOTIF, the consent slide put in while on WEATHER, PREMIUM, DONE.
      int[] slides = {0, 1, 2, 3, 4, 5, 6, 7};
      // Seven slides at first; reaching the weather slide adds the consent slide, making eight.
      assertEquals(7, pager.getAdapter().getCount());
      String[] titles = app.getResources().getStringArray(R.array.welcome_title_pager);
      // Covers positions 0 to 6; position 7, the last slide, is checked after the loop.
      for (int position = 0; position < slides.length - 1; position++) {
        assertEquals(position, pager.getCurrentItem());
        // Titles from position 4 on are checked here. Positions 1 to 3 are checked once the
        // consent slide exists, which shows that its insertion leaves them in place.
        if (position > 3) assertEquals(titles[slides[position]], titleAt(pager, position));
        if (slides[position] == 3) {
          assertEquals(8, pager.getAdapter().getCount());
          for (int before = 1; before <= 3; before++) assertEquals(titles[slides[before]], titleAt(pager, before));
          // On the weather slide, next asks for location and the pager stays put until the request
          // is answered.
          next(activity);
          assertEquals(ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
          assertEquals(position, pager.getCurrentItem());
          // Granting both location permissions starts a weather update; the loop below waits up to
          // 5 seconds for the temperature to reach DATA.
          answer(activity, PackageManager.PERMISSION_GRANTED, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
          // The weather update runs: 30 - 10 / 2 = 25 C.
          SharedPreferences data = app.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE);
          for (long end = System.currentTimeMillis() + 5000; !data.contains(InteractiveAreaWidget.WEATHER_TEMPERATURE) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
          }
          assertEquals("25", data.getString(InteractiveAreaWidget.WEATHER_TEMPERATURE, ""));
        } else if (slides[position] == 4) {
          // The notification slide: next asks for POST_NOTIFICATIONS, and after the grant the
          // shared next below moves on.
          next(activity);
          assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
          answer(activity, PackageManager.PERMISSION_GRANTED, POST_NOTIFICATIONS);
        } else if (slides[position] == 5) {
          // The consent slide: the first next shows the form as an alert dialog.
          next(activity);
          // Closed without an answer, the form is not shown again: the next tap moves on.
          ShadowAlertDialog.getLatestAlertDialog().dismiss();
          shadowOf(Looper.getMainLooper()).idle();
        }
        // Each pass ends with the tap that moves one slide forward.
        next(activity);
      }
      assertEquals(7, pager.getCurrentItem());
      // The last slide's button shows the start text.
      assertEquals(activity.getString(R.string.start), ((Button) activity.findViewById(R.id.btn_next)).getText().toString());

      next(activity);
      // The final tap writes the phone battery level from the BatteryManager shadow, 57, into
      // BATT_MOBILE. It also starts the config screen and finishes the welcome.
      assertEquals(57, app.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).getInt("BATT_MOBILE", 0));
      assertEquals(WatchFaceCompanionConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
      assertTrue(activity.isFinishing());
      // The next start goes straight to the config screen.
      assertFalse(Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup().get().isFinishing());
    } finally {
      // Stopped in finally so port 8089 is free for the next test that opens a server.
      server.stop();
    }
  }

  private WelcomeActivity toWeatherSlide() {
    WelcomeActivity activity = startApp();
    // Three taps pass the first three slides, none of which asks for a permission, and reach the
    // weather slide at position 3.
    for (int i = 0; i < 3; i++) next(activity);
    // Lets the pager's scroll settle.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertEquals(3, pager(activity).getCurrentItem());
    return activity;
  }

  @Test
  public void aDeniedPermissionWithRationaleExplainsItAndKeepsTheSlide() {
    // With rationale on, the denial shows an alert with the permissionLocation message.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
    WelcomeActivity activity = toWeatherSlide();
    next(activity);
    answer(activity, PackageManager.PERMISSION_DENIED, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    assertEquals(activity.getString(R.string.permissionLocation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // After the explanation, the next tap leaves the pager on slide 3.
    next(activity);
    assertEquals(3, pager(activity).getCurrentItem());
  }

  @Test
  public void aDeniedPermissionWithoutRationaleLetsTheUserGoOnWithoutWeather() {
    WelcomeActivity activity = toWeatherSlide();
    next(activity);
    answer(activity, PackageManager.PERMISSION_DENIED, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    // Without rationale no dialog appears, and the next tap goes on to slide 4 without the
    // weather.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    next(activity);
    assertEquals(4, pager(activity).getCurrentItem());

    // Notifications: denied with rationale, the helper explains.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
    // Rationale is set before the request, so denying notifications shows the permissionNotif
    // message.
    next(activity);
    answer(activity, PackageManager.PERMISSION_DENIED, POST_NOTIFICATIONS);
    assertEquals(activity.getString(R.string.permissionNotif), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void aForwardSwipeOnAClosedSlideAsksForItsPermission() {
    WelcomeActivity activity = toWeatherSlide();
    IntroViewPager pager = pager(activity);
    long now = android.os.SystemClock.uptimeMillis();
    // A drag from x 300 to x 100 on one row is a forward swipe. The pager turns it into the
    // location request instead of changing page.
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(3, pager.getCurrentItem());
  }

  @Test
  public void noConsentSlideOnceTheConsentWasAnswered() {
    // Sets the "answered" flag in the consent_standin preferences before the welcome starts, so it
    // adds no consent slide.
    app.getSharedPreferences("consent_standin", Context.MODE_PRIVATE).edit().putBoolean("answered", true).commit();
    WelcomeActivity activity = toWeatherSlide();
    // The count stays at 7 even on the weather slide. Position 5 shows the title at index 6, the
    // premium slide.
    assertEquals(7, pager(activity).getAdapter().getCount());
    assertEquals(app.getResources().getStringArray(R.array.welcome_title_pager)[6], titleAt(pager(activity), 5));
  }
}
