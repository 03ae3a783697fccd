package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.app.Activity;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import standin.BillingStandIn;
import standin.ConsentStandIn;

/**
 * Ads consent and the premium purchase. Both services are stand-ins here (stubs/).
 */
public class IABHelper {

  /**
   * The product id is shared with the tests, which mark this same id as bought.
   */
  public static final String PRODUCT_PREMIUM = "premium";

  private final Activity mActivity;
  private final boolean mWithBilling;
  private ConsentStandIn mConsent;

  /**
   * @param withBilling whether the purchases are read; false for the consent alone
   */
  public IABHelper(Activity activity, boolean withBilling) {
    mActivity = activity;
    mWithBilling = withBilling;
  }

  public void checkConsentFormAvailable() {
    AbstractMobileApplication app = AbstractMobileApplication.getInstance();
    mConsent = new ConsentStandIn(mActivity, app.getAdAppId(), app.getAdUnitId());
  }

  /**
   * False until checkConsentFormAvailable has created mConsent, so it can be asked at any time.
   */
  public boolean hasConsentForm() {
    return mConsent != null && mConsent.isFormAvailable();
  }

  /**
   * Precondition: checkConsentFormAvailable has run, since mConsent is only set there.
   */
  public void showConsentForm() {
    mConsent.showForm(mActivity);
  }

  /**
   * Always false when built without billing, and BillingStandIn is then not asked.
   */
  public boolean isPremium() {
    return mWithBilling && BillingStandIn.isPurchased(mActivity, PRODUCT_PREMIUM);
  }

  /**
   * Asks to buy premium, signed for the given public key; true once bought.
   */
  public boolean purchasePremium(String publicKey) {
    // The purchase is always attempted first; if it is refused, this still returns true when
    // premium was already bought.
    return BillingStandIn.purchase(mActivity, PRODUCT_PREMIUM, publicKey) || isPremium();
  }
}
