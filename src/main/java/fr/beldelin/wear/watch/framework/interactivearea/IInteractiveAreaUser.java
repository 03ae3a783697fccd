package fr.beldelin.wear.watch.framework.interactivearea;

/**
 * What owns the painter's areas: told when an area changes the watch face's style.
 */
public interface IInteractiveAreaUser {

  /**
   * The phone's preview answers by redrawing itself.
   */
  void computeWatchFaceStyle();
}
