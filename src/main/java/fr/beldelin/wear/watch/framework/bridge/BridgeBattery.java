package fr.beldelin.wear.watch.framework.bridge;

import android.content.Context;

/**
 * A battery level in percent, kept in the widgets' data under BATT_MOBILE or BATT_WATCH. Full
 * until a level arrives.
 */
public class BridgeBattery {

  private final Context mContext;
  private final String mKey;

  public BridgeBattery(Context context, String key) {
    mContext = context;
    mKey = key;
  }

  public int get() {
    return mContext.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).getInt(mKey, 100);
  }
}
