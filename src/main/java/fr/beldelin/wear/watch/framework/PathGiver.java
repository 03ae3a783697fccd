package fr.beldelin.wear.watch.framework;

import android.graphics.Bitmap;

/**
 * Hands the painter the full picture that a widget shows, when the host has one. The phone
 * passes none.
 */
public interface PathGiver {

  /**
   * Null when the host has no picture for the key. The widget then draws its icon and text.
   */
  Bitmap getPicture(String key);
}
