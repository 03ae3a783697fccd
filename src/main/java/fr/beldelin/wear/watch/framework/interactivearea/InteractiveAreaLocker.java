/*
 * Draws the lock bitmap, which is decoded once in the constructor, scaled into a square centred on
 * the area's point.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import fr.beldelin.wear.watch.framework.R;

/**
 * The locker's area: a lock icon at its place.
 */
public class InteractiveAreaLocker extends InteractiveArea {

  private final Bitmap mLock;

  public InteractiveAreaLocker(Context context, String key) {
    super(context, key);
    mLock = BitmapFactory.decodeResource(context.getResources(), R.drawable.lock);
  }

  public void display(Canvas canvas, Paint paint) {
    // This is half of iconSide, so the square is iconSide pixels wide. With size 30, scale 0.5 and
    // icon factor 0.4, iconSide is 2*30*0.5*0.4 = 12 and the box runs from mX-6 to mX+6.
    float half = iconSide() / 2f;
    canvas.drawBitmap(mLock, null, new RectF(mX - half, mY - half, mX + half, mY + half), paint);
  }
}
