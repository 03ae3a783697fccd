/*
 * Copies a DataMap into a put request at the given path and sends it through the Wearable data
 * client, marked urgent. A failure is only logged, and the returned Task lets callers attach their
 * own listeners.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;

/**
 * Puts data on the Wearable data layer for the watch. A watch that cannot be reached is logged.
 */
public class DataLayer {

  /**
   * These are the paths under which each kind of data goes to the watch. A new put on a path
   * replaces the item already there.
   */
  public static final String PATH_CONFIG = "/config";
  public static final String PATH_BATTERY = "/battery";
  public static final String PATH_WEATHER = "/weather";
  public static final String PATH_PREMIUM = "/premium";
  public static final String PATH_INTERACTIVE_AREAS = "/interactive_areas";

  private static final String TAG = "DataLayer";

  public static Task<DataItem> put(Context context, String path, DataMap map) {
    PutDataMapRequest request = PutDataMapRequest.create(path);
    request.getDataMap().putAll(map);
    // setUrgent asks the data layer to deliver the item without its usual batching delay.
    return Wearable.getDataClient(context).putDataItem(request.asPutDataRequest().setUrgent())
        .addOnFailureListener(e -> Logger.d(TAG, "put " + path + ": the watch was not reached: " + e.getMessage()));
  }
}
