package net.taldario.app.data

/** 商店中的一块货品 */
data class ShopBlock(
    val kind: String,
    val title: String,
    val items: List<ShopItem>,
    val remainSec: Int,          // 剩余秒数
    val hint: String,            // 提示
)
