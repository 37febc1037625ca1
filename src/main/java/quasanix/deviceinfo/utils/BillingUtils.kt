/*
 * Wraps two billing flows, and each one builds its own billing client and acts only after the
 * connection reports OK. queryPurchases connects a client that is not kept after the call and
 * passes the subscription purchases found to the caller's listener. Its purchase update listener
 * only logs. queryProduct keeps its client in Global so that its update listener stays attached.
 * That listener marks the user as VIP when any reported purchase is in the PURCHASED state. The
 * same method's connection callback looks up one subscription product and writes its details and a
 * price into Global.
 */
package quasanix.deviceinfo.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList

import quasanix.deviceinfo.Global
import quasanix.deviceinfo.db.preferences.AppPreferences

object BillingUtils {
    private var billingClient: BillingClient? = null
    private const val TAG = "BillingUtils"

    //查询之前的支付订单信息
    fun queryPurchases(context: Context, purchasesResponseListener: PurchasesResponseListener) {
        Log.i(TAG, "billing 开始连接")

        // Receives purchase updates for this client and only logs the code; the purchase list goes
        // to purchasesResponseListener instead.
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
            //支付更新回调

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG,"Billing 开始连接到 Google play 服务")
            } else {
                Log.w(TAG, "Billing 连接失败 , code : ${billingResult.responseCode}")
            }
        }

        // A new client is built and connected on every call, and only the callbacks below refer to
        // it afterwards.
        val client = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener).enablePendingPurchases().build()

        client.startConnection(object : BillingClientStateListener {  //连接到google play
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On any other setup code the query is skipped and the caller's listener is never
                // called.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "billing client 已经连接到 Google play，开始查询订阅信息")

                    val params =
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                    client.queryPurchasesAsync(params, purchasesResponseListener)

                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }


    //检索商品信息
    fun queryProduct(context: Context) {
        Log.i(TAG, "billing 开始连接")

        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase?>? ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A non-empty list is logged in full before the states are checked.
                    if (purchases!!.isNotEmpty()) {
                        Log.i(TAG, "已成功订阅")
                        for (purchase in purchases) {
                            Log.i(TAG, purchase.toString())
                        }
                        //设置为VIP用户
                        if (purchases.any { it?.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                            AppPreferences.setIsVipUser(context, true)
                            Toast.makeText(context, "Pay success,please restart app", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Log.w(TAG, "Billing 失败 , code : ${billingResult.responseCode}")
                    // Failure codes are only logged; a cancel by the user also shows a toast.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Toast.makeText(context, "User cancel", Toast.LENGTH_SHORT).show()
                    }
                }
            }


        //通过上下文和支付回调建立 Google 支付连接
        Global.billingClient =
            BillingClient.newBuilder(context).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build()

        Global.billingClient!!.startConnection(object : BillingClientStateListener {  //连接到google play
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "billing 已经连接到 Google play，开始检索商品信息")

                    //订阅商品信息准备
                    val params =
                        QueryProductDetailsParams.newBuilder().setProductList(
                                ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder().setProductId("pro_version")
                                        .setProductType(BillingClient.ProductType.SUBS).build()
                                )
                            )
                            .build()

                    //异步查询
                    Global.billingClient!!.queryProductDetailsAsync(params) { _: BillingResult,
                                                                             productDetailsList: MutableList<ProductDetails> ->
                        //检索商品信息，回调
                        Log.i(TAG, "获取商品信息完成")
                        // Overwrites Global.productDetails with whatever list came back, even an
                        // empty one, because the BillingResult of this query is not checked.
                        Global.productDetails = productDetailsList

                        for (productDetails in productDetailsList) {    //输出商品ID与名称
                            Log.i(TAG, "${productDetails.productId} - ${productDetails.name}")

                            //从可能的多个价格中抓取一个（有些会周期性推送优惠价）
                            val offerDetails = productDetails.subscriptionOfferDetails
                            // Takes the first offer's first pricing phase, so if that offer begins
                            // with an introductory phase, that phase's price is the one stored
                            // instead of the regular one.
                            val pricingPhases = offerDetails?.get(0)?.pricingPhases
                            val price = pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice

                            Log.i(TAG, price.toString())

                            // Assigned once per product, so with several products the last one's
                            // price is kept; it is null when there is no offer list.
                            Global.productPrice = price
                        }

                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })


    }
}
