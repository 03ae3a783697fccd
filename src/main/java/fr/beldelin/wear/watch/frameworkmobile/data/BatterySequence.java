package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;
import android.os.BatteryManager;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

/**
 * The phone's battery level: kept for the preview's phone-battery widget and put on the data
 * layer for the watch.
 */
public class BatterySequence {

  /**
   * Runs on the caller's thread. The same value is stored locally under the same key it is sent
   * with, so the preview and the watch show one value.
   */
  public static void updateNow() {
    Context context = AbstractMobileApplication.getInstance();
    int percent = context.getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    context.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).edit().putInt(BridgeBattery.MOBILE, percent).apply();
    DataMap map = new DataMap();
    map.putInt(BridgeBattery.MOBILE, percent);
    DataLayer.put(context, DataLayer.PATH_BATTERY, map);
  }
}
