package fr.beldelin.wear.watch.guardian;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a view as it is laid out and saves the picture as target/screens/NAME.png.
 */
public class Screens {

  public static Bitmap save(View view, String name) throws IOException {
    // The view must already be laid out, since a zero width or height makes createBitmap throw
    // IllegalArgumentException.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    // The result is ignored because mkdirs also gives false when the folder already exists.
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return bitmap;
  }

  /** Whether the two pictures are alike in the rectangle (left, top, right, bottom). */
  public static boolean sameRegion(Bitmap one, Bitmap other, int left, int top, int right, int bottom) {
    // Right and bottom are excluded, and an empty rectangle counts as alike.
    for (int x = left; x < right; x++) {
      for (int y = top; y < bottom; y++) if (one.getPixel(x, y) != other.getPixel(x, y)) return false;
    }
    return true;
  }
}
