/*
 * Wraps Google Play Billing for one-time in-app coin packs. Product details are loaded into a map
 * keyed by product id, and the purchase flow is launched for a cached sku. Play reports results
 * back through onPurchasesUpdated. Each completed purchase is posted to the backend verify
 * endpoint and then consumed, and every outcome is reported through onEvent as a message plus a
 * success flag. launch and priceOf read only the cached details, so loadProducts must succeed
 * first. restore re-runs the same processing for owned purchases that were not consumed.
 */
package net.taldario.app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import net.taldario.app.ptg
import net.taldario.app.data.CoinPack
import org.json.JSONObject

/**
 * Google Play Billing cho IAP thỏi vàng In-App Purchase (CoinPack.sku trong Play Console).
 * Sau mua thành công → backend `POST billing/iap/verify` → ví coin → consume.
 */
class BillingManager(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val onEvent: (String, ok: Boolean) -> Unit,
) : PurchasesUpdatedListener {

    /**
     * Enabling pending purchases for one-time products is what lets a PENDING purchase state reach
     * process.
     */
    private val client: BillingClient = BillingClient.newBuilder(ctx)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * Written only by loadProducts, which clears it first, so a sku missing from the latest query
     * stops being priced or launchable.
     */
    private val details = mutableMapOf<String, ProductDetails>()

    private suspend fun connect(): Boolean {
        if (client.isReady) return true
        return suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(r: BillingResult) {
                    // The isActive check stops a second setup callback, or a cancelled caller,
                    // from resuming the continuation again.
                    if (cont.isActive) cont.resume(r.responseCode == BillingClient.BillingResponseCode.OK)
                }
                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    suspend fun loadProducts(packs: List<CoinPack>): Boolean {
        if (!connect()) return false
        val list = packs.map { p ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(p.sku ?: throw IllegalArgumentException("Product id must be provided."))
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        // With no packs there is nothing to query, so it reports failure without calling Play.
        if (list.isEmpty()) return false
        val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()
        val result = client.queryProductDetails(params)
        details.clear()
        result.productDetailsList?.forEach { details[it.productId] = it }
        // True when at least one requested product came back; a null product list leaves the map
        // empty and gives false.
        return details.isNotEmpty()
    }

    /**
     * Null when the sku was not loaded or has no one-time offer.
     */
    fun priceOf(sku: String): String? = details[sku]?.oneTimePurchaseOfferDetails?.formattedPrice

    fun launch(activity: Activity, sku: String, accountId: String): Boolean {
        val pd = details[sku] ?: return false
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).build()
            ))
            .setObfuscatedAccountId(accountId)
            .build()
        // True only means the purchase screen opened; the purchase itself arrives later in
        // onPurchasesUpdated.
        return client.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            // An OK result with a null list does nothing.
            BillingClient.BillingResponseCode.OK -> purchases?.let { process(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> onEvent("Đã huỷ giao dịch", false)
            // Already owned means an earlier purchase was never consumed, so restore fetches it
            // and runs it through verify and consume.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> onEvent("Giao dịch không thành công (mã ${result.responseCode})", false)
        }
    }

    private fun process(purchases: List<Purchase>) {
        for (p in purchases) {
            // Each pending purchase produces its own message. Every other state is verified in a
            // separate coroutine on the caller's scope.
            if (p.purchaseState == Purchase.PurchaseState.PENDING) {
                onEvent("Giao dịch đang chờ thanh toán. Thỏi vàng sẽ được cộng khi hoàn tất.", false)
                continue
            }
            scope.launch { verifyAndConsume(p) }
        }
    }

    private suspend fun verifyAndConsume(purchase: Purchase) {
        // Only the first product id is sent to the backend; a purchase with no products is dropped
        // without an event.
        val sku = purchase.products.firstOrNull() ?: return

        val api = ctx.ptg.api
        val body = JSONObject()
            .put("product_id", sku)
            .put("purchase_token", purchase.purchaseToken)
        val res = api.post("billing/iap/verify", body)
        // On failure the purchase is not consumed, so a later restore finds it and retries
        // verification.
        if (!res.ok) {
            onEvent(if (res.networkError) {
                "Mất kết nối. Giao dịch sẽ được cộng khi mở lại ứng dụng."
            } else {
                "Chưa cộng được thỏi vàng: ${res.message}"
            }, false)
            return
        }
        // The server has already credited the purchase, so a failed consume is ignored.
        runCatching {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            client.consumePurchase(consumeParams)
        }
        // A missing "already" flag reads as false and gives the credited message.
        onEvent(if (res.json.optBoolean("already")) "Giao dịch đã được ghi nhận"
                else "Đã cộng thỏi vàng vào tài khoản", true)
    }

    /** Phục hồi giao dịch đang treo (token chưa consume). */
    fun restore() {
        scope.launch {
            // If the connection fails, restore stops silently without any event.
            if (!connect()) return@launch
            val result = client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            )
            // Pending purchases in this list produce the pending message again.
            if (result.purchasesList.isNotEmpty()) process(result.purchasesList)
        }
    }

    fun close() {
        // Any exception from ending the connection is swallowed.
        runCatching { client.endConnection() }
    }
}
