package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the ads consent service, which is not rebuilt here. A consent form is available
 * until the user has answered it once; the answer is kept on the phone.
 */
public final class ConsentStandIn {

  private static final String STORE = "consent_standin";
  private static final String ANSWERED = "answered";
  private static final String CONSENT = "consent";

  private final SharedPreferences mPrefs;

  public ConsentStandIn(Context context, String adAppId, String adUnitId) {
    mPrefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    Log.d("ConsentStandIn", "consent for app " + adAppId + ", unit " + adUnitId);
  }

  public boolean isFormAvailable() {
    return !mPrefs.getBoolean(ANSWERED, false);
  }

  public void showForm(Activity activity) {
    new AlertDialog.Builder(activity)
        .setTitle("Personalised ads")
        .setMessage("May the ads shown with this watch face be personalised?")
        .setPositiveButton("Consent", (dialog, which) -> answer(true))
        .setNegativeButton("Do not consent", (dialog, which) -> answer(false))
        .setCancelable(false)
        .show();
  }

  private void answer(boolean consent) {
    mPrefs.edit().putBoolean(ANSWERED, true).putBoolean(CONSENT, consent).apply();
  }
}
