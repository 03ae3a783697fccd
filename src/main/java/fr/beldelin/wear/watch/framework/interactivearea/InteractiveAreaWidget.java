/*
 * Draws one widget of the dial and reads what it shows from the "bridge" preferences. A battery
 * type reads its level through BridgeBattery, and the weather type reads the temperature and its
 * unit. getAsText passes those values to the WidgetFormatter, using the type as the category.
 * display prefers a full picture from the PathGiver; without one it draws the type's icon, the
 * text below it, and for battery types an arc showing the level. The icon is loaded on first use
 * and dropped whenever the type changes.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.WidgetFormatter;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

/**
 * A widget of the dial. Its type is its index in widget_arrays and also its category: 0 weather,
 * 1 phone battery, 18 watch battery.
 */
public class InteractiveAreaWidget extends InteractiveArea {

  public static final int TYPE_WEATHER = 0;
  public static final int TYPE_BATTERY_MOBILE = 1;
  public static final int TYPE_BATTERY_WATCH = 18;
  /** Keys of the weather in the widgets' data. */
  public static final String WEATHER_TEMPERATURE = "WEATHER_TEMPERATURE";
  public static final String WEATHER_TEMPERATURE_UNIT = "WEATHER_TEMPERATURE_UNIT";

  private final PathGiver mGiver;
  private int mType;
  private float mFullPictureSize;
  private float mRangeSize;
  private Bitmap mIcon;

  public InteractiveAreaWidget(Context context, IInteractiveAreaUser user, String key, int category, PathGiver giver) {
    super(context, key);
    mGiver = giver;
    mType = category;
  }

  public void setType(int type) {
    mType = type;
    // The cached icon belongs to the old type; clearing it makes display load the new type's icon
    // from widget_icons.
    mIcon = null;
  }

  /**
   * Adds the full picture's side and the range arc's radius to the base geometry. Both are in
   * reference units that display multiplies by the scale.
   */
  public void setAreaParameters(float x, float y, float scale, float size, float iconFactor, float fullPictureSize, float rangeSize) {
    setAreaParameters(x, y, scale, size, iconFactor);
    mFullPictureSize = fullPictureSize;
    mRangeSize = rangeSize;
  }

  /**
   * The data behind a battery widget, null for the other types.
   */
  public Object getBridgeData() {
    if (mType == TYPE_BATTERY_MOBILE || mType == TYPE_BATTERY_WATCH) {
      // A new BridgeBattery is made on each call; it reads the current level from the preferences
      // each time get() is called.
      return new BridgeBattery(mContext, mType == TYPE_BATTERY_MOBILE ? BridgeBattery.MOBILE : BridgeBattery.WATCH);
    }
    return null;
  }

  /**
   * The values that the widget shows, null while it has none.
   */
  private Object[] getValues() {
    Object data = getBridgeData();
    if (data != null) {
      return new Object[] {((BridgeBattery) data).get()};
    }
    if (mType == TYPE_WEATHER) {
      SharedPreferences prefs = mContext.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE);
      // Only the temperature key decides whether weather values exist. If the unit is missing, it
      // is passed to the formatter as an empty string.
      if (prefs.contains(WEATHER_TEMPERATURE)) {
        return new Object[] {prefs.getString(WEATHER_TEMPERATURE, ""), prefs.getString(WEATHER_TEMPERATURE_UNIT, "")};
      }
    }
    return null;
  }

  public String getAsText(WidgetFormatter formatter) {
    Object[] values = getValues();
    // When there are no values, the text is empty rather than a formatted placeholder.
    return values == null ? "" : formatter.format(mType, values);
  }

  /**
   * Draws the widget's picture (the host's full picture, else the type's icon) above its text,
   * and for a percent a range arc around it.
   */
  public void display(Canvas canvas, WidgetFormatter formatter, boolean interactive, Paint textPaint, Paint picPaint,
                      Paint rangeBgPaint, Paint rangePaint) {
    Bitmap picture = mGiver == null ? null : mGiver.getPicture(mKey);
    if (picture != null) {
      // The full picture is a square, fullPictureSize reference units wide, centred on the area's
      // point.
      float half = mFullPictureSize * mScale / 2f;
      canvas.drawBitmap(picture, null, new RectF(mX - half, mY - half, mX + half, mY + half), picPaint);
      return;
    }
    if (mIcon == null) {
      TypedArray icons = mContext.getResources().obtainTypedArray(R.array.widget_icons);
      // The type indexes widget_icons directly, so that array needs an entry at every type used,
      // and each entry must be a BitmapDrawable for the cast to succeed.
      mIcon = ((BitmapDrawable) icons.getDrawable(mType)).getBitmap();
      icons.recycle();
    }
    float side = iconSide();
    // The icon sits above the centre, with its bottom edge at mY; the text baseline is one text
    // size below mY.
    canvas.drawBitmap(mIcon, null, new RectF(mX - side / 2f, mY - side, mX + side / 2f, mY), picPaint);
    canvas.drawText(getAsText(formatter), mX, mY + textPaint.getTextSize(), textPaint);

    Object data = getBridgeData();
    if (data != null) {
      // The radius is in pixels: a rangeSize of 50 at scale 0.6 gives 30, so the oval is 60 pixels
      // across.
      float radius = mRangeSize * mScale;
      RectF oval = new RectF(mX - radius, mY - radius, mX + radius, mY + radius);
      if (interactive) {
        // The full background ring is drawn only when interactive; otherwise only the filled part
        // of the arc appears.
        canvas.drawArc(oval, 0f, 360f, false, rangeBgPaint);
      }
      // The arc starts at the top (-90 degrees) and sweeps clockwise by the level's share of a
      // turn: a level of 75 sweeps 75*360/100 = 270 degrees.
      canvas.drawArc(oval, -90f, ((BridgeBattery) data).get() * 360f / 100f, false, rangePaint);
    }
  }
}
