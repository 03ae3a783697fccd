/*
 * Drives the companion config activity under Robolectric with native graphics, and provides
 * helpers that the preset, rows and weather tests import. start marks the welcome as done, builds
 * the activity and drains the main looper. views, text and first then walk the window's view tree
 * depth first to reach rows, pickers and the WatchFaceView preview. Each test acts on a picker and
 * checks the value written to STORE, what the preview draws in bitmaps saved through Screens, and
 * the visibility, enabling or separators of other rows.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.guardian.R;
import fr.beldelin.wear.watch.guardian.Screens;
import fr.beldelin.wear.watch.guardian.WatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.guardian.WatchFaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigScreenTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The STORE preferences the config screen writes picker values into; read back after each
   * action.
   */
  private final SharedPreferences store = context.getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE);

  /** Starts the config screen for a user who has been through the welcome. */
  public static WatchFaceCompanionConfigActivity start(Intent intent) {
    // Without this, the activity finishes at once and opens the welcome instead, as
    // WelcomeTest.startApp shows, so it must come before the build.
    new WelcomeSession(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
    WatchFaceCompanionConfigActivity activity = Robolectric.buildActivity(WatchFaceCompanionConfigActivity.class, intent).setup().get();
    // Runs work the activity posted during setup before the caller looks at the screen.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The views under the root, depth first. */
  public static List<View> views(View root) {
    // Pre-order: the root first, then each child's whole subtree in child order, so searches over
    // this list return the first match in layout order.
    List<View> all = new ArrayList<>();
    all.add(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
    }
    return all;
  }

  /**
   * Matches the whole text exactly and returns the first such TextView, or null when none matches;
   * tests use the null to assert that a row is absent.
   */
  public static TextView text(View root, String text) {
    for (View view : views(root)) {
      if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
    }
    return null;
  }

  /**
   * The first view of the type in pre-order, the row itself included, or null when there is none.
   */
  private static <T extends View> T first(View row, Class<T> type) {
    for (View view : views(row)) {
      if (type.isInstance(view)) return type.cast(view);
    }
    return null;
  }

  private static WatchFaceView preview(WatchFaceCompanionConfigActivity activity) {
    return first(activity.getWindow().getDecorView(), WatchFaceView.class);
  }

  @Test
  public void theScreenShowsThePreviewAboveTheCardsAndFollowsEachChange() throws Exception {
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    View screen = activity.getWindow().getDecorView();
    // Card titles in the order they must appear from top to bottom. Each title's y in the window
    // must be strictly greater than the previous one, starting from -1.
    String[] titles = {"Visual", "Background", "Widgets", "Shortcuts", "Refresh", "Units", "Weather", "General", "Presets"};
    int top = -1;
    for (String title : titles) {
      int[] at = new int[2];
      text(screen, title).getLocationInWindow(at);
      assertTrue(title, at[1] > top);
      top = at[1];
    }
    int[] previewAt = new int[2];
    preview(activity).getLocationInWindow(previewAt);
    // Compared with the y of the last title, "Presets".
    assertTrue(previewAt[1] < top);
    // Without a peer id the screen is for the phone: no Ambient card, and SECOND_DOTS is never
    // written.
    assertNull(text(screen, "Ambient"));
    assertFalse(store.contains("SECOND_DOTS"));
    // A missing key takes its picker's default.
    assertEquals(context.getColor(R.color.red600_color_widgets_center), store.getInt("ELEMENTS_COLOR", 0));

    // The colour picker: stored, and drawn by the preview on the big tick at three o'clock.
    View elements = activity.getViewFromConfigKey("ELEMENTS_COLOR");
    // Pixel (172, 90) is compared between this bitmap and the one saved after the click.
    Bitmap before = Screens.save(preview(activity), "config-preview-before");
    // The colour items are ImageViews in one strip, the parent of the first one. Child 2 is the
    // third colour, which matches index 2 of color_main_array.
    ViewGroup strip = (ViewGroup) first(elements, ImageView.class).getParent();
    strip.getChildAt(2).performClick();
    int green = context.getResources().obtainTypedArray(R.array.color_main_array).getColor(2, 0);
    assertEquals(green, store.getInt("ELEMENTS_COLOR", 0));
    Bitmap after = Screens.save(preview(activity), "config-preview-after");
    // The pixel must both change and equal exactly the chosen colour.
    assertNotEquals(before.getPixel(172, 90), after.getPixel(172, 90));
    assertEquals(green, after.getPixel(172, 90));

    // A switch that only the background reads: stored, and drawn.
    activity.mMapSwitches.get("BRAND_NAME").performClick();
    // The click stores 0, so the brand switch starts on.
    assertEquals(0, store.getInt("BRAND_NAME", 1));
    // The region given by the four numbers must differ once the brand is hidden.
    assertFalse(Screens.sameRegion(after, Screens.save(preview(activity), "config-preview-no-brand"), 60, 145, 120, 155));

    // The time zones: "Off", then the array, so the value is 1-based.
    Spinner timezone = first(activity.getViewFromConfigKey("TIMEZONE"), Spinner.class);
    // Position 0 is "Off", so timezones[i] sits at position i + 1: timezones[2] is at position 3,
    // and choosing it stores 3.
    assertEquals("Off", timezone.getItemAtPosition(0));
    assertEquals(context.getResources().getStringArray(R.array.timezones)[2], timezone.getItemAtPosition(3));
    timezone.setSelection(3);
    // The spinner's selection callback is posted, so the looper must idle before the stored value
    // is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, store.getInt("TIMEZONE", 0));
  }

  @Test
  public void aWatchShowsItsOwnPickersAndTheBackgroundSwitchDrivesItsGroup() {
    // The peer id extra puts the screen in watch mode, shown by mForWatch.
    WatchFaceCompanionConfigActivity activity = start(new Intent().putExtra(AbstractWatchFaceCompanionConfigActivity.EXTRA_PEER_ID, "watch"));
    assertTrue(activity.mForWatch);
    assertNotNull(text(activity.getWindow().getDecorView(), "Ambient"));
    assertNotNull(activity.getViewFromConfigKey("SECOND_DOTS"));
    // Watch mode adds the Ambient card and the SECOND_DOTS picker, whose value 1 is in the store
    // right after start.
    assertEquals(1, store.getInt("SECOND_DOTS", 0));

    // While BACKGROUND_SW is off, the BACKGROUND_COL row is hidden. Turning it on shows that row
    // and hides BACKGROUND_IDX and BG_BLEND_COLOR; turning it off reverses both.
    assertEquals(View.GONE, activity.getViewFromConfigKey("BACKGROUND_COL").getVisibility());
    // The background switch is a premium picker; setChecked stands for the user with premium.
    activity.mMapSwitches.get("BACKGROUND_SW").setChecked(true);
    // The listener stores 1 without a looper idle.
    assertEquals(1, store.getInt("BACKGROUND_SW", 0));
    assertEquals(View.VISIBLE, activity.getViewFromConfigKey("BACKGROUND_COL").getVisibility());
    assertEquals(View.GONE, activity.getViewFromConfigKey("BACKGROUND_IDX").getVisibility());
    assertEquals(View.GONE, activity.getViewFromConfigKey("BG_BLEND_COLOR").getVisibility());
    activity.mMapSwitches.get("BACKGROUND_SW").setChecked(false);
    assertEquals(View.GONE, activity.getViewFromConfigKey("BACKGROUND_COL").getVisibility());
    assertEquals(View.VISIBLE, activity.getViewFromConfigKey("BACKGROUND_IDX").getVisibility());
    assertEquals(View.VISIBLE, activity.getViewFromConfigKey("BG_BLEND_COLOR").getVisibility());
  }

  @Test
  public void premiumPickersAreLockedWhileNotBought() {
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    // With nothing bought, premium pickers such as BACKGROUND_SW and the TIMEZONE spinner are
    // disabled, while NEEDLES and WEATHER_UNIT stay enabled.
    assertFalse(activity.mMapSwitches.get("BACKGROUND_SW").isEnabled());
    assertFalse(first(activity.getViewFromConfigKey("TIMEZONE"), Spinner.class).isEnabled());
    assertTrue(activity.mMapSwitches.get("NEEDLES").isEnabled());
    assertTrue(first(activity.getViewFromConfigKey("WEATHER_UNIT"), Spinner.class).isEnabled());
  }

  @Test
  public void rowsAreSeparatedUnlessTheFirstOrForcedTogether() {
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    // A row may hold a child tagged SEPARATOR; findViewWithTag searches the row and all its
    // descendants.
    String separator = AbstractWatchFaceCompanionConfigActivity.SEPARATOR;
    // ELEMENTS_COLOR, the first row, has no separator, and neither has BACKGROUND_IDX, which is
    // kept together with the row above it. NEEDLES, BACKGROUND_COL and BG_BLEND_COLOR each have
    // one.
    assertNull(activity.getViewFromConfigKey("ELEMENTS_COLOR").findViewWithTag(separator));
    assertNotNull(activity.getViewFromConfigKey("NEEDLES").findViewWithTag(separator));
    assertNotNull(activity.getViewFromConfigKey("BACKGROUND_COL").findViewWithTag(separator));
    assertNull(activity.getViewFromConfigKey("BACKGROUND_IDX").findViewWithTag(separator));
    assertNotNull(activity.getViewFromConfigKey("BG_BLEND_COLOR").findViewWithTag(separator));
  }

  @Test
  public void aFoldableCardOpensAndClosesByItsTitle() {
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    View weatherRefresh = activity.getViewFromConfigKey("WEATHER_REFRESH");
    // isShown is false when any ancestor is hidden, so a row inside a folded card reads false.
    assertFalse(weatherRefresh.isShown());
    TextView title = text(activity.getWindow().getDecorView(), "Refresh");
    title.performClick();
    assertTrue(weatherRefresh.isShown());
    title.performClick();
    assertFalse(weatherRefresh.isShown());
    // The visual card does not fold.
    text(activity.getWindow().getDecorView(), "Visual").performClick();
    // Clicking the Visual title leaves NEEDLES shown.
    assertTrue(activity.getViewFromConfigKey("NEEDLES").isShown());
  }
}
