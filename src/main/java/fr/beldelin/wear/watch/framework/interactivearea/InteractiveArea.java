package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;

/**
 * A place of the dial: its centre, the scale of the surface, its size in the 600-unit reference
 * space, and the part of that size that its icon takes.
 */
public abstract class InteractiveArea {

  protected final Context mContext;
  protected final String mKey;
  protected float mX;
  protected float mY;
  protected float mScale;
  protected float mSize;
  protected float mIconFactor;

  protected InteractiveArea(Context context, String key) {
    mContext = context;
    mKey = key;
  }

  /**
   * x and y are in pixels. The size is multiplied by the scale only when drawn.
   */
  public void setAreaParameters(float x, float y, float scale, float size, float iconFactor) {
    mX = x;
    mY = y;
    mScale = scale;
    mSize = size;
    mIconFactor = iconFactor;
  }

  /**
   * The side of the area's icon in pixels.
   */
  protected float iconSide() {
    // The size is half a side. Size 50, scale 0.8 and icon factor 0.5 give 2 × 50 × 0.8 × 0.5 = 40
    // px.
    return 2f * mSize * mScale * mIconFactor;
  }
}
