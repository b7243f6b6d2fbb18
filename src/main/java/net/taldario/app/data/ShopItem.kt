package net.taldario.app.data

/** 商店中的单个货品 */
data class ShopItem(
    val name: String,
    val stock: Int,
    val icon: String,
    val level: String,
    val raw: String,
)
