/*
 * Builds one dialog from a list of denied permissions. Each recognised permission adds a reason
 * text, and the positive button opens the system app-details screen for this package.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import fr.beldelin.wear.watch.frameworkmobile.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the user why the app needs the permissions that were denied, with a way to the app's
 * settings to allow them.
 */
public class PermissionHelper {

  public static void displayInfoToUser(Activity activity, List<String> permissions) {
    // LinkedHashSet keeps first-seen order and drops duplicates, so coarse and fine location
    // denied together give the location reason once.
    Set<String> reasons = new LinkedHashSet<>();
    for (String permission : permissions) {
      if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
        reasons.add(activity.getString(R.string.permissionNotif));
      } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
        reasons.add(activity.getString(R.string.permissionLocation));
      }
    }
    // Permissions that match neither branch add nothing. If none match, the dialog still shows,
    // with no reason text.
    new AlertDialog.Builder(activity)
        .setTitle(R.string.permissionTitle)
        .setMessage(String.join("\n", reasons))
        .setPositiveButton(R.string.permissionSettings, (dialog, which) -> activity.startActivity(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
