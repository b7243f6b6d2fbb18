/*
 * Result of parseFavWatch; watchCount is -1 when the response omits watch_count.
 */
package net.taldario.app.data

data class FavWatch(
    val favorites: List<FavItem>,
    val slots: Map<String, FavSlot>,
    val serverNow: Long,
    val watchCount: Int = -1,
    val weather: List<WxSlot> = emptyList(),
    val maintenance: Boolean = false
)
