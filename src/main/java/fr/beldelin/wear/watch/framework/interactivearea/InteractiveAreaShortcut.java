package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import fr.beldelin.wear.watch.framework.R;

/**
 * A shortcut of the dial; its type is its index in shortcut_arrays, whose name is its title.
 */
public class InteractiveAreaShortcut extends InteractiveArea {

  private final String[] mNames;
  private int mType;

  public InteractiveAreaShortcut(Context context, String key, String keyValue, int type) {
    super(context, key);
    mNames = context.getResources().getStringArray(R.array.shortcut_arrays);
    mType = type;
  }

  public void setType(int type) {
    // Takes effect at the next draw, since nothing is cached.
    mType = type;
  }

  public void displayAsTextOnPath(Canvas canvas, Path path, float h, float v, Paint paint) {
    // The type must be a valid index of shortcut_arrays, or this throws
    // ArrayIndexOutOfBoundsException at draw time.
    canvas.drawTextOnPath(mNames[mType].toUpperCase(), path, h, v, paint);
  }
}
