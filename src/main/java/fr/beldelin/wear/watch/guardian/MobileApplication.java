/*
 * Supplies the shared mobile application base with this watch face's specifics: the wear
 * capability, weather and ad identifiers, and app names from string resources, plus the config
 * activity class, the watch face view class and the preview drawable. Each string getter reads
 * resources on every call, so results follow the current configuration.
 */
package fr.beldelin.wear.watch.guardian;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

public class MobileApplication  extends AbstractMobileApplication {

  @Override
  public String getWearCapability() { return getResources().getString(R.string.capabilityWear); }

  @Override
  public Class<?> getConfigClass() { return WatchFaceCompanionConfigActivity.class; }

  @Override
  public Class<?> getWatchFaceViewClass() { return WatchFaceView.class; }

  @Override
  public String getOwmId() { return getResources().getString(R.string.openweatherID); }

  @Override
  public String getAdAppId() { return getResources().getString(R.string.adAppId); }

  @Override
  public String getAdUnitId() { return getResources().getString(R.string.adUnitId); }

  @Override
  public String getAppName() { return getResources().getString(R.string.app_name); }

  @Override
  public String getAppNameWF() { return getResources().getString(R.string.app_name_wf); }

  @Override
  public int getPreviewIcon() { return R.drawable.preview_analog; }
}
