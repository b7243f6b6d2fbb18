package net.taldario.app.data

/** One line in the Weather strip. */
data class WxSlot(
    val key: String,
    val name: String,
    val zone: String,
    val icon: String,
    val color: Int,
    val startsAt: Long,
    val endsAt: Long,
    val zoneKey: String = "",
)
