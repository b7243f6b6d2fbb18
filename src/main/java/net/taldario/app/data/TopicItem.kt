package net.taldario.app.data

/** Một topic thông báo. */
data class TopicItem(
    val key: String,
    val name: String,
    val icon: String,
    val level: String,
    val bucket: String,
    val on: Boolean,
    val coming: Boolean,
)
