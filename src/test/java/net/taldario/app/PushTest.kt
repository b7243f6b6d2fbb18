package net.taldario.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import net.taldario.app.push.NotificationHelper
import net.taldario.app.push.PtgMessagingService
import net.taldario.app.push.UrgentAlarmActivity
import net.taldario.app.push.UrgentAlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        boot()
    }

    private fun receive(vararg data: Pair<String, String>) {
        Robolectric.buildService(PtgMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
    }

    @Test fun aSeedMessageIsPostedOnTheSeedChannelAndOpensItsPath() {
        receive("type" to "seed", "title" to "Hạt Xoài đang bán", "body" to "Còn 1 hạt", "path" to "/app/shop/seed/mango",
            "icon_url" to Backend.site + "icons/mango.png", "level" to "vvip")
        val n = nm.allNotifications.single()
        assertEquals("ptg_seed_push_soft", n.channelId)
        assertEquals("Hạt Xoài đang bán", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Còn 1 hạt", n.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(n.getLargeIcon())
        assertEquals("/app/shop/seed/mango", shadowOf(n.contentIntent).savedIntent.getStringExtra("ptg_url"))
    }

    @Test fun messagesAckPresenceAtMostEveryThreeHours() {
        Backend.signIn("pushed")
        receive("type" to "tool", "title" to "Bình tưới")
        receive("type" to "decor", "title" to "Ghế")
        await { Backend.events("presence").any { it.optString("sid") == "pushed" } }
        Thread.sleep(300)
        val acks = Backend.events("presence").filter { it.optString("sid") == "pushed" }
        assertEquals(1, acks.size)
        assertEquals("push", acks[0].getString("source"))
    }

    @Test fun aNewTokenIsRegisteredWithASessionAndKeptPendingWithout() {
        val token = FirebaseMessaging.getInstance().token.result
        val service = Robolectric.buildService(PtgMessagingService::class.java).create().get()
        service.onNewToken(token)
        Thread.sleep(300)
        assertEquals(token, app.prefs.pendingPushToken)
        Backend.signIn("renewed")
        service.onNewToken(token)
        await { app.prefs.pendingPushToken == null }
        assertEquals(token, app.prefs.lastRegisteredToken)
        assertEquals(token, Backend.events("push_register").last { it.optString("sid") == "renewed" }.getString("token"))
    }

    @Test fun anUrgentMessageRingsTheAlarmWithItsCountdown() {
        app.prefs.urgentEnabled = true
        app.prefs.urgentThemeId = "midnight"
        val endsAt = System.currentTimeMillis() / 1000 + 125
        receive("urgency" to "alarm", "title" to "Hạt Xoài đang bán!", "item" to "Hạt Xoài", "ends_at" to "$endsAt")
        assertEquals(0, nm.allNotifications.size)
        assertEquals(endsAt * 1000, app.prefs.urgentEndsAtMs)
        val start = shadowOf(app).nextStartedService
        assertEquals(UrgentAlarmService::class.java.name, start.component!!.className)

        Robolectric.buildService(UrgentAlarmService::class.java, start).create().startCommand(0, 1)
        val alarm = nm.allNotifications.single { it.channelId == NotificationHelper.CH_URGENT }
        val screen = shadowOf(alarm.fullScreenIntent).savedIntent
        assertEquals(UrgentAlarmActivity::class.java.name, screen.component!!.className)

        val activity = Robolectric.buildActivity(UrgentAlarmActivity::class.java, screen).setup().get()
        compose.onNodeWithText("Hạt Xoài đang bán!").assertExists()
        compose.onNodeWithText("Hạt Xoài").assertExists()
        compose.onNodeWithText("2:0", substring = true).assertExists()
        compose.onNodeWithText("Tắt báo động").performClick()
        assertTrue(activity.isFinishing)
        assertEquals(UrgentAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun withUrgentAlertsOffATypedAlarmIsANormalNotification() {
        receive("urgency" to "alarm", "type" to "shop_alarm", "title" to "Shop mới")
        assertEquals(NotificationHelper.CH_URGENT, nm.allNotifications.single().channelId)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test fun thePageChoosesThePushSoundAndTheUrgentSettings() {
        val a = launch()
        a.call("pushSound", """{"id":"bell"}""")
        val channels = nm.notificationChannels.map { (it as android.app.NotificationChannel).id }
        assertTrue(channels.toString(), "ptg_seed_bell" in channels && "ptg_seed_push_soft" !in channels)
        a.call("urgent", """{"enabled":true,"theme":"sky","sound":"urgent_bell","slots":["seed"," tool ",""]}""")
        assertTrue(app.prefs.urgentEnabled)
        assertEquals("sky", app.prefs.urgentThemeId)
        assertEquals("urgent_bell", app.prefs.urgentSoundId)
        assertEquals(setOf("seed", "tool"), app.prefs.urgentSlotKeys)
    }
}
