/*
 * STAND-IN for the Play Store's side of in-app updates, on the test class path only: a Robolectric shadow of
 * AppUpdateManagerFactory.create, listed in robolectric.properties, that hands the app the served library's own
 * FakeAppUpdateManager, one per app. The host reaches it through [fake] to make an update available and to accept,
 * download and install it.
 */
package stubs.playupdate

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        private val fakes = WeakHashMap<Context, FakeAppUpdateManager>()

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = fake(context)

        /** The Play Store of [context]'s app. */
        fun fake(context: Context): FakeAppUpdateManager = synchronized(fakes) {
            fakes.getOrPut(context.applicationContext) { FakeAppUpdateManager(context.applicationContext) }
        }
    }
}
