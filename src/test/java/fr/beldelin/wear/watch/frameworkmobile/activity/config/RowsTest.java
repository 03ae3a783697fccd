/*
 * Checks the config screen's service rows: the premium purchase through BillingStandIn, the
 * activity-recognition permission, battery optimisation, and the button that asks the watch to
 * show its touch areas. Each row is found as the parent of a label and read by its status text
 * before and after an action. The outcome is observed through Robolectric's toast, permission,
 * started-activity and power-manager shadows.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.start;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;
import fr.beldelin.wear.watch.guardian.WatchFaceCompanionConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class RowsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private static WatchFaceCompanionConfigActivity startForWatch() {
    // Used by the activity-data and touch-area tests, which need the screen opened for a watch.
    return start(new Intent().putExtra(AbstractWatchFaceCompanionConfigActivity.EXTRA_PEER_ID, "watch"));
  }

  /** The row that holds the text. */
  private static View row(WatchFaceCompanionConfigActivity activity, String text) {
    // The label's direct parent, so later text searches stay inside that row.
    return (View) text(activity.getWindow().getDecorView(), text).getParent();
  }

  @Test
  public void premiumIsRefusedByTheStoreAndThePickersStayLocked() {
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    View premium = row(activity, "Premium");
    assertNotNull(text(premium, "The settings marked Premium open once premium is bought."));
    // With nothing bought, purchasePremium returns purchase || isPremium, both false. The screen
    // then shows the refusal toast, and the premium pickers stay disabled.
    text(premium, "Buy premium").performClick();
    assertEquals("The store refused the purchase.", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.mMapSwitches.get("BACKGROUND_SW").isEnabled());
  }

  @Test
  public void boughtPremiumOpensThePremiumPickers() {
    // Marks premium bought before the activity starts, so isPremium already reads true during
    // setup.
    BillingStandIn.setPurchasedForTest(context, IABHelper.PRODUCT_PREMIUM);
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    assertNotNull(text(row(activity, "Premium"), "Premium is bought: every setting is open."));
    assertTrue(activity.mMapSwitches.get("BACKGROUND_SW").isEnabled());
    // Now enabled, a real click reaches the listener and stores 1.
    activity.mMapSwitches.get("BACKGROUND_SW").performClick();
    assertEquals(1, context.getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE).getInt("BACKGROUND_SW", 0));
  }

  @Test
  public void theFitRowAsksForActivityRecognitionAndShowsWhetherItIsGranted() {
    WatchFaceCompanionConfigActivity activity = startForWatch();
    View fit = row(activity, "Activity data");
    assertNotNull(text(fit, "Activity recognition is not allowed."));
    text(fit, "Allow").performClick();
    // The Allow button requests ACTIVITY_RECOGNITION as the first permission.
    assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The permission is granted in the shadow before the result is delivered with the request's
    // own code. A check made in the callback then agrees with the result.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.ACTIVITY_RECOGNITION}, new int[] {PackageManager.PERMISSION_GRANTED});
    // The same row view shows the new status, so the fit reference is still valid.
    assertNotNull(text(fit, "Activity recognition is allowed."));
  }

  @Test
  public void theBackgroundRowShowsTheRestrictionAndOpensItsSetting() {
    // This first run marks the welcome as done, so the activity built next with a controller opens
    // the config screen and can be paused and resumed.
    start(new Intent()).finish();
    ActivityController<WatchFaceCompanionConfigActivity> controller = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class).setup();
    WatchFaceCompanionConfigActivity activity = controller.get();
    View restriction = row(activity, "Battery optimisation");
    assertNotNull(text(restriction, "Battery optimisation may delay the watch's updates."));
    text(restriction, "Change").performClick();
    // Change starts the system screen for battery-optimisation exemptions.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
    // Once the power manager reports the app as ignoring optimisations, a pause and resume make
    // the row show the unrestricted text.
    controller.pause().resume();
    assertNotNull(text(restriction, "The app is not restricted in the background."));
  }

  @Test
  public void theInteractiveAreasButtonSaysWhenTheWatchIsNotReached() throws Exception {
    WatchFaceCompanionConfigActivity activity = startForWatch();
    text(activity.getWindow().getDecorView(), "Show the touch areas on the watch").performClick();
    // The failure arrives asynchronously, so the loop idles the main looper and sleeps 20 ms until
    // a toast appears or 5 seconds pass.
    for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals("The watch was not reached.", ShadowToast.getTextOfLatestToast());
  }
}
