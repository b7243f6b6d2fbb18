/*
 * Robolectric tests of the home-screen shop widget. Each test places widgets at small, medium or
 * large sizes: the launcher binds each one, and the update broadcast then runs ShopWidgetProvider.
 * The test then polls the rendered views until the expected text appears. Backend supplies sign-in
 * and the served JSON, and Backend.withData changes a file only for its block. Setup must start
 * the backend and clear the provider's static caches before any widget is placed.
 */
package net.taldario.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.util.concurrent.TimeUnit
import net.taldario.app.widget.ShopWidgetProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: a loaded icon is opaque where the skeleton disc is not
class WidgetTest {
    @get:org.junit.Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()
    private val mgr get() = AppWidgetManager.getInstance(app)

    @Before fun freshWidgetState() {
        Backend.start()
        ShopWidgetProvider.clearCache(app) // the provider's caches are static: start each test without the last one's
        shadowOf(mgr).setAllowedToBindAppWidgets(true)
        // With this on, each update builds the widget's view anew, so getViewFor returns the
        // latest rendering.
        shadowOf(mgr).setAlwaysRecreateViewsDuringUpdate(true)
    }

    /**
     * JUnit creates a new test instance for every test, so widget ids restart at 1 in each test.
     */
    private var placed = 0

    /** A widget placed on the home screen at [w]×[h] dp: bound by the launcher, then the system's update broadcast. */
    private fun place(w: Int, h: Int): Int {
        val id = ++placed
        mgr.bindAppWidgetIdIfAllowed(id, ComponentName(app, ShopWidgetProvider::class.java), Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h)
            // Max height equals min height, so h is the widget's exact height, while w is only its
            // minimum width.
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h)
        })
        // setClass makes the broadcast explicit, so only the provider receives it.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ShopWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /**
     * This returns null until the widget has rendered or if the view id is absent, which is why
     * the tests poll with await.
     */
    private fun view(id: Int, viewId: Int): View? = shadowOf(mgr).getViewFor(id)?.findViewById(viewId)
    private fun text(id: Int, viewId: Int) = (view(id, viewId) as? TextView)?.text?.toString()
    /**
     * Every read of these getters places a new widget, so Triple(small, medium, large) places ids
     * 1, 2 and 3 in that order.
     */
    private val small get() = place(100, 100)
    private val medium get() = place(250, 180)
    private val large get() = place(300, 400)

    @Test fun signedOutEverySizeAsksToSignIn() {
        val (s, m, l) = Triple(small, medium, large)
        // The small size shows the brand name where the medium and large sizes show the signed-out
        // heading.
        await { text(s, R.id.w_head) == "TALDARIO" && text(m, R.id.w_head) == "Chưa đăng nhập" && text(l, R.id.w_head) == "Chưa đăng nhập" }
        assertEquals("Đăng nhập trong app để xem vật phẩm yêu thích", text(l, R.id.w_empty_text))
    }

    @Test fun signedInItShowsTheFavouritesCountdownAndWeather() {
        Backend.signIn("widget-user")
        val (s, m, l) = Triple(small, medium, large)
        // The small size counts favourites, while the larger sizes count items on sale.
        await { text(m, R.id.w_head) == "3 món đang bán" && text(l, R.id.w_head) == "3 món đang bán" && text(s, R.id.w_head) == "3 món yêu thích" }
        assertEquals("Hạt Dưa Hấu +2", text(s, R.id.w_caption))
        await {
            val icon = ((view(m, R.id.w_c1_img) as ImageView).drawable as BitmapDrawable).bitmap
            // This polls until the second card's bitmap is opaque at a point centred horizontally
            // and two-thirds of the way down.
            Color.alpha(icon.getPixel(icon.width / 2, icon.height * 2 / 3)) == 255
        }
        assertEquals(listOf("Hạt Dưa Hấu", "Hạt Xoài", "Bình Tưới Vàng"), listOf(R.id.w_c0_name, R.id.w_c1_name, R.id.w_c2_name).map { text(m, it) })
        assertEquals(View.VISIBLE, view(m, R.id.w_timer)!!.visibility)
        assertEquals(View.GONE, view(m, R.id.w_spin)!!.visibility)
        assertTrue(text(m, R.id.w_wx_text)!!, text(m, R.id.w_wx_text)!!.contains("Mưa") || text(m, R.id.w_wx_text)!!.contains("Cầu vồng"))
        assertEquals(View.VISIBLE, view(l, R.id.w_wr0)!!.visibility)
        assertEquals(View.VISIBLE, view(l, R.id.w_wr1)!!.visibility)

        view(m, R.id.w_c1)!!.performClick()
        assertEquals("/app/shop/seed/mango", shadowOf(app).nextStartedActivity.getStringExtra("ptg_url"))
        view(l, R.id.w_wr0)!!.performClick()
        assertTrue(shadowOf(app).nextStartedActivity.getStringExtra("ptg_url")!!.startsWith("/app/weather/"))
    }

    /**
     * The maintenance flag is set in shop.json only while this block runs.
     */
    @Test fun maintenanceShowsBaoTri() = Backend.withData("shop.json", { it.put("maintenance", true) }) {
        Backend.signIn("widget-user")
        val m = medium
        await { text(m, R.id.w_timer) == "Bảo trì" }
        assertEquals("Đang bảo trì", text(m, R.id.w_head))
        assertEquals("Cửa hàng đang bảo trì — quay lại sau", text(m, R.id.w_empty_text))
    }

    @Test fun theRefreshChipFetchesAnewAndATickWaitsForTheNextBoundary() {
        Backend.signIn("widget-user")
        val m = medium
        await { text(m, R.id.w_head) == "3 món đang bán" }
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        await { alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == ShopWidgetProvider.ACTION_TICK } }
        val tick = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == ShopWidgetProvider.ACTION_TICK }
        val secondsAhead = (tick.triggerAtTime - System.currentTimeMillis()) / 1000
        // Integer division truncates, so a tick 300.9 s ahead counts as 300; the range allows one
        // extra second.
        assertTrue("$secondsAhead", secondsAhead in 0..301)

        Backend.withData("shop.json", { it.put("favorites", JSONArray()) }) {
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS) // past ShopRepo's 1.5 s cache
            view(m, R.id.w_chip)!!.performClick()
            // An empty favourites list can only show up if the chip fetched anew instead of using
            // cached data.
            await { text(m, R.id.w_head) == "Chưa chọn món" }
        }
    }

    @Test fun thePageConfiguresTheWidgetWithPartialJson() {
        val a = launch()
        a.call("widgetConfig", """{"theme":"ocean"}""")
        a.call("widgetConfig", """{"stock":false,"theme":"neon"}""")
        // The second call's theme "neon" did not replace "ocean", but its stock value did apply,
        // and weather, which neither call names, stays true.
        assertEquals("ocean", app.prefs.widgetConfig.theme)
        assertEquals(false, app.prefs.widgetConfig.stock)
        assertEquals(true, app.prefs.widgetConfig.weather)
    }
}
