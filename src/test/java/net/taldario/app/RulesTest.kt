/*
 * Checks the data rules behind the shop jobs: parsing of the shop-watch answer and the site's
 * other blocks, ShopRepo's live-watch test, cache, disk fallback and overlay notice, how ApiResult
 * judges answers, how configs and prefs clean their values, the seed alarm's end time, the push
 * channel choice, the cutout neck width and the image-cache trim. Before each test, fresh starts
 * Backend and clears ShopRepo, so no cached watch, saved copy or clock offset carries over between
 * tests. Network cases call app.api against Backend and sign in first where the endpoint needs a
 * session.
 */
package net.taldario.app

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.Rect
import coil.imageLoader
import coil.memory.MemoryCache
import kotlinx.coroutines.runBlocking
import net.taldario.app.data.ApiResult
import net.taldario.app.data.FavItem
import net.taldario.app.data.FavSlot
import net.taldario.app.data.FavWatch
import net.taldario.app.data.OverlayConfig
import net.taldario.app.data.ShopRepo
import net.taldario.app.data.WidgetConfig
import net.taldario.app.data.UserInfo
import net.taldario.app.data.Wallet
import net.taldario.app.data.parseFavWatch
import net.taldario.app.data.parseShopBlock
import net.taldario.app.data.parseTopics
import net.taldario.app.data.parseUser
import net.taldario.app.data.parseWallet
import net.taldario.app.overlay.CutoutInfo
import net.taldario.app.push.NotificationHelper
import net.taldario.app.push.SeedSlotClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data rules the jobs rest on: the watch, ShopRepo, the API's answers, configs, prefs and the alarm clock. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Runs before every test; without ShopRepo.forget a watch cached by an earlier test would come
     * back from fetch and break the assertSame and fallback checks.
     */
    @Before fun fresh() {
        Backend.start()
        ShopRepo.forget()
    }

    @Test fun parseFavWatchReadsKeysColoursAndMaintenance() {
        // A favourite's key is hkey when it is non-empty and key otherwise, so "k" and "h2" come
        // out. Both "#1E90FF" and the eight-digit "801E90FF" read as opaque 0xFF1E90FF, and the
        // unreadable "sky" falls back to 0xFF7FB6FF. The non-object slot "x" is dropped.
        val w = parseFavWatch(JSONObject("""{"server_now":100,"favorites":[{"kind":"seed","name":"A","key":"k","hkey":""},{"kind":"tool","key":"k2","hkey":"h2"}],
            "weather":[{"color":"#1E90FF"},{"color":"801E90FF"},{"color":"sky"}],
            "slots":{"seed":{"unavailable":true,"remain_sec":5},"tool":{"unavailable":true},"decor":{"unavailable":true},"x":3}}"""))
        assertEquals(listOf("k", "h2"), w.favorites.map { it.key })
        assertEquals(listOf(0xFF1E90FF.toInt(), 0xFF1E90FF.toInt(), 0xFF7FB6FF.toInt()), w.weather.map { it.color })
        assertEquals(setOf("seed", "tool", "decor"), w.slots.keys)
        // A watch with no count in the JSON reads as -1.
        assertEquals(-1, w.watchCount)
        assertTrue(w.maintenance)
        // Maintenance needs all three of seed, tool and decor unavailable; seed and tool alone
        // give false.
        assertFalse(parseFavWatch(JSONObject("""{"slots":{"seed":{"unavailable":true},"tool":{"unavailable":true}}}""")).maintenance)
    }

    @Test fun theSitesOtherBlocksParseWithTheirFallbacks() {
        val api = app.api
        assertNull(parseShopBlock("seed", null, api))
        // The bare 7 in items is not an object and is skipped, so one item is left. The missing
        // remain time reads as 0, and the icon path is resolved against Backend.site without
        // doubling the slash.
        val block = parseShopBlock("seed", JSONObject("""{"title":"Hạt","items":[{"name":"Xoài","icon":"/icons/m.png"},7]}"""), api)!!
        assertEquals(0, block.remainSec)
        assertEquals(listOf(Backend.site + "icons/m.png"), block.items.map { it.icon })
        // Seed topics come before weather ones, and available before comingSoon within a kind. The
        // "other" kind and the empty key are dropped. A missing label falls back to the key ("b"),
        // but an empty label stays empty ("w"). A topic counts as subscribed through its own
        // status or through prefs.subscribed_topics; comingSoon ones are not.
        val topics = parseTopics(JSONObject("""{"prefs":{"subscribed_topics":["b"]},"topics":{
            "weather":{"available":[{"key":"w","label":""}]},
            "seed":{"comingSoon":[{"key":"c","name":"C","comingSoon":true}],"available":[{"key":"a","label":"A","status":true},{"key":"b"},{"key":""}]},
            "other":{"available":[{"key":"o"}]}}}"""), api)
        assertEquals(listOf("a", "b", "c", "w"), topics.map { it.key })
        assertEquals(listOf("A", "b", "C", ""), topics.map { it.name })
        assertEquals(listOf(true, true, false, false), topics.map { it.subscribed })
        // A blank display_name falls back to the username, and the avatar path is made absolute.
        assertEquals(UserInfo("tanaka", "t@x.vn", Backend.site + "a.png"),
            parseUser(JSONObject("""{"display_name":" ","username":"tanaka","email":"t@x.vn","avatar":"/a.png"}"""), api))
        // With only coins_paid present, every other Wallet field takes its default.
        assertEquals(Wallet(5, 0, "free", "Hội viên FREE", "", false), parseWallet(JSONObject("""{"coins_paid":5}""")))
    }

    @Test fun aWatchIsLiveWhileItsFirstSlotRuns() {
        // One favourite of the given kind at a watch time of 1000. The slot, when given, is filed
        // under that same kind.
        fun watch(slot: FavSlot?, kind: String = "seed", maintenance: Boolean = false) =
            FavWatch(listOf(FavItem(kind, "n", 1, "", "", "k")), slot?.let { mapOf(kind to it) } ?: emptyMap(), 1000, 1, emptyList(), maintenance)
        // A slot with 30 s left counts from the watch's 1000, so it runs until 1030: it is live at
        // 1012 and over at 1031.
        assertTrue(ShopRepo.isLiveWatch(watch(FavSlot(30, 0, "", false)), now = 1012))
        assertFalse(ShopRepo.isLiveWatch(watch(FavSlot(30, 0, "", false)), now = 1031))
        // A slot with an absolute end of 1100 is live at 1099. The same slot with its flag set is
        // not live even at 1000.
        assertTrue(ShopRepo.isLiveWatch(watch(FavSlot(0, 1100, "", false)), now = 1099))
        assertFalse(ShopRepo.isLiveWatch(watch(FavSlot(0, 1100, "", true)), now = 1000))
        assertFalse(ShopRepo.isLiveWatch(watch(null), now = 1000))
        // A watch with no slot is dead, unless it is in maintenance.
        assertTrue(ShopRepo.isLiveWatch(watch(null, maintenance = true), now = 1000))
    }

    @Test fun fetchCachesPersistsAndTellsTheOverlay() {
        // The shop-watch endpoint needs a session.
        Backend.signIn("repo")
        val heard = mutableListOf<String>()
        // Records the source of each fetch the overlay listener is told about.
        ShopRepo.overlay = ShopRepo.Listener { _, source -> heard += source }
        try {
            val first = runBlocking { ShopRepo.fetch(app, "widget") }
            assertTrue(first.ok)
            // The copy saved to prefs carries a wall-clock stamp in seconds, but the returned JSON
            // does not, so the stamp goes only on the stored copy.
            val saved = JSONObject(app.prefs.lastShopWatch!!)
            assertTrue(System.currentTimeMillis() / 1000 - saved.getLong("_saved_wall") in 0..2)
            assertFalse(first.json.has("_saved_wall"))
            // Backend's server time is the device clock, so the offset stays within 2 s.
            assertTrue(kotlin.math.abs(ShopRepo.clockOffset!!) <= 2)
            // A second fetch within the default max age returns the very same cached result.
            assertSame(first, runBlocking { ShopRepo.fetch(app, "widget") })
            runBlocking { ShopRepo.fetch(app, "overlay", maxAgeMs = 0) }
            // Only the "widget" fetch reached the listener: a fetch made for "overlay" is not
            // reported back to the overlay.
            assertEquals(listOf("widget"), heard)
        } finally {
            // Other tests must not inherit the listener.
            ShopRepo.overlay = null
        }
    }

    @Test fun fetchFallsBackToFreshDiskDataAndForgetsTheOldSession() {
        Backend.signIn("repo")
        // The third argument is maxAgeMs; 0 forces a network call.
        runBlocking { ShopRepo.fetch(app, "widget", 0) }
        Backend.stop()
        try {
            val offline = runBlocking { ShopRepo.fetch(app, "widget", 0) }
            assertTrue(offline.ok)
            // With Backend down, fetch serves the saved copy marked _from_disk.
            assertTrue(offline.json.getBoolean("_from_disk"))
            // Backdating the saved stamp by 60 s makes the copy too old, so the offline fetch
            // reports a network error instead.
            app.prefs.lastShopWatch = JSONObject(app.prefs.lastShopWatch!!).put("_saved_wall", System.currentTimeMillis() / 1000 - 60).toString()
            assertTrue(runBlocking { ShopRepo.fetch(app, "widget", 0) }.networkError)
        } finally {
            Backend.start()
        }
        // The session lives in WebView cookies; clearing them signs the app out.
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        assertEquals("unauthorized", runBlocking { ShopRepo.fetch(app, "widget", 0) }.error)
        // An unauthorized answer also wipes the saved watch.
        assertNull(app.prefs.lastShopWatch)
    }

    @Test fun apiResolvesSiteUrlsAndJudgesAnswers() {
        val api = app.api
        // Site paths become absolute; full URLs and the empty string pass through unchanged.
        assertEquals(Backend.site + "icons/a.png", api.absUrl("/icons/a.png"))
        assertEquals("https://cdn.example/a.png", api.absUrl("https://cdn.example/a.png"))
        assertEquals("", api.absUrl(""))
        // A 204 with an empty body is ok, but an explicit "ok": false makes a 200 fail.
        assertTrue(ApiResult(204, JSONObject()).ok)
        assertFalse(ApiResult(200, JSONObject().put("ok", false)).ok)
        // The icon file answers 200 but is not JSON, so the result is not ok.
        val notJson = runBlocking { api.get("../icons/a.png") }
        assertEquals(200, notJson.code)
        assertFalse(notJson.ok)
        // Without signIn there is no session, so the API answers unauthorized with its Vietnamese
        // message.
        val signedOut = runBlocking { api.get("native/shop-watch") }
        assertEquals("unauthorized", signedOut.error)
        assertEquals("Chưa đăng nhập", signedOut.message)
        assertEquals("Mất kết nối", ApiResult(0, JSONObject(), networkError = true).message)
    }

    @Test fun configsFromJsonFallBackToSafeValues() {
        // With style "stack", stock is forced off. The unknown size, max and theme fall back to
        // their defaults.
        val stack = OverlayConfig.fromJson("""{"style":"stack","size":"xl","max":40,"stock":true,"theme":"neon"}""")
        assertEquals(OverlayConfig(style = "stack", stock = false), stack)
        assertFalse(stack.showStock)
        // Text that is not JSON gives the default config.
        assertEquals(OverlayConfig(), OverlayConfig.fromJson("not json"))
        val base = WidgetConfig(theme = "ocean", stock = false)
        // The unknown theme keeps the base's "ocean", the given weather flag wins, and fields left
        // out keep the base values.
        assertEquals(WidgetConfig(theme = "ocean", stock = false, weather = false), WidgetConfig.fromJson(JSONObject("""{"theme":"neon","weather":false}"""), base))
    }

    @Test fun prefsMigrateAndKeepTheirValuesInBounds() {
        val sp = app.getSharedPreferences("ptg_prefs", 0)
        // Writes a schema-1 config with a theme that migrate must replace.
        sp.edit().putInt("settings_schema", 1).putString("overlay_config", """{"theme":"neon","style":"stack"}""").commit()
        app.prefs.migrate()
        assertEquals(2, sp.getInt("settings_schema", 0))
        // Migration raises the schema to 2 and turns the "neon" theme into "dark".
        assertEquals("dark", JSONObject(sp.getString("overlay_config", null)!!).getString("theme"))
        app.prefs.urgentSlotKeys = setOf(" seed", "seed", "", "tool ")
        // Keys are trimmed, blanks dropped and duplicates merged.
        assertEquals(setOf("seed", "tool"), app.prefs.urgentSlotKeys)
        app.prefs.setOverlayPos(true, Pair(0.5f, 1.2f))
        // A y of 1.2 is outside the 0..1 range, so it reads back as null; 1f is still accepted.
        assertNull(app.prefs.overlayPos(true))
        app.prefs.setOverlayPos(true, Pair(0.5f, 1f))
        assertEquals(Pair(0.5f, 1f), app.prefs.overlayPos(true))
    }

    @Test fun theAlarmEndsAtThePayloadsSlotEndWithinItsBounds() {
        val now = System.currentTimeMillis()
        // ends_at is in seconds and comes back in milliseconds.
        assertEquals((now / 1000 + 120) * 1000, SeedSlotClock.resolveEndsAtMs(mapOf("ends_at" to "${now / 1000 + 120}")))
        // endsAt is already in milliseconds. The 50 ms tolerance covers the time between reading
        // now and the call.
        assertEquals(now + 90_000, SeedSlotClock.resolveEndsAtMs(mapOf("endsAt" to "${now + 90_000}")), 50.0)
        // An end already past is pushed out to the minimum alarm length, and one an hour away is
        // cut to the maximum.
        assertEquals(now + SeedSlotClock.MIN_ALARM_MS, SeedSlotClock.resolveEndsAtMs(mapOf("ends_at" to "${now / 1000 - 5}")), 50.0)
        assertEquals(now + SeedSlotClock.MAX_ALARM_MS, SeedSlotClock.resolveEndsAtMs(mapOf("slot_ends_at" to "${now / 1000 + 3600}")), 50.0)
        // With no payload, the end comes from the saved watch: 100 s left at server_now equal to
        // now gives now + 100 000 ms.
        app.prefs.lastShopWatch = """{"server_now":${now / 1000},"slots":{"seed":{"remain_sec":100}}}"""
        assertEquals(now + 100_000, SeedSlotClock.resolveEndsAtMs(null, app), 1000.0)
        // 10:57:30 in Ho Chi Minh City (UTC+7) ends at 11:00:00.
        val t = java.time.ZonedDateTime.of(2026, 12, 17, 10, 57, 30, 0, java.time.ZoneId.of("Asia/Ho_Chi_Minh")).toEpochSecond()
        assertEquals(t + 150, SeedSlotClock.seedEndsAtSec(t * 1000))
    }

    /**
     * Kotlin does not widen Long to Double, so JUnit's delta overload cannot take these Long
     * values without this helper.
     */
    private fun assertEquals(expected: Long, actual: Long, delta: Double) = assertEquals(expected.toDouble(), actual.toDouble(), delta)

    @Test fun pushTypesPickTheirChannelAndUrgentSeedsNeedTheAlarm() {
        // Each type gets its own soft channel, an empty type goes to the general one, and
        // shop_alarm goes to the urgent channel.
        assertEquals("ptg_gift_push_soft", NotificationHelper.channelFor(app, "GIFT_NEW"))
        assertEquals("ptg_general_push_soft", NotificationHelper.channelFor(app, ""))
        assertEquals(NotificationHelper.CH_URGENT, NotificationHelper.channelFor(app, "shop_alarm"))
        // The urgency value is matched regardless of case.
        assertTrue(NotificationHelper.isUrgentPayload(mapOf("urgency" to "URGENT")))
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Even with the notification permission granted, an urgent seed push posts nothing
        // directly to NotificationManager.
        NotificationHelper.showFromData(app, mapOf("urgency" to "alarm", "type" to "seed", "title" to "x"))
        assertEquals(0, org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).size())
    }

    @Test fun theIslandHugsACentredHoleWithinItsNeckBounds() {
        fun neck(shape: CutoutInfo.Shape, w: Int, h: Int, side: CutoutInfo.Side = CutoutInfo.Side.CENTER) =
            CutoutInfo(side, shape, Rect(0, 0, w, h), 72).neckWidthPx(3f)
        assertEquals(120, neck(CutoutInfo.Shape.MOLE, 90, 90))
        // A 20 px hole still gets 78 px, and a 400 px one is held to 216.
        assertEquals(78, neck(CutoutInfo.Shape.MOLE, 20, 20))
        assertEquals(216, neck(CutoutInfo.Shape.MOLE, 400, 90))
        assertEquals(115, neck(CutoutInfo.Shape.WATERDROP, 40, 100))
        // A cutout on the left side gives no neck.
        assertEquals(0, neck(CutoutInfo.Shape.MOLE, 90, 90, CutoutInfo.Side.LEFT))
    }

    @Test fun memoryTrimClearsTheImageCache() {
        val cache = app.imageLoader.memoryCache!!
        fun fill() = cache.set(MemoryCache.Key("icon"), MemoryCache.Value(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        fill()
        // UI_HIDDEN clears the memory cache, level 0 leaves it alone, and onLowMemory empties it.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertNull(cache[MemoryCache.Key("icon")])
        fill()
        app.onTrimMemory(0)
        assertNotNull(cache[MemoryCache.Key("icon")])
        app.onLowMemory()
        assertEquals(0, cache.size)
    }
}
