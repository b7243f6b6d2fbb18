package net.taldario.app.push

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/** Sound ids chosen on the page: a raw resource of that name, else the system's default sound. */
object SoundCatalog {
    fun pushUri(ctx: Context, id: String): Uri =
        raw(ctx, id) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    fun urgentUri(ctx: Context, id: String): Uri =
        raw(ctx, id) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

    private fun raw(ctx: Context, id: String): Uri? =
        ctx.resources.getIdentifier(id, "raw", ctx.packageName).takeIf { it != 0 }
            ?.let { Uri.parse("android.resource://${ctx.packageName}/$it") }
}
