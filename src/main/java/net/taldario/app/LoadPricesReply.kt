/*
 * Looks up billing prices for the requested SKUs and replies with a map from SKU to price, leaving
 * out any SKU that gets no price.
 */
package net.taldario.app

import net.taldario.app.data.CoinPack
import net.taldario.app.data.strings

import org.json.JSONObject

/** Resolves real prices for the given coin-pack SKUs. */
internal suspend fun MainActivity.loadPricesAndReply(args: JSONObject, id: String) {
    val skus = strings(args.optJSONArray("skus"))
    val packs = skus.map { CoinPack(it, "", "", 0, 0) }
    val prices = JSONObject()
    // If loading fails, the reply still succeeds, with an empty prices object.
    if (billing.loadProducts(packs)) {
        for (pack in packs) billing.priceOf(pack.sku ?: continue)?.let { prices.put(pack.sku, it) }
    }
    reply(id, ok().put("prices", prices))
}
