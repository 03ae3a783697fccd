package fr.beldelin.wear.watch.frameworkmobile;

import fr.beldelin.wear.watch.framework.AbstractApplication;

/**
 * The phone app of a watch face: the resources and classes that the mobile framework asks for.
 */
public abstract class AbstractMobileApplication extends AbstractApplication {

  /** The preferences of the phone app that are not part of the watch's config. */
  public static final String SETTINGS = "settings";

  public static AbstractMobileApplication getInstance() {
    // Throws ClassCastException when the running application is of another class. Gives null
    // before its onCreate.
    return (AbstractMobileApplication) AbstractApplication.getInstance();
  }

  /** The capability that a watch running this watch face declares. */
  public abstract String getWearCapability();

  public abstract Class<?> getConfigClass();

  /** An AbstractWatchFaceView, made with (Context, Boolean isWidget). */
  public abstract Class<?> getWatchFaceViewClass();

  public abstract String getOwmId();

  public abstract String getAdAppId();

  public abstract String getAdUnitId();

  public abstract String getAppName();

  public abstract String getAppNameWF();

  public abstract int getPreviewIcon();
}
