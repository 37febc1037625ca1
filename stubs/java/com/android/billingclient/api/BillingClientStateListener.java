// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): the product has a price, every purchase ends unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
