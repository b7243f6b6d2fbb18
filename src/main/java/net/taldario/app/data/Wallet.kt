package net.taldario.app.data

/** Wallet/subscription snapshot. */
data class Wallet(
    val gold: Int,
    val diamond: Int,
    val planKey: String,
    val planLabel: String,
    val planRemain: String,
    val autoRenew: Boolean,
)
