/*
 * Holds one slot's countdown state as parseFavWatch reads it.
 */
package net.taldario.app.data

data class FavSlot(
    val remainSec: Int,
    val endsAt: Long,
    val createdAt: String,
    val stale: Boolean
)
