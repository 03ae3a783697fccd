/*
 * Checks the Presets card of the config screen. Clicking a named preset writes its values into
 * STORE, moves the highlight of the affected pickers and changes the preview. The highlight is
 * read back through the pickers' views, and the preview through one pixel of a saved bitmap.
 * AbstractPresetFragment.parse is checked separately on a preset string.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.start;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.text;
import static fr.beldelin.wear.watch.frameworkmobile.activity.config.ConfigScreenTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import fr.beldelin.wear.watch.guardian.Screens;
import fr.beldelin.wear.watch.guardian.WatchFaceCompanionConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetsTest {

  private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE);

  /** The index of the highlighted item of a colour or thumbnail picker. */
  private static int selected(View row) {
    // A highlighted item is an ImageView with a ColorDrawable background of non-zero colour. The
    // result is its index among its siblings, or -1 when no item is highlighted.
    for (View view : views(row)) {
      if (view instanceof ImageView && view.getBackground() instanceof ColorDrawable
          && ((ColorDrawable) view.getBackground()).getColor() != 0) {
        return ((ViewGroup) view.getParent()).indexOfChild(view);
      }
    }
    return -1;
  }

  /**
   * Pixel (3, 3) of the saved preview, near its corner; 0 when no AbstractWatchFaceView is found.
   */
  private static int previewCorner(WatchFaceCompanionConfigActivity activity) throws Exception {
    for (View view : views(activity.getWindow().getDecorView())) {
      if (view instanceof AbstractWatchFaceView) return Screens.save(view, "preset-preview").getPixel(3, 3);
    }
    return 0;
  }

  @Test
  public void choosingAPresetAppliesItEverywhere() throws Exception {
    WatchFaceCompanionConfigActivity activity = start(new Intent());
    View screen = activity.getWindow().getDecorView();
    for (String name : new String[] {"Default", "Cloth", "Bee", "Carbon", "Canvas", "Military"}) {
      assertNotNull(name, text(screen, name));
    }
    // Taken before any preset is applied, for comparison first with Bee and then with Default.
    int defaultCorner = previewCorner(activity);

    text(screen, "Bee").performClick();
    // The Bee values are stored exactly as written in the preset, the driver name included.
    assertEquals(-19712, store.getInt("ELEMENTS_COLOR", 0));
    assertEquals(-1754827, store.getInt("BG_BLEND_COLOR", 0));
    assertEquals(7, store.getInt("BACKGROUND_IDX", 0));
    assertEquals("B-SIDZ", store.getString("DRIVER_NAME", ""));
    // Storing BACKGROUND_IDX 7 also moves the thumbnail highlight to index 7, and the colour
    // highlight moves to item 1.
    assertEquals(7, selected(activity.getViewFromConfigKey("BACKGROUND_IDX")));
    assertEquals(1, selected(activity.getViewFromConfigKey("ELEMENTS_COLOR")));
    assertNotEquals(defaultCorner, previewCorner(activity));

    text(screen, "Default").performClick();
    // The default -1 makes a missing key fail here instead of passing as 0.
    assertEquals(0, store.getInt("BACKGROUND_IDX", -1));
    assertEquals(0, selected(activity.getViewFromConfigKey("BACKGROUND_IDX")));
    // After Default, the corner pixel is back at the value it had before Bee.
    assertEquals(defaultCorner, previewCorner(activity));
  }

  @Test
  public void aPresetIsReadAsIntsAndTheNameAsAString() {
    // Key=value pairs each end with ';', and three pairs give three entries. Numbers come back as
    // Integer, so they compare equal to the boxed ints, while DRIVER_NAME stays a String.
    Map<String, Object> values = AbstractPresetFragment.parse("TIMEZONE=0;ELEMENTS_COLOR=-19712;DRIVER_NAME=B-SIDZ;");
    assertEquals(3, values.size());
    assertEquals(-19712, values.get("ELEMENTS_COLOR"));
    assertEquals(0, values.get("TIMEZONE"));
    assertEquals("B-SIDZ", values.get("DRIVER_NAME"));
  }
}
