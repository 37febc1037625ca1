// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): the product has a price, every purchase ends unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null unless the result is OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
