package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

/**
 * A touch area that toggles a state, kept in the widgets' data under its key; off by default.
 */
public class InteractiveAreaToggle extends InteractiveArea {

  public InteractiveAreaToggle(Context context, String key) {
    super(context, key);
  }

  public boolean get() {
    // Read at every call, so a newly stored state shows at once. A missing key reads as off.
    return mContext.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).getBoolean(mKey, false);
  }
}
