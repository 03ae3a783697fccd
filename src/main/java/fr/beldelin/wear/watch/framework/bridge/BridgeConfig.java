/*
 * Reads the config from the "config" preferences, and each getter reads its key again on every
 * call, so a value that the config screen has stored is seen at the next read. Flags go through
 * is(), which counts only the int 1 as true, so 0, 2 or any other int reads as false. DRIVER_NAME
 * is the only key read as a string.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import fr.beldelin.wear.watch.framework.R;

import java.util.Map;

/**
 * The dial's typed view of the stored config: KEY=int values, DRIVER_NAME a string, booleans
 * stored as 1. A missing key reads as the config screen's default.
 */
public class BridgeConfig {

  /** The preferences that hold the config. */
  public static final String STORE = "config";
  /** The preferences that hold the widgets' data (batteries, weather). */
  public static final String DATA = "bridge";

  private final Context mContext;
  private final SharedPreferences mPrefs;

  public BridgeConfig(Context context) {
    mContext = context;
    // These are the same preferences that the config screen writes through its own store; this
    // class only reads them.
    mPrefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  public Map<String, ?> getAll() {
    return mPrefs.getAll();
  }

  /**
   * A flag is true only when the stored int is exactly 1. With def 1 a missing key reads as true,
   * and with def 0 it reads as false.
   */
  private boolean is(String key, int def) {
    return mPrefs.getInt(key, def) == 1;
  }

  public int getAmbientFull() { return mPrefs.getInt("AMBIENT_FULL", 0); }

  public boolean getLeadingZero() { return is("LEADING_ZERO", 0); }

  public int getSecondTimezone() { return mPrefs.getInt("TIMEZONE", 0); }

  public boolean getTwelveMode() { return is("TWELVE_MODE", 0); }

  public boolean getDigitalAmb() { return is("DIGITALAMB", 1); }

  public boolean getDateAmb() { return is("DATEAMB", 1); }

  public boolean getEuropeanDate() { return is("EUROPEAN_DATE", 0); }

  public boolean getForcedUsDate() { return is("FORCED_US_DATE", 0); }

  public boolean getDisplaySecondDots() { return is("SECOND_DOTS", 1); }

  public boolean getAmbientDeco() { return is("AMBIENT_DECO", 1); }

  public boolean getHideBattW() { return is("WIDGET_HIDE_BATTERY_W", 0); }

  public boolean getHideBattM() { return is("WIDGET_HIDE_BATTERY_M", 0); }

  public boolean getShortcutHide() { return is("SHORTCUT_HIDE", 0); }

  public boolean getLockerActivated() { return is("LOCKER", 0); }

  public boolean getNeedlesAmb() { return is("NEEDLESAMB", 1); }

  public boolean getNeedles() { return is("NEEDLES", 1); }

  public int getSmoothAnim() { return mPrefs.getInt("SMOOTH_ANIM", 0); }

  public String getWfName() {
    // When no name has been stored, the default is the app's app_name_wf resource string.
    return mPrefs.getString("DRIVER_NAME", mContext.getString(R.string.app_name_wf));
  }

  public boolean getBrandName() { return is("BRAND_NAME", 1); }
}
