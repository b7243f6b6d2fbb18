package net.taldario.app

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.taldario.app.overlay.IslandShape
import net.taldario.app.overlay.OverlayService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun signedIn() {
        Backend.start()
        Backend.signIn("island")
    }

    private val windows: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    private var service: ServiceController<OverlayService>? = null

    /** A service left running would keep ShopRepo's listener and lock into the next test. */
    @After fun stopTheService() {
        service?.destroy()
        await { true }
    }

    /** The service the app started, run as Android runs it, until its island is on screen. */
    private fun runStarted(): ServiceController<OverlayService> {
        val start = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, start.component!!.className)
        return Robolectric.buildService(OverlayService::class.java, start).create().startCommand(0, 1).also {
            service = it
            await { windows.isNotEmpty() }
        }
    }

    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + if (action == MotionEvent.ACTION_DOWN) 0 else 50, action, x, y, 0))

    @Test fun enablingFromThePageShowsTheDisclosureThenTheIsland() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = launch()
        a.call("overlay", """{"enabled":true}""")
        compose.onNodeWithText("Bong bóng cửa hàng").assertExists()
        compose.onNodeWithText("Tiếp tục").performClick()
        assertTrue(app.prefs.overlayDisclosureAccepted)
        val started = runStarted()
        val island = windows.single() as LinearLayout
        assertEquals(4, island.childCount) // three favourites and the countdown
        assertTrue((island.getChildAt(3) as TextView).text.matches(Regex("\\d+:\\d\\d")))
        assertTrue(app.prefs.overlayRunning)
        assertTrue(JSONObject(a.bridge.overlayState()).getBoolean("enabled"))

        a.call("overlay", """{"enabled":false}""")
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        started.destroy()
        service = null
        assertTrue(windows.isEmpty())
        assertFalse(app.prefs.overlayRunning)
        assertFalse(JSONObject(a.bridge.overlayState()).getBoolean("enabled"))
    }

    @Test fun decliningTheDisclosureLeavesItOff() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = launch()
        a.call("overlay", """{"enabled":true}""")
        compose.onNodeWithText("Để sau").performClick()
        assertFalse(app.prefs.overlayEnabled)
        assertFalse(app.prefs.overlayDisclosureAccepted)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun withoutTheDrawPermissionItAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        app.prefs.overlayDisclosureAccepted = true
        val a = launch()
        a.call("overlay", """{"enabled":true}""")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun theConfigRestylesTheIslandAndADragIsSavedPerOrientation() {
        ShadowSettings.setCanDrawOverlays(true)
        app.prefs.overlayEnabled = true
        OverlayService.start(app)
        runStarted()
        val a = launch()
        a.call("overlayConfig", """{"style":"stack","timer":false,"theme":"ocean","max":2}""")
        await { (windows.singleOrNull() as? LinearLayout)?.childCount == 3 }

        val island = windows.single()
        val down = SystemClock.uptimeMillis()
        touch(island, MotionEvent.ACTION_DOWN, 10f, 10f, down)
        touch(island, MotionEvent.ACTION_MOVE, 200f, 300f, down)
        touch(island, MotionEvent.ACTION_UP, 200f, 300f, down)
        assertNotNull(app.prefs.overlayPos(landscape = false))
        assertTrue(JSONObject(a.bridge.overlayState()).getBoolean("customPos"))
        a.call("overlayResetPos")
        assertNull(app.prefs.overlayPos(landscape = false))
    }

    @Test fun aTapOpensTheAppAndALongPressHidesItUntilTheNextPeriod() {
        ShadowSettings.setCanDrawOverlays(true)
        OverlayService.start(app)
        runStarted()
        val down = SystemClock.uptimeMillis()
        touch(windows.single(), MotionEvent.ACTION_DOWN, 5f, 5f, down)
        touch(windows.single(), MotionEvent.ACTION_UP, 5f, 5f, down)
        assertEquals("/app/", shadowOf(app).nextStartedActivity.getStringExtra("ptg_url"))
        val press = SystemClock.uptimeMillis() - 2000
        touch(windows.single(), MotionEvent.ACTION_DOWN, 5f, 5f, press)
        windows.single().dispatchTouchEvent(MotionEvent.obtain(press, press + 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(windows.isEmpty())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theIslandKeepsAnAlphaSetBeforeItsFirstDraw() {
        val island = IslandShape(0, 0f, 0f).apply {
            colors = intArrayOf(Color.RED, Color.RED)
            setBounds(0, 0, 200, 60)
            alpha = 128
        }
        var fillAlpha = -1
        island.draw(object : Canvas() {
            override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
                fillAlpha = paint.alpha
            }
        })
        assertEquals(128, fillAlpha)
    }

    @Test fun bootRestartsTheIslandWhenItIsOnAndSignedIn() {
        ShadowSettings.setCanDrawOverlays(true)
        app.prefs.overlayEnabled = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { true }
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        app.prefs.loggedIn = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        await { true }
        assertNull(shadowOf(app).nextStartedService)
    }
}
