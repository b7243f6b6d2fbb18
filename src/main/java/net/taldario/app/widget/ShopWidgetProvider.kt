/*
 * Drives a home-screen widget: every broadcast, including widget updates, resizes, custom refresh
 * and tick actions, and locale or configuration changes, ends in a coroutine on a shared IO scope.
 * sync holds a mutex while it decides whether to fetch the shop watch through ShopRepo, then calls
 * render and schedule in that order. render reads the watch saved in prefs and builds one
 * RemoteViews per placed instance, sized by its options. It paints first with icons already in the
 * bitmap cache, then again once missing icons are downloaded. schedule arms a single RTC alarm
 * that sends the tick action back to this provider. State shared across calls lives in the
 * companion object: the pushed config, the waiting timestamp and an LRU bitmap cache.
 */
package net.taldario.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import net.taldario.app.MainActivity
import net.taldario.app.R
import net.taldario.app.ptg
import net.taldario.app.data.Api
import net.taldario.app.data.DeepLinks
import net.taldario.app.data.FavItem
import net.taldario.app.data.FavWatch
import net.taldario.app.data.ShopRepo
import net.taldario.app.data.WidgetConfig
import net.taldario.app.data.WxSlot
import net.taldario.app.data.parseFavWatch
import net.taldario.app.overlay.OverlayService
import net.taldario.app.ui.PtgTheme
import net.taldario.app.ui.PtgThemes
import net.taldario.app.ui.Rarity
import org.json.JSONObject

/**
 * Home-screen widget showing the favourite shop items and upcoming weather events.
 */
class ShopWidgetProvider : AppWidgetProvider() {

    /**
     * The ids are not used because render updates every placed instance itself.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        work(context, refresh = false)
    }

    /**
     * A resize only redraws; it neither fetches nor reschedules the alarm. goAsync keeps the
     * broadcast alive until the coroutine calls finish.
     */
    override fun onAppWidgetOptionsChanged(context: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        val pending = goAsync()
        scope.launch {
            try { render(context) } finally { pending.finish() }
        }
    }

    /**
     * Runs when the last instance is removed. If no AlarmManager is available, alarm returns null
     * and nothing is cancelled.
     */
    override fun onDisabled(context: Context) = alarm(context)?.let { (a, p) -> a.cancel(p) } ?: Unit

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass routes the standard widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and onDisabled above; the custom actions are handled below.
        super.onReceive(context, intent)
        // A config pushed along with the broadcast is applied before rendering.
        intent.getStringExtra(EXTRA_CONFIG)?.let { json ->
            runCatching {
                // Bad JSON fails inside runCatching and leaves the previous config in place. The
                // prefs copy lets the config outlive the process, while liveConfig is memory only.
                WidgetConfig.fromJson(json).also {
                    liveConfig = it
                    context.applicationContext.ptg.prefs.widgetConfig = it
                    clearBitmaps() // cached artwork is stale against the new style
                }
            }
        }
        // Only ACTION_REFRESH forces a fetch. A locale change matters because hm formats times in
        // the default locale, and a configuration change matters because the "auto" theme follows
        // night mode.
        when (intent.action) {
            ACTION_REFRESH -> work(context, refresh = true)
            ACTION_TICK,
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_CONFIGURATION_CHANGED -> work(context, refresh = false)
        }
    }

    /** One body behind every wake-up: revive the overlay if it has died, then
     *  sync on a background coroutine. */
    private fun work(context: Context, refresh: Boolean) {
        // This runs on the receiver's thread before goAsync, so alarm ticks also restart a dead
        // overlay.
        reviveOverlay(context.applicationContext)
        // finish sits in a finally block, so the broadcast is released even when sync throws.
        val pending = goAsync()
        scope.launch {
            try { sync(context, refresh) } finally { pending.finish() }
        }
    }

    companion object {
        /**
         * Both actions are matched in onReceive; ACTION_TICK is also the action of the alarm's
         * PendingIntent.
         */
        const val ACTION_REFRESH = "net.taldario.app.widget.REFRESH"
        const val ACTION_TICK = "net.taldario.app.widget.TICK"
        private const val TAG = "PTGWidget"

        /** Intent extra carrying the widget config as JSON. */
        private const val EXTRA_CONFIG = "widget_config_json"

        /** Config pushed with the last broadcast; outranks the one stored in prefs. */
        @Volatile private var liveConfig: WidgetConfig? = null

        /**
         * A pushed config wins until clearCache resets liveConfig to null.
         */
        private fun configOf(context: Context): WidgetConfig =
            liveConfig ?: context.ptg.prefs.widgetConfig

        /**
         * SupervisorJob keeps one failed child, such as a single icon load, from cancelling the
         * scope and every later sync.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /** Serialises syncs: alarm ticks and manual refreshes must not interleave. */
        private val lock = Mutex()
        /**
         * elapsedRealtime in ms when rendering without a live watch began; 0 means not waiting.
         * render sets and clears it, schedule uses it for back-off, and Model receives the elapsed
         * time.
         */
        @Volatile private var waitingSince = 0L
        /** Rendered bitmaps, keyed by what they were drawn from. */
        private val bitmaps = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            // Sizes are counted in bytes against the 8 MiB limit. A 132×132 ARGB_8888 icon costs
            // 132×132×4 = 69,696 bytes, so about 120 such icons fit.
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }

        /**
         * The four arrays are index-aligned: entry i of each names the container, image, name and
         * stock views of cell i. All 12 are used only by the Large layout.
         */
        private val CELL = intArrayOf(R.id.w_c0, R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_c4, R.id.w_c5, R.id.w_c6, R.id.w_c7, R.id.w_c8, R.id.w_c9, R.id.w_c10, R.id.w_c11)
        private val CELL_IMG = intArrayOf(R.id.w_c0_img, R.id.w_c1_img, R.id.w_c2_img, R.id.w_c3_img, R.id.w_c4_img, R.id.w_c5_img, R.id.w_c6_img, R.id.w_c7_img, R.id.w_c8_img, R.id.w_c9_img, R.id.w_c10_img, R.id.w_c11_img)
        private val CELL_NAME = intArrayOf(R.id.w_c0_name, R.id.w_c1_name, R.id.w_c2_name, R.id.w_c3_name, R.id.w_c4_name, R.id.w_c5_name, R.id.w_c6_name, R.id.w_c7_name, R.id.w_c8_name, R.id.w_c9_name, R.id.w_c10_name, R.id.w_c11_name)
        private val CELL_STOCK = intArrayOf(R.id.w_c0_stock, R.id.w_c1_stock, R.id.w_c2_stock, R.id.w_c3_stock, R.id.w_c4_stock, R.id.w_c5_stock, R.id.w_c6_stock, R.id.w_c7_stock, R.id.w_c8_stock, R.id.w_c9_stock, R.id.w_c10_stock, R.id.w_c11_stock)

        /**
         * Any failure yields an empty array, and an empty array makes broadcast, render and
         * schedule return early.
         */
        fun ids(ctx: Context): IntArray = runCatching {
            AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(ComponentName(ctx, ShopWidgetProvider::class.java))
        }.getOrDefault(IntArray(0))

        /** Sends [action] to this provider with the stored config attached. */
        private fun broadcast(ctx: Context, action: String) {
            // With no widget placed, nothing is sent.
            if (ids(ctx).isEmpty()) return
            val app = ctx.applicationContext
            // The stored config is attached, so onReceive re-applies it and evicts all cached
            // bitmaps on every refresh or update call.
            val json = app.ptg.prefs.widgetConfig.toJson().toString()
            app.sendBroadcast(Intent(app, ShopWidgetProvider::class.java)
                .setAction(action)
                .putExtra(EXTRA_CONFIG, json))
        }

        /**
         * Sends ACTION_REFRESH, which forces a fetch burst.
         */
        fun refresh(ctx: Context) {
            broadcast(ctx, ACTION_REFRESH)
        }

        /**
         * Sends ACTION_TICK, which syncs without forcing a fetch.
         */
        fun update(ctx: Context) {
            broadcast(ctx, ACTION_TICK)
        }

        /** Drop everything remembered about the previous account. */
        fun clearCache(ctx: Context) {
            // With no saved watch, cached returns null and the next render shows the loading
            // state.
            ctx.ptg.prefs.lastShopWatch = null
            ShopRepo.forget()
            waitingSince = 0L
            liveConfig = null // the next identity may have its own style
            clearBitmaps()
        }

        fun clearBitmaps() { bitmaps.evictAll() }

        /** Restart the overlay if it is enabled but no longer running. */
        fun reviveOverlay(ctx: Context) {
            // Nothing starts unless the overlay is enabled and the user is logged in.
            val prefs = ctx.ptg.prefs
            if (!prefs.overlayEnabled || !prefs.loggedIn) return
            if (OverlayService.isRunning(ctx)) return
            // If the drawing permission was withdrawn, the overlay stays stopped.
            if (OverlayService.canDraw(ctx)) OverlayService.start(ctx)
        }

        /**
         * Before API 31 exact alarms need no special access, so the answer is true; from API 31 a
         * missing AlarmManager also counts as no.
         */
        fun canExact(ctx: Context): Boolean {
            if (Build.VERSION.SDK_INT >= 31) {
                val am = ctx.getSystemService(AlarmManager::class.java)
                if (am == null || !am.canScheduleExactAlarms()) return false
            }
            return true
        }

        /**
         * Request code 41 with the same intent and FLAG_UPDATE_CURRENT returns the same
         * PendingIntent each time. Each new alarm therefore replaces the last one, and
         * onDisabled's cancel matches it.
         */
        private fun alarm(ctx: Context) = ctx.getSystemService(AlarmManager::class.java)?.let { am ->
            am to PendingIntent.getBroadcast(
                ctx, 41,
                Intent(ctx, ShopWidgetProvider::class.java).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * A null URL falls back to simply opening the app.
         */
        private fun link(ctx: Context, url: String?): PendingIntent {
            if (url == null) return openApp(ctx)
            // The mask clears the two top bits so the hash is never negative, giving codes from 41
            // to 100,040. For example, hash −1 gives 1,073,741,823 % 100,000 = 41,823, then + 41 =
            // 41,864.
            val req = (url.hashCode() and 0x3fff_ffff) % 100_000 + 41
            return PendingIntent.getActivity(
                ctx, req, DeepLinks.intent(ctx, url),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Request code 40 is shared by the widget background and every tap without a URL. NEW_TASK
         * is set because the launch does not come from an activity.
         */
        private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx, 40,
            Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        /**
         * The refresh tap carries no config extra, so it forces a fetch without touching the
         * bitmap cache.
         */
        private fun refreshIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 42,
            Intent(ctx, ShopWidgetProvider::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        /** The configured palette with drawables resolved; "auto" follows the night mode. */
        private fun palette(ctx: Context, theme: String): Pal {
            // "auto" resolves by the night bits of uiMode: UI_MODE_NIGHT_YES picks "dark", and any
            // other value picks "light".
            val key = if (theme == "auto") {
                val night = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
                if (night) "dark" else "light"
            } else theme
            val t = PtgThemes.of(key)
            return Pal(
                bg = paletteDrawable(ctx, t, "widget_bg_"),
                chip = paletteDrawable(ctx, t, "widget_chip_"),
                text = t.text,
                sub = t.sub,
                accent = t.accent,
                skel = t.skel,
                ring = t.ring,
                badgeBg = t.badgeBg,
                badgeText = t.badgeText,
                edge = t.bgBottom or 0xFF000000.toInt()
            )
        }

        /**
         * Looks up a drawable named prefix + theme key at run time. If none exists the id is 0,
         * and the dark variant of the same prefix is used.
         */
        private fun paletteDrawable(ctx: Context, t: PtgTheme, prefix: String): Int {
            val res = ctx.resources.getIdentifier(prefix + t.key, "drawable", ctx.packageName)
            return res.takeIf { it != 0 } ?: if (prefix == "widget_bg_") R.drawable.widget_bg_dark else R.drawable.widget_chip_dark
        }

        /** dp to px, capped so no bitmap grows beyond 132 px. */
        fun px(ctx: Context, dp: Int) = min((dp * ctx.resources.displayMetrics.density).toInt(), 132)

        /**
         * Weather-row views are found by name; a missing name gives 0.
         */
        private fun res(context: Context, name: String) =
            context.resources.getIdentifier(name, "id", context.packageName)

        /**
         * Any suffix other than "", "_img" or "_name" selects the stock view; i must lie within 0
         * to 11.
         */
        private fun cellId(i: Int, suffix: String) = when (suffix) {
            "" -> CELL[i]
            "_img" -> CELL_IMG[i]
            "_name" -> CELL_NAME[i]
            else -> CELL_STOCK[i]
        }

        /**
         * The same icon at two levels gets two keys, since the rarity disc differs. build uses
         * this key to look up loaded bubbles.
         */
        fun key(item: FavItem) = "${item.icon}|${item.level}"

        /** The last saved watch, with the server clock offset derived from when it was saved. */
        private fun cached(context: Context): Cached? {
            // Returns null when nothing is saved or the JSON cannot be parsed.
            val json = context.ptg.prefs.lastShopWatch ?: return null
            return runCatching {
                val obj = JSONObject(json)
                val watch = parseFavWatch(obj)
                val savedWall = obj.optLong("_saved_wall")
                // The offset is in seconds. If the server reported 1,000,100 while the device
                // clock read 1,000,000 at save time, the offset is +100, and nowServer adds 100 s
                // to the device clock. A missing timestamp gives offset 0.
                Cached(watch, if (savedWall > 0L && watch.serverNow > 0L) watch.serverNow - savedWall else 0L)
            }.getOrNull()
        }

        /** Seconds left of the nearest watched slot. */
        private fun remain(cache: Cached): Long? {
            // An absolute endsAt is preferred; otherwise remainSec is aged by the time since
            // serverNow. remainSec 300, serverNow 1,000 and now 1,060 give 240. The result is null
            // when no relevant kind has a slot, and it goes negative once a slot has passed.
            val now = nowServer(cache)
            return relevantKinds(cache.watch).mapNotNull { kind ->
                val s = cache.watch.slots[kind] ?: return@mapNotNull null
                if (s.endsAt > 0L) s.endsAt - now
                else s.remainSec - (now - cache.watch.serverNow)
            }.minOrNull()
        }

        private fun nowServer(cache: Cached) = System.currentTimeMillis() / 1000 + cache.offset

        /** Same as [remain], in milliseconds. */
        private fun remainMs(cache: Cached): Long? {
            // Keeps the millisecond part of the device clock, so the countdown base in build lands
            // within a millisecond of the boundary rather than a second.
            val wallNowMs = System.currentTimeMillis() + cache.offset * 1000L
            return relevantKinds(cache.watch).mapNotNull { kind ->
                val s = cache.watch.slots[kind] ?: return@mapNotNull null
                if (s.endsAt > 0L) s.endsAt * 1000L - wallNowMs
                else s.remainSec * 1000L - (wallNowMs - cache.watch.serverNow * 1000L)
            }.minOrNull()
        }

        /** The kinds of the favourite items, or "seed" when there are none. */
        private fun relevantKinds(watch: FavWatch) =
            watch.favorites.map { it.kind }.toSet().ifEmpty { setOf("seed") }

        /**
         * A watch in maintenance counts as live, so sync starts no fetch burst for it and schedule
         * uses boundary timing.
         */
        private fun isLive(cache: Cached) = cache.watch.maintenance || ShopRepo.isLiveWatch(cache.watch, nowServer(cache))

        private fun schedule(context: Context) {
            // With no widget placed, an alarm already armed is left as it is.
            if (ids(context).isEmpty()) return
            val (am, pi) = alarm(context) ?: return
            // Logging out cancels the alarm, so ticks stop until a later broadcast schedules
            // again.
            if (!context.ptg.prefs.loggedIn) {
                am.cancel(pi)
                return
            }
            val now = System.currentTimeMillis()
            val cache = cached(context)
            // Live branch: wake just after the nearest slot end or weather start or end, or 300 s
            // later if there is none. With n = 10,000, remain = 90 and offset = 100, the alarm is
            // (10,090 − 100)×1000 + 1,200 = 9,991,200 ms of device time.
            val next = if (cache != null && isLive(cache)) {
                val n = nowServer(cache)
                // Wake at the nearest slot or weather boundary.
                val candidates = ArrayList<Long>(10)
                remain(cache)?.let { candidates.add(it + n) }
                for (slot in cache.watch.weather) {
                    if (slot.startsAt > n) candidates.add(slot.startsAt)
                    if (slot.endsAt > n) candidates.add(slot.endsAt)
                }
                val boundary = candidates.minOrNull() ?: (n + 300)
                (boundary - cache.offset) * 1000L + 1_200
            } else {
                // Back-off steps are 20 s for the first 3 minutes, 2 minutes up to 30 minutes,
                // then 15 minutes. After waiting 10 minutes the next tick comes 120,000 ms later.
                val waiting = if (waitingSince > 0L) SystemClock.elapsedRealtime() - waitingSince else 0L
                // Back off the longer the widget has been waiting for a new period.
                val bootstrap = when {
                    waiting < 180_000L -> 20_000L
                    waiting < 1_800_000L -> 120_000L
                    else -> 15 * 60_000L
                }
                now + bootstrap
            }
            // A boundary already in the past would fire at once; the 1 s floor keeps ticks at
            // least that far apart.
            val safeNext = max(next, now + 1_000)
            runCatching {
                // RTC does not wake a sleeping device, so a tick due during sleep is delivered at
                // the next wake-up. Without exact-alarm access a 60 s window is used instead.
                if (canExact(context)) am.setExact(AlarmManager.RTC, safeNext, pi)
                else am.setWindow(AlarmManager.RTC, safeNext, 60_000L, pi)
            }.onFailure {
                // If both calls throw, for example from a platform refusal, an inexact alarm is
                // the last attempt.
                runCatching { am.set(AlarmManager.RTC, safeNext, pi) }
            }
        }

        /**
         * The lock covers render, the fetch burst and schedule, so a tick arriving mid-burst
         * waits. Logged out, it only renders the signed-out state and cancels the alarm.
         */
        suspend fun sync(context: Context, refresh: Boolean) {
            lock.withLock {
                val app = context.ptg
                if (!app.prefs.loggedIn) {
                    render(context)
                    schedule(context)
                    return
                }
                val cache = cached(context)
                // Precedence reads as refresh || no cache || (not live && !overlayPolling), so a
                // stale watch is fetched here only when ShopRepo.overlayPolling reports false.
                if (refresh || cache == null || !isLive(cache) && !ShopRepo.overlayPolling(context)) {
                    // Rendering before the burst shows the spinner or loading text while the
                    // fetches run.
                    render(context)
                    val account = app.prefs.accountId
                    // The burst makes at most four fetches with 1.8 s between them, about 5.4 s of
                    // delay in total.
                    for (attempt in 0 until 4) {
                        val result = ShopRepo.fetch(context, "widget")
                        // After clearCache the render below finds no cache and shows the loading
                        // state.
                        if (result.error == "unauthorized") {
                            clearCache(context)
                            break
                        }
                        // Only the account the burst was started for may continue it.
                        if (account != app.prefs.accountId) break
                        // A successful fetch alone does not end the burst; the saved watch must
                        // also be live.
                        if (result.ok) {
                            val fresh = cached(context)
                            if (fresh != null && isLive(fresh)) {
                                waitingSince = 0L
                                break
                            }
                        }
                        if (attempt < 3) delay(1_800L)
                    }
                }
                render(context)
                schedule(context)
            }
        }

        /**
         * Touches no network except for icons; it paints the state already saved in prefs.
         */
        suspend fun render(context: Context) {
            val ids = ids(context)
            if (ids.isEmpty()) return
            val mgr = AppWidgetManager.getInstance(context)
            val prefs = context.ptg.prefs
            val cfg = configOf(context)
            // Logged out, the cache is ignored, so no items or weather leak into the signed-out
            // view.
            val cache = if (prefs.loggedIn) cached(context) else null
            val live = cache != null && isLive(cache)
            // waitingSince keeps its first value for the whole wait, so waitedMs grows until a
            // live watch arrives.
            if (!live) {
                if (waitingSince == 0L) waitingSince = SystemClock.elapsedRealtime()
            } else {
                waitingSince = 0L
            }
            // While live, waitingSince is 0 and waitedMs equals the device uptime; build reads it
            // only while loading.
            val model = Model(prefs.loggedIn, cache, live, SystemClock.elapsedRealtime() - waitingSince, cfg, palette(context, cfg.theme))
            // The first pass uses cached bitmaps only, so the widget updates without waiting on
            // the network.
            var bubbleMap = loadIcons(context, model, true)
            renderPaint(ids, mgr, context, model, bubbleMap)
            // Paint again once the missing icons have been fetched.
            if (bubbleMap.size < iconCount(model)) {
                bubbleMap = loadIcons(context, model, false)
                renderPaint(ids, mgr, context, model, bubbleMap)
            }
        }

        /**
         * Each instance is built from its own options, so differently sized copies get different
         * layouts.
         */
        private fun renderPaint(
            ids: IntArray,
            mgr: AppWidgetManager,
            context: Context,
            model: Model,
            bubbleMap: Map<String, Bitmap>,
        ) {
            for (id in ids) {
                // One failing widget must not stop the others from updating.
                try {
                    mgr.updateAppWidget(id, build(context, model, sizeOf(mgr.getAppWidgetOptions(id)), bubbleMap))
                } catch (t: Throwable) {
                    Log.w(TAG, "render $id", t)
                }
            }
        }

        /** Icons for the shown items and weather slots; [quick] only uses already rendered ones. */
        private suspend fun loadIcons(context: Context, m: Model, quick: Boolean): Map<String, Bitmap> {
            // All item icons are 46 dp, capped at 132 px, even on Small where the skeleton discs
            // are 32 dp.
            val px = px(context, 46)
            val api = context.ptg.api
            // Icons are site-relative: loadItemIcon and loadWxIcon resolve them with Api.absUrl.
            val itemJobs = m.favs.take(12).map { item ->
                scope.async { loadItemIcon(item, m, quick, context, api, px) }
            }
            // Three weather icons at most, matching the Large layout's three rows.
            val wxJobs = weatherOf(m).take(3).map { slot ->
                scope.async { loadWxIcon(context, slot, quick, api) }
            }
            // Loads run concurrently, and icons that fail give null and are dropped. Items sharing
            // an icon and level map to one key.
            return (itemJobs + wxJobs).awaitAll().filterNotNull().toMap()
        }

        /**
         * Builds one instance's views from the model; nothing here touches the network.
         */
        private fun build(context: Context, m: Model, size: Size, bubbles: Map<String, Bitmap>): RemoteViews {
            val layout = when (size) {
                Size.SMALL -> R.layout.widget_shop_small
                Size.MEDIUM -> R.layout.widget_shop_medium
                Size.LARGE -> R.layout.widget_shop_large
            }
            val v = RemoteViews(context.packageName, layout)
            // ---- theme ----
            val p = m.pal
            // The background view also opens the app when tapped outside any cell.
            v.setInt(android.R.id.background, "setBackgroundResource", p.bg)
            v.setOnClickPendingIntent(android.R.id.background, openApp(context))
            v.setTextColor(R.id.w_head, if (size == Size.SMALL) p.text else p.sub)
            // Title + chip exist only on Medium/Large.
            if (size != Size.SMALL) {
                v.setTextColor(R.id.w_title, p.text)
                v.setInt(R.id.w_chip, "setBackgroundResource", p.chip)
            }
            // The refresh chip's tap is attached on every size, including Small.
            v.setOnClickPendingIntent(R.id.w_chip, refreshIntent(context))
            v.setTextColor(R.id.w_timer, p.accent)
            // Before API 31 the spinner keeps its default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                v.setColorStateList(R.id.w_spin, "setIndeterminateTintList", ColorStateList.valueOf(p.accent))
            }
            // ---- status: maintenance label, countdown or spinner ----
            val cache = m.cache
            val maintenance = m.maintenance
            // The countdown length is 0 unless the watch is live and not in maintenance.
            val sec = if (!m.live || maintenance || cache == null) 0L else remain(cache) ?: 0L
            when {
                maintenance -> {
                    // The chronometer is stopped before the fixed maintenance label is set, so the
                    // label is not overwritten.
                    v.setChronometer(R.id.w_timer, SystemClock.elapsedRealtime(), null, false)
                    v.setChronometerCountDown(R.id.w_timer, false)
                    v.setTextViewText(R.id.w_timer, "Bảo trì")
                    v.setViewVisibility(R.id.w_timer, View.VISIBLE)
                    v.setViewVisibility(R.id.w_spin, View.GONE)
                }
                // 999 ms is added so whole seconds round up: 4,500 ms left sets the base 5,499 ms
                // ahead, and the timer shows 0:05, not 0:04.
                m.live && sec > 0L -> {
                    v.setViewVisibility(R.id.w_timer, View.VISIBLE)
                    v.setViewVisibility(R.id.w_spin, View.GONE)
                    val wallMs = cache?.let { remainMs(it) } ?: (sec * 1_000)
                    v.setChronometer(R.id.w_timer, SystemClock.elapsedRealtime() + wallMs + 999, null, true)
                    v.setChronometerCountDown(R.id.w_timer, true)
                }
                else -> {
                    // No countdown: the timer is stopped and hidden, and the spinner shows only
                    // for a logged-in user.
                    v.setChronometer(R.id.w_timer, SystemClock.elapsedRealtime(), null, false)
                    v.setViewVisibility(R.id.w_timer, View.GONE)
                    v.setViewVisibility(R.id.w_spin, if (m.loggedIn && !m.maintenance) View.VISIBLE else View.GONE)
                }
            }
            // ---- head line ----
            val loading = m.loggedIn && !m.live
            // The 3-minute threshold matches schedule's first back-off step, where ticks slow from
            // 20 s to 2 minutes.
            val slowUpdate = loading && m.waitedMs > 180_000L
            val favs = m.favs
            // The first matching branch wins. A logged-in user whose cached watch has not been
            // live for 4 minutes sees the tap-to-refresh prompt.
            val headText = when {
                !m.loggedIn -> if (size == Size.SMALL) "TALDARIO" else "Chưa đăng nhập"
                cache == null -> "Đang tải…"
                slowUpdate -> "Chạm ⟳ để cập nhật"
                loading -> "Đang chờ đợt mới…"
                m.maintenance -> "Đang bảo trì"
                m.noWatch -> "Chưa chọn món"
                favs.isEmpty() -> "Đợt này không có"
                else -> "${favs.size}" + if (size == Size.SMALL) " món yêu thích" else " món đang bán"
            }
            v.setTextViewText(R.id.w_head, headText)
            // ---- body message replacing the icons, if any ----
            val empty = when {
                !m.loggedIn -> "Đăng nhập trong app để xem vật phẩm yêu thích"
                cache == null -> null
                m.maintenance -> "Cửa hàng đang bảo trì — quay lại sau"
                m.noWatch -> "Chưa chọn vật phẩm yêu thích — chạm để chọn"
                favs.isEmpty() && !loading -> "Đợt này chưa có món yêu thích nào"
                else -> null
            }
            // Placeholder cells while nothing usable is known yet.
            val placeholder = m.loggedIn && (cache == null || (loading && !m.noWatch))
            v.setViewVisibility(R.id.w_empty, if (empty == null) View.GONE else View.VISIBLE)
            if (empty != null) {
                v.setTextViewText(R.id.w_empty_text, empty)
                v.setTextColor(R.id.w_empty_text, p.sub)
                // The badge is the logo when logged out, the bell when nothing is chosen, and the
                // bag otherwise.
                v.setImageViewBitmap(R.id.w_empty_img, badge(context, m, if (!m.loggedIn) 0 else if (m.noWatch) 1 else 2))
            }
            // Waiting with a cached watch dims the icons and names.
            val dimmed = loading && !placeholder
            // Capacity equals the number of cells each layout holds.
            val capacity = when (size) {
                Size.SMALL -> 4
                Size.MEDIUM -> 5
                Size.LARGE -> 12
            }
            val shownWeather = weatherOf(m)
            // On Large, weather rows take the third icon row, leaving 8 cells instead of 12.
            val maxIcons = if (size == Size.LARGE) (if (shownWeather.isEmpty()) 12 else 8) else capacity
            // Placeholder cells are null, so they render as skeleton discs and open the app when
            // tapped.
            val renderCells: List<FavItem?> = if (placeholder) List(when (size) {
                Size.SMALL -> 3; Size.MEDIUM -> 5; Size.LARGE -> 8
            }) { null } else favs.take(maxIcons)
            // Small has four image slots and one caption instead of named cells.
            if (size == Size.SMALL) {
                v.setViewVisibility(R.id.w_icons, if (empty == null) View.VISIBLE else View.GONE)
                for (i in 0 until 4) {
                    val present = empty == null && i < renderCells.size
                    if (present) {
                        v.setViewVisibility(CELL_IMG[i], View.VISIBLE)
                        // The fourth slot turns into "+N" when there are more than four items.
                        val img = if (i == 3 && favs.size > 4) moreBadge(context, m, favs.size - 3)
                            else renderCells[i]?.let { item -> bubbles[key(item)]?.let { withCount(context, m, it, item) } } ?: skel(context, m, 32)
                        v.setImageViewBitmap(CELL_IMG[i], img)
                        // Dimmed icons are drawn at alpha 110 of 255, about 43%.
                        v.setInt(CELL_IMG[i], "setImageAlpha", if (dimmed) 110 else 255)
                        // The "+N" tile gets a null URL, so tapping it opens the app. With 7
                        // favourites it reads "+4".
                        val single = if (i == 3 && favs.size > 4) null else renderCells[i]
                        v.setOnClickPendingIntent(CELL_IMG[i], link(context, single?.let(DeepLinks::itemUrl)))
                    } else {
                        v.setViewVisibility(CELL_IMG[i], View.GONE)
                    }
                }
                // With three favourites the caption is the first name followed by " +2".
                val caption = when {
                    empty != null -> ""
                    placeholder -> "Đang tải…"
                    favs.size == 1 -> favs[0].name
                    favs.isNotEmpty() -> favs.first().name + " +" + (favs.size - 1)
                    else -> ""
                }
                v.setTextViewText(R.id.w_caption, caption)
                v.setTextColor(R.id.w_caption, if (dimmed) p.sub else p.text)
                v.setViewVisibility(R.id.w_caption, if (caption.isEmpty()) View.GONE else View.VISIBLE)
                return v
            }
            // ---- Medium/Large: icon cells with names ----
            v.setViewVisibility(R.id.w_cells, if (empty == null) View.VISIBLE else View.GONE)
            // Large keeps spare cells in a used row INVISIBLE to hold the grid. With 6 items and 8
            // slots, (6+3)/4 = 2 rows, so cells 6 and 7 are invisible and cells 8 to 11 are gone.
            for (i in 0 until capacity) {
                val cell = cellId(i, "")
                val item = renderCells.getOrNull(i)
                if (empty == null && i < renderCells.size) {
                    v.setViewVisibility(cell, View.VISIBLE)
                    val imgId = cellId(i, "_img")
                    val img = item?.let { bubbles[key(it)]?.let { b -> withCount(context, m, b, it) } } ?: skel(context, m, 46)
                    v.setImageViewBitmap(imgId, img)
                    v.setInt(imgId, "setImageAlpha", if (dimmed) 110 else 255)
                    v.setOnClickPendingIntent(cell, link(context, item?.let(DeepLinks::itemUrl)))
                    v.setTextViewText(cellId(i, "_name"), item?.name ?: "")
                    v.setTextColor(cellId(i, "_name"), if (dimmed) p.sub else p.text)
                    // The stock count is drawn into the image by withCount, so the separate stock
                    // view stays hidden.
                    v.setViewVisibility(cellId(i, "_stock"), View.GONE)
                } else {
                    // Keep the row's layout on Large by leaving unused cells invisible.
                    v.setViewVisibility(cell, if (size == Size.LARGE && i < maxIcons && i / 4 < (renderCells.size + 3) / 4) View.INVISIBLE else View.GONE)
                }
            }
            if (size == Size.LARGE) {
                // Row 2 appears only when the 12-cell grid is in use and more than 8 items are
                // shown.
                v.setViewVisibility(R.id.w_row1, if (empty == null && renderCells.size > 4) View.VISIBLE else View.GONE)
                v.setViewVisibility(R.id.w_row2, if (empty == null && maxIcons > 8 && renderCells.size > 8) View.VISIBLE else View.GONE)
                // Ten favourites with weather present give 10 − 8 = 2 extra. When extra is not
                // positive, the view is hidden but its text is still set.
                val extra = favs.size - maxIcons
                v.setViewVisibility(R.id.w_more, if (empty == null && extra > 0) View.VISIBLE else View.GONE)
                v.setTextViewText(R.id.w_more, "+$extra món khác")
                v.setTextColor(R.id.w_more, p.sub)
            }
            // Large: up to three weather rows; Medium: one weather line.
            if (size == Size.LARGE) {
                val rows = intArrayOf(R.id.w_wr0, R.id.w_wr1, R.id.w_wr2)
                v.setViewVisibility(R.id.w_wx_title, if (shownWeather.isEmpty()) View.GONE else View.VISIBLE)
                v.setTextColor(R.id.w_wx_title, p.text)
                // With no cache, weatherOf returns nothing, so the fallback 0 is never compared.
                val currentServer = if (cache != null) nowServer(cache) else 0L
                val serverOffset = cache?.offset ?: 0L
                for (i in rows.indices) {
                    val s = shownWeather.getOrNull(i)
                    v.setViewVisibility(rows[i], if (s == null) View.GONE else View.VISIBLE)
                    if (s == null) continue
                    v.setOnClickPendingIntent(rows[i], link(context, DeepLinks.weatherUrl(s)))
                    v.setImageViewBitmap(res(context, "w_wr${i}_bg"), wxBg(context, s.color))
                    val img = bubbles["wx:${s.icon}"] ?: skel(context, m, 26)
                    v.setImageViewBitmap(res(context, "w_wr${i}_img"), img)
                    v.setTextViewText(res(context, "w_wr${i}_name"), s.name + (if (s.zone.isBlank()) "" else " · " + s.zone))
                    val active = s.startsAt <= currentServer
                    // Subtracting the offset turns server epoch seconds back into device time
                    // before hm formats them in the local time zone.
                    val sub = if (active) "Đến ${hm(s.endsAt - serverOffset)}"
                        else "${hm(s.startsAt - serverOffset)} – ${hm(s.endsAt - serverOffset)}"
                    v.setTextViewText(res(context, "w_wr${i}_sub"), sub)
                    val tag = if (active) "ĐANG DIỄN RA" else "SẮP TỚI"
                    // Tag, name, sub and image ids are resolved by name per row index, for example
                    // "w_wr1_tag".
                    val tagId = res(context, "w_wr${i}_tag")
                    v.setTextViewText(tagId, tag)
                    v.setInt(tagId, "setBackgroundResource", R.drawable.widget_chip_glass)
                }
            } else {
                // Medium shows only the first slot, which is a running one whenever any slot is
                // running, plus a "+N" count of the rest.
                val next = shownWeather.firstOrNull()
                val showWeather = empty == null && next != null
                v.setViewVisibility(R.id.w_wx, if (showWeather) View.VISIBLE else View.GONE)
                if (next != null) {
                    val now = if (cache != null) nowServer(cache) else 0L
                    val offset = cache?.offset ?: 0L
                    v.setOnClickPendingIntent(R.id.w_wx, link(context, DeepLinks.weatherUrl(next)))
                    v.setImageViewBitmap(R.id.w_wx_img, bubbles["wx:${next.icon}"] ?: skel(context, m, 16))
                    val more = if (shownWeather.size > 1) "  +" + (shownWeather.size - 1) else ""
                    val lead = if (next.startsAt <= now) "Đang diễn ra · " else "Sắp tới · "
                    val tail = if (next.startsAt <= now) "đến ${hm(next.endsAt - offset)}" else "${hm(next.startsAt - offset)}–${hm(next.endsAt - offset)}"
                    v.setTextViewText(R.id.w_wx_text, lead + next.name + (if (next.zone.isBlank()) "" else " · " + next.zone) + " · " + tail + more)
                    v.setTextColor(R.id.w_wx_text, p.sub)
                }
            }
            return v
        }

        /**
         * Takes epoch seconds and formats hours and minutes in the device's default locale and
         * time zone.
         */
        private fun hm(ts: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts * 1000))

        /** Number of icons a fully loaded render shows. */
        private fun iconCount(m: Model) =
            m.favs.take(12).size + weatherOf(m).take(3).size

        /** Weather slots not yet over, running ones first, then by start. */
        private fun weatherOf(m: Model): List<WxSlot> {
            // Weather hidden in the config means an empty list, which also collapses the weather
            // title and rows.
            val cache = m.cache
            if (cache == null || !m.cfg.weather) return emptyList()
            val now = nowServer(cache)
            // With now = 150, slots A (100–500), B (50–200) and C (900–1,000) order as B, A, C:
            // running ones first, each group by start.
            return cache.watch.weather.filter { it.endsAt > now }.sortedWith(
                compareBy<WxSlot>({ if (it.startsAt <= now) 0 else 1 }, { it.startsAt })
            )
        }

        /** Round icon for the empty state: 0 = logo, 1 = bell, otherwise bag. */
        private fun badge(context: Context, m: Model, kind: Int): Bitmap {
            // The cache key carries the kind, accent colour and size, so a theme change draws a
            // new badge.
            val px = px(context, 30)
            val cacheKey = "badge:" + kind + ":" + m.pal.accent + ":" + px
            bitmaps[cacheKey]?.let { return it }
            val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val f = px.toFloat()
            val c = f / 2f
            canvas.drawCircle(c, c, c, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = m.pal.skel })
            val res = when (kind) {
                0 -> R.drawable.widget_logo
                1 -> R.drawable.ic_island_bell
                else -> R.drawable.ic_island_bag
            }
            ContextCompat.getDrawable(context, res)?.mutate()?.let { d ->
                if (kind != 0) d.setTint(m.pal.accent)
                val inset = (f * (if (kind == 0) 0.14f else 0.24f)).toInt()
                d.setBounds(inset, inset, px - inset, px - inset)
                d.draw(canvas)
            }
            bitmaps.put(cacheKey, out)
            return out
        }

        /** Item icon inside a rarity-coloured disc with a ring; plain when [rarity] is null. */
        fun bubble(source: Bitmap, size: Int, rarity: String?, ring: Int): Bitmap {
            // Stroke is 5% of the size and the disc radius is reduced by half the stroke, keeping
            // the ring inside the bitmap. At 92 px: stroke 4.6, radius 43.7, icon inset 14.72 px.
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val f = size.toFloat()
            val c = f / 2f
            val stroke = 0.05f * f
            if (rarity != null) {
                val r = c - stroke / 2
                canvas.drawCircle(c, c, r, Rarity.paint(rarity, f))
                canvas.drawCircle(c, c, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = stroke
                    color = ring
                })
            }
            val inset = if (rarity != null) 0.16f * f else 0f
            canvas.drawBitmap(source, Rect(0, 0, source.width, source.height),
                RectF(inset, inset, f - inset, f - inset), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            return out
        }

        /** Weather icon on a translucent white disc. */
        fun wxBubble(source: Bitmap, size: Int, accent: Int): Bitmap {
            val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            val r = size / 2f
            // White at alpha 0x40, about 25% opacity.
            c.drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40FFFFFF })
            val inset = size * 0.12f
            c.drawBitmap(source, Rect(0, 0, source.width, source.height), RectF(inset, inset, size - inset, size - inset), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            return b
        }

        /** Gradient background of a weather row, from [color] towards a dark tone. */
        private fun wxBg(context: Context, color: Int): Bitmap {
            // Cached by colour alone; density does not change within a process, so the size is
            // stable.
            val cacheKey = "wxbg:$color"
            bitmaps[cacheKey]?.let { return it }
            // Sized from density / 2, so density 3.0 gives 450×60 px; the floor is 150×20 px.
            val scale = context.resources.displayMetrics.density / 2f
            val w = (300 * scale).toInt().coerceAtLeast(150)
            val h = (40 * scale).toInt().coerceAtLeast(20)
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, color,
                blend(color, 0xFF1F1D2B.toInt(), 0.45f), Shader.TileMode.CLAMP)
            val r = scale * 12f
            canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, paint)
            bitmaps.put(cacheKey, out)
            return out
        }

        /** Mixes [to] into [from] by [t] per colour channel. */
        private fun blend(from: Int, to: Int, t: Float): Int {
            // Mixes per channel and drops alpha, so the result is opaque. Red 0xFF blended halfway
            // to 0x00 gives 127.
            fun ch(shift: Int) = ((to shr shift and 0xff) * t + (1 - t) * (from shr shift and 0xff)).toInt()
            return Color.rgb(ch(16), ch(8), ch(0))
        }

        /** Icon shrunk below a stock-count pill, when stock display is on. */
        private fun withCount(context: Context, m: Model, src: Bitmap, item: FavItem): Bitmap {
            // When stock display is off or the stock is zero or less, the source bitmap is
            // returned unchanged.
            if (!m.cfg.stock || item.stock <= 0) return src
            val label = if (item.stock > 999) "999+" else item.stock.toString()
            // The key includes every input that changes the pixels, so a changed label or colour
            // draws a new bitmap.
            val cacheKey = "cnt:" + key(item) + "|" + m.cfg.rarity + "|" + m.pal.ring + "|" + src.width + "|" +
                label + "|" + m.pal.badgeBg + "|" + m.pal.edge
            bitmaps[cacheKey]?.let { return it }
            val w = src.width
            val out = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val f = w.toFloat()
            // The pill is 36% of the width tall and the icon shrinks to sit under its lower part.
            // At 92 px: pill 33.12, top 14.9, icon side 77.1.
            val pillH = 0.36f * f
            val top = 0.45f * pillH
            val side = f - top
            canvas.drawBitmap(src, Rect(0, 0, src.width, src.height),
                RectF((f - side) / 2, top, (side + f) / 2, f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = m.pal.badgeText
                textSize = 0.72f * pillH
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }
            // The pill is at least 1.15 pill-heights wide, grows with the text and never exceeds
            // the bitmap width.
            val pillW = max(1.15f * pillH, 0.6f * pillH + text.measureText(label)).coerceAtMost(f)
            val pill = RectF((f - pillW) / 2, 0f, (pillW + f) / 2, pillH)
            val r = pillH / 2
            // An outer pill in the edge colour, then one inset by 3.5% in the badge colour, draws
            // a border of that width.
            canvas.drawRoundRect(pill, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = m.pal.edge })
            val inset = f * 0.035f
            pill.inset(inset, inset)
            canvas.drawRoundRect(pill, pill.height() / 2, pill.height() / 2,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = m.pal.badgeBg })
            // Offsetting by half of ascent plus descent centres the glyphs vertically on the pill.
            canvas.drawText(label, pill.centerX(), pill.centerY() - (text.ascent() + text.descent()) / 2, text)
            bitmaps.put(cacheKey, out)
            return out
        }

        suspend fun loadItemIcon(
            item: FavItem,
            model: Model,
            cachedOnly: Boolean,
            context: Context,
            api: Api,
            itemPx: Int,
        ): Pair<String, Bitmap>? {
            // The cache key adds the rarity flag and ring colour because the bubble depends on
            // them. The returned key is plain key(item), which build looks up.
            val k = key(item).let { "$it|${model.cfg.rarity}|${model.pal.ring}" }
            var bmp = bitmaps[k]
            // In quick mode a missing icon returns null without any network call.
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
            return if (bmp != null) Pair(key(item), bmp) else null
        }

        suspend fun loadWxIcon(context: Context, slot: WxSlot, cachedOnly: Boolean, api: Api): Pair<String, Bitmap>? {
            // Weather icons are 26 dp, also capped at 132 px.
            val size = px(context, 26)
            val ck = "wx:${slot.icon}|${slot.color}"
            var bmp = bitmaps[ck]
            if (bmp == null && !cachedOnly) {
                val raw = fetchBitmap(context, api.absUrl(slot.icon), size)
                if (raw != null) {
                    bmp = wxBubble(raw, size, slot.color)
                    bitmaps.put(ck, bmp)
                }
            }
            // The map key drops the colour, so build finds the icon as "wx:" plus the icon name.
            return if (bmp != null) Pair("wx:${slot.icon}", bmp) else null
        }

        /**
         * An empty URL, a failed stream or a bitmap that does not decode gives null, as does
         * exceeding 4 s. The result is scaled to a px×px square whatever the source's aspect.
         */
        suspend fun fetchBitmap(context: Context, url: String, px: Int): Bitmap? {
            if (url.isBlank()) return null
            return withTimeoutOrNull(4_000L) {
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
                    ?.let { Bitmap.createScaledBitmap(it, px, px, true) }
            }
        }

        /** Plain placeholder disc in the skeleton colour. */
        private fun skel(context: Context, m: Model, dp: Int): Bitmap = px(context, dp).let { px ->
            val key = "skel:${m.pal.skel}:$px"
            // Discs are cached per colour and pixel size, so the 32, 46, 26 and 16 dp variants
            // each draw once.
            bitmaps[key] ?: Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).also { b ->
                val c = Canvas(b); val r = px / 2f; val paint = Paint(Paint.ANTI_ALIAS_FLAG); paint.color = m.pal.skel
                c.drawCircle(r, r, r, paint); bitmaps.put(key, b)
            }
        }

        /** A "+N" tile for the items that do not fit. */
        private fun moreBadge(context: Context, m: Model, extra: Int): Bitmap = px(context, 32).let { px ->
            val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            // Not cached, since N changes with the favourite count.
            val canvas = Canvas(out)
            val c = px / 2f
            canvas.drawCircle(c, c, c, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = m.pal.ring })
            // The accent overlay at alpha 60 of 255 sits at 90% of the radius, leaving a
            // ring-coloured rim.
            canvas.drawCircle(c, c, c * 0.9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = m.pal.accent; alpha = 60 })
            val label = "+$extra"
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = m.pal.text; textSize = px * 0.36f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
            canvas.drawText(label, c, c - (text.descent() + text.ascent()) / 2f, text)
            out
        }

        /**
         * Thresholds are in dp. Min width 170 gives Small; min width 260 with max height 300 gives
         * Large; 260 with max height 200 gives Medium.
         */
        private fun sizeOf(options: Bundle): Size {
            val w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            // unknown options → middle size
            if (w == 0 && h == 0) return Size.MEDIUM
            if (w in 1..179 || minHeight in 1..109) return Size.SMALL
            return if (h < 240 || w < 250) Size.MEDIUM else Size.LARGE
        }

        /**
         * offset is in seconds and added to the device clock to estimate server time.
         */
        class Cached(val watch: FavWatch, val offset: Long)

        /**
         * A snapshot built once per render and shared by every instance and both paint passes.
         */
        class Model(
            val loggedIn: Boolean,
            val cache: Cached?,
            val live: Boolean,
            val waitedMs: Long,
            val cfg: WidgetConfig,
            val pal: Pal
        ) {
            /**
             * With no cache, favs is empty, maintenance is false and noWatch is false, since null
             * == 0 is false.
             */
            val watch: FavWatch? get() = cache?.watch
            val favs: List<FavItem> get() = watch?.favorites.orEmpty()

            /** False while no watch is cached. */
            val maintenance: Boolean get() = watch?.maintenance == true

            /** The cached watch has no watched item configured. */
            val noWatch: Boolean get() = watch?.watchCount == 0
        }

        /**
         * bg and chip are drawable resource ids; the others are ARGB colours.
         */
        class Pal(val bg: Int, val chip: Int, val text: Int, val sub: Int, val accent: Int, val skel: Int, val ring: Int, val badgeBg: Int, val badgeText: Int, val edge: Int)

        /**
         * Chosen per instance by sizeOf from its dp bounds.
         */
        enum class Size {
            SMALL,
            MEDIUM,
            LARGE
        }
    }

}
