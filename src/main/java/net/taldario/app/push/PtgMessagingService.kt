/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved as pending, and a forced
 * registration is launched on an IO scope. Each data message becomes either the urgent alarm or an
 * ordinary notification. Seed, tool, decor or urgent messages then refresh the overlay and widget,
 * and a throttled presence ping is sent. The SupervisorJob keeps one failed launch from cancelling
 * the others.
 */
package net.taldario.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.taldario.app.ptg
import net.taldario.app.overlay.OverlayService
import net.taldario.app.widget.ShopWidgetProvider
import org.json.JSONObject

class PtgMessagingService : FirebaseMessagingService() {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onNewToken(token: String) {
        val app = ptg
        // The token is saved before registering, so it stays pending if register exits early (not
        // logged in) or its post fails.
        app.prefs.pendingPushToken = token
        scope.launch { PushRegistrar.register(applicationContext, force = true) }
    }

    private fun ackPresence() {
        val app = ptg
        val now = System.currentTimeMillis()
        // Allows at most one ping per three hours. pushAckAt is set before the post, so a failed
        // post still suppresses pings until the window passes.
        if (!app.prefs.loggedIn || now - app.prefs.pushAckAt < 3L * 60 * 60 * 1000) return
        app.prefs.pushAckAt = now
        scope.launch {
            app.api.post(
                "native/presence",
                JSONObject().put("source", "push"),
                "push",
            )
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data: Map<String, String> = message.data
        if (data.isEmpty()) return
        if (NotificationHelper.isUrgentPayload(data)) {
            val type = data["type"].orEmpty()
            // Only urgent payloads with no type or type "seed" can start the alarm, and only when
            // urgentEnabled is set; every other path shows a normal notification.
            if (type.isEmpty() || type == "seed") {
                if (ptg.prefs.urgentEnabled) {
                    UrgentAlarmService.start(applicationContext, data)
                } else {
                    NotificationHelper.showFromData(applicationContext, data)
                }
            } else {
                NotificationHelper.showFromData(applicationContext, data)
            }
        } else {
            NotificationHelper.showFromData(applicationContext, data)
        }
        val t = data["type"].orEmpty()
        // Urgent payloads refresh the overlay and widget whatever their type.
        if (t == "seed" || t == "tool" || t == "decor" || NotificationHelper.isUrgentPayload(data)) {
            OverlayService.refreshIfEnabled(applicationContext)
            ShopWidgetProvider.refresh(applicationContext)
        }
        ackPresence()
    }
}
