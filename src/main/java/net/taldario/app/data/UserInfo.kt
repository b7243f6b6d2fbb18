package net.taldario.app.data

/** Thông tin người dùng. */
data class UserInfo(
    val name: String,
    val email: String,
    val avatar: String,
)
