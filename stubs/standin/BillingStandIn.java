package standin;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid:
 * every purchase asked through it is refused. Only a test's own call to setPurchasedForTest
 * records a purchase.
 */
public final class BillingStandIn {

  private static final String STORE = "billing_standin";

  private BillingStandIn() {
  }

  public static boolean isPurchased(Context context, String product) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(product, false);
  }

  /**
   * Asks to buy the product, signed for the given public key; the stand-in always refuses.
   */
  public static boolean purchase(Context context, String product, String publicKey) {
    return false;
  }

  public static void setPurchasedForTest(Context context, String product) {
    context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean(product, true).commit();
  }
}
