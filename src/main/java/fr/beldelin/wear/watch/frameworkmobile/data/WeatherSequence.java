/*
 * Fetches the current temperature for a position and shares it with the preview and the watch.
 * updateNow queues update on one background thread, so requests run in order, one at a time, off
 * the caller's thread. update gets a position from getPosition, builds the provider URL from
 * settings and reads the JSON reply. It then stores the rounded temperature and its unit in the
 * DATA preferences and puts them on the data layer. A missing position or a failed request leaves
 * the last stored weather in place.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Asks the weather provider for the current weather at the phone's position, off the main
 * thread; keeps it for the preview's weather widget and puts it on the data layer for the watch.
 */
public class WeatherSequence {

  /**
   * These keys live in the SETTINGS preferences. POSITION_MANUAL set to 1 selects the LATITUDE and
   * LONGITUDE strings saved by MapsActivity. PROVIDER is an index into R.array.wprovider_urls.
   */
  public static final String POSITION_MANUAL = "WEATHER_POSITION_MANUAL";
  public static final String LATITUDE = "WEATHER_LATITUDE";
  public static final String LONGITUDE = "WEATHER_LONGITUDE";
  public static final String PROVIDER = "WEATHER_PROVIDER";

  private static final String TAG = "WeatherSequence";
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  /**
   * The Future lets a caller wait for or cancel the request. The application context is fetched on
   * the caller's thread before the task is queued.
   */
  public static Future<?> updateNow() {
    Context context = AbstractMobileApplication.getInstance();
    return EXECUTOR.submit(() -> update(context));
  }

  private static void update(Context context) {
    double[] position = getPosition(context);
    if (position == null) {
      Logger.d(TAG, "update: no position, no weather asked");
      return;
    }
    SharedPreferences settings = context.getSharedPreferences(AbstractMobileApplication.SETTINGS, Context.MODE_PRIVATE);
    // PROVIDER defaults to 0, the first URL in the array. The path is appended directly after base
    // with no separator added.
    String base = context.getResources().getStringArray(R.array.wprovider_urls)[settings.getInt(PROVIDER, 0)];
    // A WEATHER_UNIT of 1 in the STORE preferences selects imperial units and "F". Any other value
    // selects metric and "C".
    boolean imperial = context.getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE).getInt("WEATHER_UNIT", 0) == 1;
    try {
      // Locale.US keeps a dot as the decimal separator, and %.4f rounds each coordinate to four
      // places, so 48.85661 is sent as 48.8566.
      String url = String.format(Locale.US, "%sdata/2.5/weather?lat=%.4f&lon=%.4f&units=%s&appid=%s", base,
          position[0], position[1], imperial ? "imperial" : "metric",
          URLEncoder.encode(AbstractMobileApplication.getInstance().getOwmId(), "UTF-8"));
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      String body;
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read reports end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        body = out.toString("UTF-8");
      } finally {
        // The connection is released in the finally block even when reading throws.
        connection.disconnect();
      }
      // The temperature is rounded to a whole number: 21.6 gives "22" and -0.4 gives "0".
      String temperature = String.valueOf(Math.round(new JSONObject(body).getJSONObject("main").getDouble("temp")));
      String unit = imperial ? "F" : "C";
      // commit writes synchronously, which is fine here because update runs on the executor
      // thread.
      context.getSharedPreferences(BridgeConfig.DATA, Context.MODE_PRIVATE).edit()
          .putString(InteractiveAreaWidget.WEATHER_TEMPERATURE, temperature)
          .putString(InteractiveAreaWidget.WEATHER_TEMPERATURE_UNIT, unit).commit();
      DataMap map = new DataMap();
      map.putString(InteractiveAreaWidget.WEATHER_TEMPERATURE, temperature);
      map.putString(InteractiveAreaWidget.WEATHER_TEMPERATURE_UNIT, unit);
      DataLayer.put(context, DataLayer.PATH_WEATHER, map);
    } catch (IOException | JSONException e) {
      // Network errors and a reply without main.temp both end here.
      Logger.e(TAG, "update: the weather request failed, the last weather stays", e);
    }
  }

  /**
   * The manual position while it is on, else the last known location; null when there is none.
   */
  private static double[] getPosition(Context context) {
    SharedPreferences settings = context.getSharedPreferences(AbstractMobileApplication.SETTINGS, Context.MODE_PRIVATE);
    // In manual mode a position that was never saved yields null, and the device location is not
    // consulted.
    if (settings.getInt(POSITION_MANUAL, 0) == 1) {
      if (!settings.contains(LATITUDE)) return null;
      return new double[] {Double.parseDouble(settings.getString(LATITUDE, "")), Double.parseDouble(settings.getString(LONGITUDE, ""))};
    }
    // Either coarse or fine location permission is enough. With neither granted, the method
    // returns null before touching LocationManager.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    LocationManager manager = context.getSystemService(LocationManager.class);
    Location last = null;
    // Only enabled providers are checked, and the newest fix wins. For example, a gps fix at time
    // 100 and a network fix at time 200 give the network one.
    for (String provider : manager.getProviders(true)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
    }
    return last == null ? null : new double[] {last.getLatitude(), last.getLongitude()};
  }
}
