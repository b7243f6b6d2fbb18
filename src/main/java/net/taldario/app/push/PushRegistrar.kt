/*
 * Keeps the backend's copy of the FCM token in step with the device. lastRegisteredToken lets
 * register skip a token that was already sent. pendingPushToken remembers a token that still needs
 * sending. A failed token fetch yields "" or an early return.
 */
package net.taldario.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import net.taldario.app.firebaseReady
import net.taldario.app.ptg
import org.json.JSONObject

/** Registers and unregisters the device's FCM token with the backend. */
object PushRegistrar {

    suspend fun currentToken(context: Context): String {
        if (!context.firebaseReady()) return ""
        return runCatching {
            FirebaseMessaging.getInstance().token.await()
        }.getOrNull() ?: ""
    }

    suspend fun register(context: Context, force: Boolean = false) {
        val app = context.ptg
        if (!context.firebaseReady() || !app.prefs.loggedIn) return
        // If the token fetch fails, the method returns without changing prefs.
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull() ?: return
        // force (passed by onNewToken) resends even a token equal to the last one registered.
        if (!force && app.prefs.lastRegisteredToken == token) return
        val res = app.api.post(
            "push/register",
            JSONObject().put("token", token).put("platform", "android"),
        )
        if (res.ok) {
            app.prefs.lastRegisteredToken = token
            app.prefs.pendingPushToken = null
        } else {
            app.prefs.pendingPushToken = token
        }
    }

    suspend fun unregister(context: Context) {
        val app = context.ptg
        val token = app.prefs.lastRegisteredToken ?: return
        // The response is not checked. The stored token is cleared anyway, so a later register
        // posts the token again.
        app.api.post("push/unregister", JSONObject().put("token", token))
        app.prefs.lastRegisteredToken = null
    }
}
