package net.taldario.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import net.taldario.app.data.Api
import net.taldario.app.data.FavItem
import net.taldario.app.data.WxSlot

class ShopWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        mgr: AppWidgetManager,
        id: Int,
        newOptions: Bundle,
    ) {
        // Size changed: re-render for the new bounds.
        val pending = goAsync()
        WidgetScope.launch {
            try {
                render(context)
            } finally {
                pending.finish()
            }
        }
    }

    private fun work(context: Context, force: Boolean) {
        val pending = goAsync()
        WidgetScope.launch {
            // Errors are logged, and finish() still runs in finally so the broadcast is not left
            // pending.
            try {
                // Sync within 9 s; on timeout, render with what is already there.
                withTimeoutOrNull(9000) { sync(context.applicationContext, force) }
                    ?: render(context.applicationContext)
            } catch (e: Exception) {
                Log.w("PTGWidget", "sync failed", e)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {

        suspend fun fetchBitmap(context: Context, url: String, sizePx: Int): Bitmap? = withContext(Dispatchers.IO) {
            runCatching {
                val loader = context.imageLoader
                val request = ImageRequest.Builder(context)
                    .data(url).size(sizePx).allowHardware(false).build()
                val result = loader.execute(request)
                (result as? SuccessResult)?.drawable?.toBitmap()
            }.getOrNull()
        }

        suspend fun loadItemIcon(
            item: FavItem,
            model: Model,
            cachedOnly: Boolean,
            context: Context,
            api: Api,
            itemPx: Int,
        ): Pair<String, Bitmap>? {
            // The key includes the rarity flag and ring colour, so a bubble drawn with an older
            // style is not reused after either changes.
            val k = key(item).let { "$it|${model.cfg.rarity}|${model.pal.ring}" }
            var bmp = bitmaps[k]
            // With cachedOnly, a cache miss returns null without touching the network.
            if (bmp == null && !cachedOnly) {
                val raw = fetchBitmap(context, api.absUrl(item.icon), itemPx)
                if (raw != null) {
                    bmp = bubble(
                        raw,
                        itemPx,
                        if (model.cfg.rarity) item.level else null,
                        model.pal.ring,
                    )
                    bitmaps.put(k, bmp)
                }
            }
            // The returned key omits the style parts, so callers match icons by item alone.
            return if (bmp != null) Pair(key(item), bmp) else null
        }

        suspend fun loadWxIcon(context: Context, slot: WxSlot, cachedOnly: Boolean, api: Api): Pair<String, Bitmap>? {
            val size = px(context, 26)
            // The colour is part of the key because the bubble is tinted with it; the "wx:" prefix
            // keeps weather keys apart from item keys.
            val ck = "wx:${slot.icon}|${slot.color}"
            var bmp = bitmaps[ck]
            if (bmp == null && !cachedOnly) {
                val raw = fetchBitmap(context, api.absUrl(slot.icon), size)
                if (raw != null) {
                    bmp = wxBubble(raw, size, slot.color)
                    bitmaps.put(ck, bmp)
                }
            }
            return if (bmp != null) Pair("wx:${slot.icon}", bmp) else null
        }

        // In-memory icon cache, bounded by bitmap size in bytes.
        private val bitmaps = object : LruCache<String, Bitmap>(2 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }
}
