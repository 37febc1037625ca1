// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): the product has a price, every purchase ends unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store connection. The stand-in connects at once, describes every product asked for as a
 * monthly subscription at {@link #STAND_IN_PRICE}, and ends every purchase flow with
 * USER_CANCELED, so nothing is ever bought. Answers arrive on the main thread, as with the real
 * library.
 */
public abstract class BillingClient {

    /** The price the stand-in store gives every product. */
    public static final String STAND_IN_PRICE = "$0.99";

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() never checks for it. The real builder's build() throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new LocalBillingClient(listener);
        }
    }

    private static final class LocalBillingClient extends BillingClient {
        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private boolean ready;

        LocalBillingClient(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
        }

        private static BillingResult result(int code, String message) {
            return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
        }

        private static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            ready = true;
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            // Answers even if startConnection was never called, and returns a ProductDetails for
            // every id asked for, named by that id. The real client reports SERVICE_DISCONNECTED
            // when it is not connected, and it returns only products that are set up in the store.
            List<ProductDetails> list = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                List<ProductDetails.SubscriptionOfferDetails> offers = null;
                if (ProductType.SUBS.equals(p.getProductType())) {
                    ProductDetails.PricingPhase monthly =
                            new ProductDetails.PricingPhase(STAND_IN_PRICE, 990_000L, "USD", "P1M");
                    offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                            "offer-token-" + p.getProductId(),
                            new ProductDetails.PricingPhases(Collections.singletonList(monthly))));
                }
                list.add(new ProductDetails(p.getProductId(), p.getProductType(), p.getProductId(), offers));
            }
            post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // This is always an empty list, whatever product type is asked for. The real client
            // returns the purchases the user owns.
            List<Purchase> owned = new ArrayList<>();
            post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!ready) {
                return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client not ready");
            }
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "The purchase was not completed."), null));
            return result(BillingResponseCode.OK, "");
        }
    }
}
