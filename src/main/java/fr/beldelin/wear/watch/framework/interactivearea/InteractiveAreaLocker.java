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

  public InteractiveAreaLocker(Context context, String key) {
    super(context, key);
  }

  public void display(Canvas canvas, Paint paint) {
    Bitmap lock = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lock);
    float half = iconSide() / 2f;
    canvas.drawBitmap(lock, null, new RectF(mX - half, mY - half, mX + half, mY + half), paint);
  }
}
