/*
 * Shows the subscription screen and starts a Google Play Billing purchase of a monthly
 * subscription, then reports the outcome through its PurchasesUpdatedListener callback. It relies
 * on shared state in Global: productPrice, productDetails and billingClient. Product details are
 * loaded by BillingUtils.queryProduct, so a purchase can only start once that list holds at least
 * one entry. The VIP flag from AppPreferences decides whether the pro_info section is shown.
 */
package quasanix.deviceinfo.views.pro

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import q.rorbin.badgeview.QBadgeView

import quasanix.deviceinfo.Global
import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.BillingUtils
import quasanix.deviceinfo.views.BaseActivity

class ProActivity : BaseActivity(), PurchasesUpdatedListener {
    private lateinit var context: Context
    private lateinit var subButton: Button
    private lateinit var priceText: TextView
    private val TAG = "ProActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pro)
        context = this
        subButton = findViewById(R.id.sub)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Professional Subscription"
        setSupportActionBar(toolbar)
        priceText = findViewById(R.id.pro)
        // The label is built once in onCreate from the price cached in Global, so a later price
        // load does not update it until the activity is created again.
        priceText.text = Global.productPrice + " / MONTH"
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
        val speedDetail = findViewById<LinearLayout>(R.id.pro_info)
        // The pro_info section is shown only for users already marked as VIP and is removed from
        // layout otherwise.
        if (AppPreferences.getIsVipUser(context)) {
            speedDetail.visibility = View.VISIBLE
        } else {
            speedDetail.visibility = View.GONE
        }
        // Puts a "PRO" badge on the top-end corner of the icon, padding and offset given in dp.
        QBadgeView(context).bindTarget(findViewById<ImageView>(R.id.icon))
            .setBadgeGravity(Gravity.END or Gravity.TOP)
            .setGravityOffset(0f, 0f, true)
            .setBadgePadding(5f, true)
            .setBadgeText("PRO")
        subButton.setOnClickListener {
            // productDetails must already be non-null, or the !! throws. An empty list means the
            // details have not loaded yet, so the else branch asks for them again and the user has
            // to tap once more.
            if (Global.productDetails!!.isNotEmpty()) {
                for (productDetail in Global.productDetails!!) {
                    Log.i(
                        TAG,
                        "productId:${productDetail.productId} - productType:${productDetail.productType} - name:${productDetail.name} "
                    )
                }
                // Always buys the first product using the first subscription offer's token, and
                // the !! throws if that product has no subscription offers.
                val productDetailsParamsList =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
                        Global.productDetails!!.get(0)
                    ).setOfferToken(
                        Global.productDetails!!.get(0).subscriptionOfferDetails!!.get(0).offerToken
                    ).build()
                val billingFlowParams =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParamsList)).build()
                // launchBillingFlow needs the Activity that hosts the purchase dialog, and
                // billingClient must already be set.
                Global.billingClient!!.launchBillingFlow(getActivity(), billingFlowParams)
            } else {
                Toast.makeText(
                    this, "Getting subscription information,please try again in a few minutes", Toast.LENGTH_SHORT
                ).show()
                BillingUtils.queryProduct(context)
            }
        }
    }

    /**
     * Any result other than OK with a purchase list or USER_CANCELED, including OK with null
     * purchases, ends in the network toast.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.i(TAG, "订阅完成")
            // On success this only logs each purchase's product IDs and changes no stored state.
            purchases.forEach { purchase ->
                Log.i(
                    TAG, purchase.products.toString()
                )
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "User canceled", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Please check network", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getActivity(): ProActivity {
        return this
    }
}
