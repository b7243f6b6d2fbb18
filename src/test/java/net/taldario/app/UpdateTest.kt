/*
 * Tests the checkUpdate bridge method on each update path: Play's in-app updates, played by
 * FakeAppUpdateManager, when installFromPlay marks the app as Play-installed; an APK sheet driven
 * by app-config.json; and a dialog pointing to a Play listing. Backend.withData edits
 * app-config.json for one test before its body runs. The last test checks that presence is
 * reported to Backend once per resume window.
 */
package net.taldario.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Installed as versionCode 5 with nothing newer, the status is "none". An install with nothing
     * pending still answers ok.
     */
    @Test fun checkUpdateRepliesTheStatusAndVersionCode() {
        val reply = launch().call("checkUpdate")
        assertEquals("none", reply.getString("status"))
        assertEquals(5, reply.getInt("versionCode"))
        assertTrue(launch().call("checkUpdate", """{"action":"install"}""").getBoolean("ok"))
    }

    /**
     * Above the minimum, a Play update uses the flexible flow. When the download completes, the
     * activity pushes an EVENT_UPDATE reply with status "ready", and install then shows Play's
     * install splash.
     */
    @Test fun fromPlayAnUpdateDownloadsInTheFlexibleFlowAndInstallsOnAsk() {
        installFromPlay()
        playStore.setUpdateAvailable(9)
        val a = launch()
        assertEquals("com.android.vending", a.bridge.installSource())
        assertEquals("started", a.call("checkUpdate").getString("status"))
        assertTrue(playStore.isConfirmationDialogVisible)
        playStore.userAcceptsUpdate()
        playStore.downloadStarts()
        playStore.downloadCompletes()
        await { a.lastReply?.first == MainActivity.EVENT_UPDATE }
        assertEquals("ready", a.lastReply!!.second.getString("status"))
        a.call("checkUpdate", """{"action":"install"}""")
        assertTrue(playStore.isInstallSplashScreenVisible)
    }

    /**
     * A minimum of 6 is above the installed 5, so Play's immediate flow opens instead.
     */
    @Test fun fromPlayBelowTheMinimumVersionTheUpdateIsImmediate() = Backend.withData("app-config.json", {
        it.put("min_version_code", 6)
    }) {
        installFromPlay()
        playStore.setUpdateAvailable(9)
        assertEquals("started", launch().call("checkUpdate").getString("status"))
        assertTrue(playStore.isImmediateFlowVisible)
    }

    /**
     * Note lines starting with "- " or "* " become bullets; the plain line and the blank line are
     * dropped. Confirming opens apk_url in a VIEW intent and closes the sheet.
     */
    @Test fun aNewerApkShowsTheSheetAndConfirmingOpensIt() = Backend.withData("app-config.json", {
        it.put("latest_version_code", 6).put("latest_version_name", "1.0.5")
            .put("apk_url", "https://dl.example/ptg-1.0.5.apk").put("notes", "- Sửa lỗi widget\nBản này tự cập nhật\n\n* Nhanh hơn")
    }) {
        val a = launch()
        assertEquals("started", a.call("checkUpdate").getString("status"))
        compose.onNodeWithText("Có bản mới 1.0.5").assertExists()
        compose.onNodeWithText("• Sửa lỗi widget\n• Nhanh hơn").assertExists()
        compose.onNodeWithText("Tải bản mới").performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://dl.example/ptg-1.0.5.apk", view.dataString)
        assertNull(a.shell.apkUpdate)
    }

    /**
     * A minimum above the installed version hides the later button, and the sheet stays open after
     * the download starts.
     */
    @Test fun aForcedUpdateCannotBePutOff() = Backend.withData("app-config.json", {
        it.put("latest_version_code", 7).put("min_version_code", 6).put("apk_url", "https://dl.example/ptg.apk")
    }) {
        val a = launch()
        a.call("checkUpdate")
        compose.onNodeWithText("Cần cập nhật để tiếp tục dùng app.").assertExists()
        compose.onNodeWithText("Để sau").assertDoesNotExist()
        compose.onNodeWithText("Tải bản mới").performClick()
        assertNotNull(a.shell.apkUpdate)
    }

    /**
     * A play_url in the config shows the listing dialog, which opens that URL.
     */
    @Test fun aPlayListingShowsThePlayDialog() = Backend.withData("app-config.json", {
        it.put("play_url", "https://play.google.com/store/apps/details?id=net.taldario.app")
    }) {
        val a = launch()
        a.call("checkUpdate")
        compose.onNodeWithText("PTG VN đã có trên CH Play").assertExists()
        compose.onNodeWithText("Chuyển ngay").performClick()
        assertEquals("https://play.google.com/store/apps/details?id=net.taldario.app", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun resumeReportsPresenceAtMostEveryTenMinutes() {
        Backend.start()
        Backend.signIn("presence-user")
        val c = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        // Presence is reported from setup with source "app".
        await { Backend.events("presence").any { it.optString("sid") == "presence-user" } }
        assertEquals("app", Backend.events("presence").last { it.optString("sid") == "presence-user" }.getString("source"))
        c.pause().resume()
        // The pause and resume come well inside ten minutes. The sleep and the idle give any
        // report they start time to reach Backend before the count, which must stay at one.
        Thread.sleep(500)
        await { true }
        assertEquals(1, Backend.events("presence").count { it.optString("sid") == "presence-user" })
    }
}
