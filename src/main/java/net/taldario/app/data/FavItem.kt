package net.taldario.app.data

/** A favourite item on sale in the watch; [key] is the item's hkey (or key). */
data class FavItem(
    val kind: String,
    val name: String,
    val stock: Int,
    val icon: String,
    val level: String,
    val key: String,
)
