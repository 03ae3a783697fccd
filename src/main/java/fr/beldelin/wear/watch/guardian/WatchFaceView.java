/*
 * Renders the watch face on the phone, as a preview or a widget depending on isWidget, by giving
 * drawing to the shared WatchFacePainter, which createPainter builds from the view's context,
 * config and widget flag.
 */
package fr.beldelin.wear.watch.guardian;

import android.content.Context;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;

/**
 * Implementation of the WatchFaceView
 */
public class WatchFaceView extends AbstractWatchFaceView {

  public WatchFaceView(Context context, Boolean isWidget) {
    super(context, isWidget);
  }

  /**
   * Creates the painter for this view.
   */
  @Override
  protected AbstractWatchFacePainter createPainter() {
    return new WatchFacePainter(mContext, this, null, mConfig, mIsWidget);
  }
}
