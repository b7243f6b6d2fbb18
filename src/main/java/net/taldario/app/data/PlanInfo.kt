package net.taldario.app.data

/** 套餐信息 */
data class PlanInfo(
    val key: String,
    val label: String,
    val priceCoins: Int,
    val days: Int,
    val benefits: List<String>,
    val priceWallet: String,
)
