package fr.beldelin.wear.watch.framework.bridge;

import android.content.Context;

/**
 * A battery level in percent, kept in the widgets' data under MOBILE or WATCH. Full until a level
 * arrives.
 */
public class BridgeBattery {

  /** The keys under which the phone's and the watch's levels are kept. */
  public static final String MOBILE = "BATT_MOBILE";
  public static final String WATCH = "BATT_WATCH";

  private final Context mContext;
  private final String mKey;

  public BridgeBattery(Context context, String key) {
    mContext = context;
    mKey = key;
  }

  /**
   * Read on every call and never cached. Gives 100 until a level is stored under the key.
   */
  public int get() {
    return mContext.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).getInt(mKey, 100);
  }
}
