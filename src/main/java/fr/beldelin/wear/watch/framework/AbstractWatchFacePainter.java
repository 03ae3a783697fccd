package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What a watch face's painter shares: its surface, its mode, the config keys it takes and the
 * time of the frame being drawn.
 */
public abstract class AbstractWatchFacePainter {

  protected final Context mContext;
  protected final BridgeConfig mConfig;
  protected final boolean mIsWidget;
  protected final WidgetFormatter mWidgetFormatter = new WidgetFormatter();
  /**
   * The ambient colour until an AMBIENT_LUMINOSITY key arrives.
   */
  protected int mAmbientColor = Color.WHITE;
  protected float mScale;
  protected int mWidth;
  protected int mHeight;
  protected boolean mIsRound;
  protected boolean mLowBitAmbient;
  protected final WatchTime mTime = new WatchTime();
  /** True once the config has been applied. */
  protected final AtomicBoolean mDataReady = new AtomicBoolean(false);
  private boolean mAmbient;

  public AbstractWatchFacePainter(Context context, BridgeConfig config, boolean isWidget) {
    mContext = context;
    mConfig = config;
    mIsWidget = isWidget;
  }

  protected abstract float getScale();

  public abstract void changeSurface();

  protected abstract void drawNow(Canvas canvas);

  public abstract void needGenerateBackgroundAmbient();

  public abstract void needGenerateBackgroundInteractive();

  /**
   * Hook run on every mode change, and when the ambient colour changes while ambient. It does
   * nothing here.
   */
  public void updateForAmbientMode(boolean inAmbientMode) {
  }

  /**
   * Enters or leaves ambient mode.
   */
  public void setAmbientMode(boolean inAmbientMode) {
    // Stored before the hook runs, so isInAmbientMode already gives the new mode inside it.
    mAmbient = inAmbientMode;
    updateForAmbientMode(inAmbientMode);
  }

  public boolean isInAmbientMode() {
    return mAmbient;
  }

  public void setRound(boolean isRound) {
    mIsRound = isRound;
  }

  /**
   * Takes one config key; true when the key changed what is drawn.
   */
  public boolean updateUiForKey(IInteractiveAreaUser user, String key, int value) {
    // The value is taken as a colour. An override that skips this call loses the key.
    if (key.equals("AMBIENT_LUMINOSITY")) {
      mAmbientColor = value;
      // Applied at once while ambient. Otherwise the colour waits for the next switch to ambient.
      if (mAmbient) updateForAmbientMode(true);
      return true;
    }
    return false;
  }

  /**
   * Hands every int key of the config to updateUiForKey, and drops the cached backgrounds: they
   * also read keys that no painter takes (the brand, the decoration, what is hidden).
   */
  public void applyConfig(IInteractiveAreaUser user, Map<String, ?> config) {
    for (Map.Entry<String, ?> entry : config.entrySet()) {
      // Only int values reach the painter. The string DRIVER_NAME and any other type are passed
      // over.
      if (entry.getValue() instanceof Integer) {
        updateUiForKey(user, entry.getKey(), (Integer) entry.getValue());
      }
    }
    // Regenerated after all keys are taken, so the backgrounds see the whole config.
    needGenerateBackgroundAmbient();
    needGenerateBackgroundInteractive();
    // Set last and never reset. From here on, the config has been applied at least once.
    mDataReady.set(true);
  }

  public void onSurfaceChanged(int width, int height) {
    // The sizes are set first because getScale and changeSurface run after them.
    mWidth = width;
    mHeight = height;
    mScale = getScale();
    changeSurface();
    // Re-applies the stored roundness once the new surface is in place.
    setRound(mIsRound);
    needGenerateBackgroundAmbient();
    needGenerateBackgroundInteractive();
  }

  public void draw(Canvas canvas) {
    // Sampled once per frame, so every hand drawn in this frame reads the same instant.
    mTime.setToNow();
    drawNow(canvas);
  }

  /**
   * The time of the frame being drawn.
   */
  public static class WatchTime {

    private final Calendar mCalendar = Calendar.getInstance();

    void setToNow() {
      mCalendar.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * Gives 0 to 23, whatever the twelve-hour setting.
     */
    public int getHours() { return mCalendar.get(Calendar.HOUR_OF_DAY); }

    public int getMinutes() { return mCalendar.get(Calendar.MINUTE); }

    public int getSeconds() { return mCalendar.get(Calendar.SECOND); }

    public int getMilliSeconds() { return mCalendar.get(Calendar.MILLISECOND); }
  }
}
