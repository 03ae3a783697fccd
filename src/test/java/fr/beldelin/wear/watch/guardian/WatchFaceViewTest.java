/*
 * Robolectric tests that draw the watch face and check pixel colours against config written to the
 * shared preferences store that BridgeConfig reads. Each test writes values with store first, then
 * builds a new view or painter, so the drawing picks them up. Two pixels are sampled: a corner for
 * the background and TICK_X, TICK_Y for the elements colour. A separate test checks which config
 * keys the base painter accepts.
 */
package fr.beldelin.wear.watch.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceViewTest {

  /** On the big tick at three o'clock, out of the hands' reach. */
  private static final int TICK_X = 383, TICK_Y = 200;

  private final Context context = RuntimeEnvironment.getApplication();

  /** Lays the view out at 400x400, draws it, and saves the picture under target/screens. */
  public static Bitmap draw(View view, String name) throws Exception {
    // EXACTLY specs fix the size at 400x400 whatever the view asks for, so the sampled pixels, up
    // to (395, 395), are always inside the bitmap.
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 400);
    return Screens.save(view, name);
  }

  private void store(String key, int value) {
    // commit writes before returning, so a view or painter built right after sees the value.
    context.getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
  }

  private Bitmap drawPainter(boolean ambient) {
    // A new painter and a fresh BridgeConfig on each call, so each picture reflects what store
    // wrote before it.
    WatchFacePainter painter = new WatchFacePainter(context, null, null, new BridgeConfig(context), false);
    painter.applyConfig(null, new BridgeConfig(context).getAll());
    painter.setRound(true);
    // Gives the painter the same 400x400 size as the bitmap it draws into, so the sampled pixels
    // match the view test.
    painter.onSurfaceChanged(400, 400);
    painter.setAmbientMode(ambient);
    Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    painter.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void drawsTheDialWithTheStoredConfig() throws Exception {
    Bitmap dial = draw(new WatchFaceView(context, Boolean.FALSE), "dial");
    // A corner pixel stands for the background; matching the opposite corner shows it fills the
    // whole dial.
    int background = dial.getPixel(5, 5);
    assertNotEquals(Color.TRANSPARENT, background);
    assertEquals(background, dial.getPixel(395, 395));
    assertEquals(context.getColor(R.color.red600_color_widgets_center), dial.getPixel(TICK_X, TICK_Y));

    // Switches the background on and sets its colour and the elements colour, then a new view is
    // drawn to read them.
    store("BACKGROUND_SW", 1);
    store("BACKGROUND_COL", Color.BLUE);
    store("ELEMENTS_COLOR", Color.GREEN);
    Bitmap changed = draw(new WatchFaceView(context, Boolean.FALSE), "dial-changed");
    assertEquals(Color.BLUE, changed.getPixel(5, 5));
    assertEquals(Color.GREEN, changed.getPixel(TICK_X, TICK_Y));
  }

  @Test
  public void ambientModeDrawsOnBlackInTheAmbientColour() {
    store("AMBIENT_LUMINOSITY", Color.YELLOW);
    Bitmap interactive = drawPainter(false);
    assertNotEquals(Color.BLACK, interactive.getPixel(5, 5));
    Bitmap ambient = drawPainter(true);
    assertEquals(Color.BLACK, ambient.getPixel(5, 5));
    assertEquals(Color.YELLOW, ambient.getPixel(TICK_X, TICK_Y));

    // Full ambient keeps the interactive background and colours.
    store("AMBIENT_FULL", 2);
    Bitmap full = drawPainter(true);
    assertEquals(interactive.getPixel(5, 5), full.getPixel(5, 5));
    assertEquals(interactive.getPixel(TICK_X, TICK_Y), full.getPixel(TICK_X, TICK_Y));
  }

  @Test
  public void theBasePainterTakesOnlyTheKeysItKnows() {
    WatchFacePainter painter = new WatchFacePainter(context, null, null, new BridgeConfig(context), false);
    // The first two keys are accepted and return true; VIBRATE is not taken by this painter and
    // returns false.
    assertTrue(painter.updateUiForKey(null, "AMBIENT_LUMINOSITY", Color.RED));
    assertTrue(painter.updateUiForKey(null, "BACKGROUND_IDX", 3));
    assertFalse(painter.updateUiForKey(null, "VIBRATE", 1));
  }
}
