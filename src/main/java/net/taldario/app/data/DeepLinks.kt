package net.taldario.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.taldario.app.MainActivity

/** Site pages opened from the widget and notifications, through MainActivity's `ptg_url`. */
object DeepLinks {
    fun intent(ctx: Context, url: String): Intent = Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("ptg_url", url)

    /** The shop page of an item; null when the item has no key. */
    fun itemUrl(item: FavItem): String? =
        item.key.takeIf { it.isNotBlank() }?.let { "/app/shop/${Uri.encode(item.kind)}/${Uri.encode(it)}" }

    /** The page of a weather event; null when it has no key. */
    fun weatherUrl(slot: WxSlot): String? =
        slot.key.takeIf { it.isNotBlank() }?.let { "/app/weather/${Uri.encode(it)}" }
}
