package net.taldario.app

import android.app.Application
import android.content.ComponentCallbacks2
import android.os.SystemClock
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.imageLoader
import coil.memory.MemoryCache
import java.io.File
import net.taldario.app.data.Api
import net.taldario.app.data.Prefs
import net.taldario.app.push.NotificationHelper
import net.taldario.app.widget.ShopWidgetProvider

/**
 * As ImageLoaderFactory, this class supplies the loader behind the app-wide imageLoader.
 */
class PtgApp : Application(), ImageLoaderFactory {
    lateinit var api: Api
        private set
    lateinit var prefs: Prefs
        private set

    /**
     * Volatile so a trim on another thread sees the latest timestamp.
     */
    @Volatile
    private var lastTrimAt = 0L

    override fun onCreate() {
        super.onCreate()
        api = Api(this)
        // migrate() runs before any activity or service can read prefs.
        prefs = Prefs(this).also { it.migrate() }
        NotificationHelper.createChannels(this)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .crossfade(false)
            .memoryCache {
                // 5 * 1024 * 1024 = 5,242,880 bytes in memory; the disk cache holds up to 64 MB
                // under cacheDir/coil_disk.
                MemoryCache.Builder(this)
                    .maxSizeBytes(5 * 1024 * 1024)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "coil_disk"))
                    .maxSizeBytes(64L * 1024 * 1024) // 64 MB
                    .build()
            }
            .respectCacheHeaders(false)
            .build()

    override fun onLowMemory() {
        super.onLowMemory()
        trimCaches(aggressive = true)
    }

    /** Trim theo mức độ thiếu bộ nhớ. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Checks run from the highest level down, so the first matching threshold wins. The running
        // levels (5, 10, 15) lie below UI_HIDDEN (20), so RUNNING_CRITICAL is matched exactly. Levels
        // below RUNNING_MODERATE trim nothing.
        when {
            level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> trimCaches(aggressive = true)
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> trimCaches(aggressive = true)
            level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> trimCaches(aggressive = false)
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> trimCaches(aggressive = false)
        }
    }

    /** Giải phóng cache ảnh trong bộ nhớ và bitmap của widget. Throttle giữa các lần trim liên tiếp. */
    fun trimCaches(aggressive: Boolean = false, minIntervalMs: Long = 0L) {
        val now = SystemClock.elapsedRealtime()
        // With the default 0 ms, calls are never throttled. A skipped call leaves lastTrimAt
        // unchanged.
        if (minIntervalMs > 0 && now - lastTrimAt < minIntervalMs) return
        lastTrimAt = now
        // A cache failure is swallowed so widget bitmaps are still cleared.
        runCatching {
            imageLoader.memoryCache?.clear()
        }
        // Bitmap mà widget đang giữ.
        ShopWidgetProvider.clearBitmaps()
        if (aggressive) {
            Log.i(TAG, "trimCaches aggressive")
            runCatching { System.gc() }
        }
    }

    companion object {
        private const val TAG = "PtgApp"
    }
}
