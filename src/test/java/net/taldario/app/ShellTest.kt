/*
 * Drives MainActivity's web shell through launch, which boots Backend and sets up the activity. It
 * checks the first page load and the splash timing, load errors and retry, pages opened from a
 * ptg_url extra, and the NativeBridge. Bridge methods go through call, which sends a numbered id
 * and waits on the main looper until the page's reply callback gets that id. Robolectric's WebView
 * calls no client, so each test invokes the webViewClient callbacks by hand to act as the device.
 */
package net.taldario.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a GET request for url; main tells the main-frame page apart from a subresource.
     */
    private fun mainFrame(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The error a device reports when the host name fails to resolve.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test fun startLoadsTheSiteAndHidesTheSplashAfterThePageFinishes() {
        val a = launch()
        assertEquals(Backend.site + "app/", shadowOf(a.web).lastLoadedUrl)
        compose.onNodeWithText("PTG VN").assertExists()
        compose.onNodeWithText("Thông báo shop Play Together").assertExists()
        shadowOf(a.web).webViewClient.onPageFinished(a.web, Backend.site + "app/")
        // 200 ms after the page finishes the splash still shows; by 300 ms it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
        assertTrue(a.shell.splash)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertFalse(a.shell.splash)
    }

    @Test fun aLoadErrorShowsItsTextAndRetryReloads() {
        val a = launch()
        val client = shadowOf(a.web).webViewClient
        // An error on a subresource such as an image leaves the page without an error.
        client.onReceivedError(a.web, mainFrame(Backend.site + "app/img.png", main = false), offline)
        assertNull(a.shell.error)
        client.onReceivedError(a.web, mainFrame(Backend.site + "app/"), offline)
        // The description is shown without its "net::" prefix, so a substring match is used.
        compose.onNodeWithText("ERR_NAME_NOT_RESOLVED", substring = true).assertExists()
        // Retry clears the error, brings back the splash and reloads exactly once.
        compose.onNodeWithText("Thử lại").performClick()
        assertNull(a.shell.error)
        assertTrue(a.shell.splash)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test fun aNotificationOrDeepLinkOpensItsPage() {
        Backend.start()
        val c = org.robolectric.Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("ptg_url", "/app/shop/seed/mango")).setup()
        val a = c.get()
        assertEquals(Backend.site + "app/shop/seed/mango", shadowOf(a.web).lastLoadedUrl)
        c.newIntent(Intent().putExtra("ptg_url", "/app/weather/rain"))
        assertEquals(Backend.site + "app/weather/rain", shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun bridgeGettersAnswerThePage() {
        val a = launch()
        val bridge = a.bridge
        assertEquals("1.0.4", bridge.version())
        val state = org.json.JSONObject(bridge.overlayState())
        assertFalse(state.getBoolean("enabled"))
        assertEquals("none", state.getString("camera"))
        assertEquals("dark", state.getJSONObject("config").getString("theme"))
        assertEquals("", bridge.installSource())
        // The device id is "aid-" plus 8 to 60 letters or digits, and stays the same across calls.
        assertTrue(bridge.deviceId().matches(Regex("aid-[A-Za-z0-9]{8,60}")))
        assertEquals(bridge.deviceId(), bridge.deviceId())
        assertEquals("default", bridge.notifPermission())
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", bridge.notifPermission())
        // The second colour sets the navigation bar. A 24 dp top inset becomes the WebView's top
        // margin in pixels, applied only once the main looper runs.
        bridge.setBars("#FFFFFF", "#112233")
        bridge.safeArea(24f, 16f)
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("DEPRECATION") assertEquals(android.graphics.Color.parseColor("#112233"), a.window.navigationBarColor)
        assertEquals((24 * a.resources.displayMetrics.density).toInt(), (a.web.layoutParams as android.view.ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test fun malformedArgsReachTheHandlerAsAnEmptyObject() {
        val a = launch()
        // Args that do not parse reach share as an empty object, so share fails.
        val reply = a.call("share", "{not json")
        assertEquals("share_failed", reply.getString("error"))
    }

    @Test fun unknownMethodsAndOtherSitesGetAFailure() {
        val a = launch()
        assertEquals("unknown_method", a.call("selfDestruct").getString("error"))
        // After a page from another host starts, bridge calls are refused and deviceId answers
        // empty.
        a.web.loadUrl("https://elsewhere.example/")
        a.pageStarts("https://elsewhere.example/")
        assertEquals("untrusted_page", a.call("notifStatus").getString("error"))
        assertEquals("", a.bridge.deviceId())
    }

    @Test fun notifStatusTellsWhetherNotificationsCanBePosted() {
        val a = launch()
        // canPost stays false until POST_NOTIFICATIONS is granted.
        assertFalse(a.call("notifStatus").getBoolean("canPost"))
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val reply = a.call("notifStatus")
        assertTrue(reply.getBoolean("canPost"))
        assertTrue(reply.getBoolean("enabled"))
    }

    @Test fun shareSendsTextOrFilesThroughTheShareSheet() {
        val a = launch()
        // The share goes out wrapped in a chooser, with the text and the URL joined by a newline.
        assertTrue(a.call("share", """{"text":"Xem shop","url":"https://x.example/a"}""").getBoolean("ok"))
        val text = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Xem shop\nhttps://x.example/a", text.getStringExtra(Intent.EXTRA_TEXT))
        val png = android.util.Base64.encodeToString(byteArrayOf(1, 2, 3), android.util.Base64.NO_WRAP)
        // Files are decoded from base64 and shared as a content URI under the app's files
        // authority.
        assertTrue(a.call("share", """{"files":[{"name":"shop.png","mime":"image/png","b64":"$png"}]}""").getBoolean("ok"))
        val file = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", file.type)
        assertTrue(file.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://net.taldario.app.files/"))
    }

    @Test fun saveImageStoresItInThePictures() {
        val a = launch()
        val png = android.util.Base64.encodeToString(byteArrayOf(1, 2, 3), android.util.Base64.NO_WRAP)
        // The image is decoded from base64, and success shows a toast.
        val reply = a.call("saveImage", """{"name":"shop.png","mime":"image/png","b64":"$png"}""")
        assertTrue(reply.toString(), reply.getBoolean("ok"))
        assertEquals("Đã lưu ảnh vào Thư viện", ShadowToast.getTextOfLatestToast())
    }
}
