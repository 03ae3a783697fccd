package fr.beldelin.wear.watch.framework;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The watch face's application: what the framework asks of it on the watch and on the phone.
 */
public abstract class AbstractApplication extends Application {

  private static AbstractApplication sInstance;

  /**
   * Null until onCreate has run.
   */
  public static AbstractApplication getInstance() {
    return sInstance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
    // Called once per process, after the instance is set.
    FirebaseApp.initializeApp(this);
  }

  /**
   * Each flag is read from the boolean resources at every call and is not cached.
   */
  public boolean isPremiumBased() {
    return getResources().getBoolean(R.bool.premiumBased);
  }

  public boolean isAdBased() {
    return getResources().getBoolean(R.bool.adBased);
  }

  public boolean isWeatherBased() {
    return getResources().getBoolean(R.bool.weatherBased);
  }
}
