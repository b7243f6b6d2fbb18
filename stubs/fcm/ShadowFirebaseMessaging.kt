/*
 * STAND-IN for the FCM token service (Google Play services and Google's servers), on the test class path only:
 * a Robolectric shadow of FirebaseMessaging.getToken, listed in robolectric.properties. It makes a token for this
 * installation the first time it is asked and keeps it in the app's private storage, as the device keeps its own.
 */
package stubs.fcm

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.security.SecureRandom
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    protected fun getToken(): Task<String> {
        val store = RuntimeEnvironment.getApplication().getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
        val token = store.getString("token", null) ?: run {
            val bytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                .also { store.edit().putString("token", it).apply() }
        }
        return Tasks.forResult(token)
    }
}
