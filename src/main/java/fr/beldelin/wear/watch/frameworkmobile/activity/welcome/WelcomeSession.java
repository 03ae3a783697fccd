package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the welcome flow is still to be shown: true until it is done once.
 */
public class WelcomeSession {

  private static final String FIRST_TIME_LAUNCH = "FIRST_TIME_LAUNCH";

  private final SharedPreferences mPrefs;

  public WelcomeSession(Context context) {
    mPrefs = context.getSharedPreferences("welcome", Context.MODE_PRIVATE);
  }

  public void setFirstTimeLaunch(boolean firstTime) {
    mPrefs.edit().putBoolean(FIRST_TIME_LAUNCH, firstTime).apply();
  }

  public boolean isFirstTimeLaunch() {
    // Defaults to true, so fresh or cleared data shows the welcome flow until
    // setFirstTimeLaunch(false) is called.
    return mPrefs.getBoolean(FIRST_TIME_LAUNCH, true);
  }
}
