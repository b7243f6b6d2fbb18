package net.taldario.app.data

/** A coin pack sold in the app; [sku] is its Play product id. */
data class CoinPack(
    val sku: String?,
    val title: String,
    val price: String,
    val coins: Int,
    val bonus: Int,
)
