package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;

import java.util.Collections;

/**
 * The watch face drawn on the phone, live: the painter draws round at the view's size, with the
 * stored config.
 */
public abstract class AbstractWatchFaceView extends View implements IInteractiveAreaUser {

  protected Context mContext;
  protected BridgeConfig mConfig;
  protected boolean mIsWidget;
  private final AbstractWatchFacePainter mPainter;

  public AbstractWatchFaceView(Context context, Boolean isWidget) {
    super(context);
    mContext = context;
    mIsWidget = isWidget;
    mConfig = new BridgeConfig(context);
    mPainter = createPainter();
    // Roundness and mode are set before the first config, so the ambient colour key finds the mode
    // already known.
    mPainter.setRound(true);
    mPainter.setAmbientMode(false);
    updateConfig();
  }

  protected abstract AbstractWatchFacePainter createPainter();

  /**
   * Passes every stored config key to the painter and redraws.
   */
  public void updateConfig() {
    mPainter.applyConfig(this, mConfig.getAll());
    invalidate();
  }

  /**
   * Passes one config key to the painter and redraws.
   */
  public void updateConfig(String key, int value) {
    // Takes one key through the same path as the whole config, so the cached backgrounds are also
    // dropped.
    mPainter.applyConfig(this, Collections.singletonMap(key, value));
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The painter's only source of sizes, so nothing is drawn until the view is laid out.
    mPainter.onSurfaceChanged(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Skipped while the view has no size, but the redraw below is still posted. A draw at 345 ms
    // into a second waits 655 ms.
    if (getWidth() > 0 && getHeight() > 0) {
      mPainter.draw(canvas);
    }
    // Live: drawn again at the next second.
    postInvalidateDelayed(1000 - System.currentTimeMillis() % 1000);
  }

  @Override
  public void computeWatchFaceStyle() {
    invalidate();
  }
}
