package net.taldario.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.FirebaseApp
import net.taldario.app.web.NativeBridge
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.credentials.GoogleAccountCredentialProvider
import stubs.playupdate.ShadowAppUpdateManagerFactory

val app: PtgApp get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper (and waits for other threads) until [done] holds; fails after [seconds]. */
fun await(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        Thread.sleep(50)
    }
}

fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * The backend stand-in, the device as a phone with Google sign-in gives it to the app, and Android's start of the
 * app's content providers (Robolectric makes them only when first used): FirebaseInitProvider starts Firebase.
 */
fun boot() {
    Backend.start()
    // No framework credential service (Robolectric's never answers): androidx.credentials asks the package's provider.
    @Suppress("DEPRECATION") shadowOf(app).setSystemService(Context.CREDENTIAL_SERVICE, null)
    shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
        packageName = app.packageName
        name = GoogleAccountCredentialProvider::class.java.name
        metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
    })
    // Each test is a new process: the Firebase apps of the last one are gone.
    if (FirebaseApp.getApps(app).any { it.applicationContext !== app }) FirebaseApp.clearInstancesForTest()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        .sortedByDescending { it.initOrder }.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
}

fun addGoogleAccount(address: String) =
    shadowOf(AccountManager.get(app)).addAccount(Account(address, GoogleAccountCredentialProvider.ACCOUNT_TYPE))

/** The app as the Play Store installed it; [playStore] is that store's side of its updates. */
fun installFromPlay() = shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, PLAY, PLAY)
private const val PLAY = "com.android.vending"
val playStore: FakeAppUpdateManager get() = ShadowAppUpdateManagerFactory.fake(app)

/** MainActivity launched as the launcher (or [intent]) starts it, on the device that [boot] sets up. */
fun launch(intent: Intent? = null): MainActivity {
    boot()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().apply { pageStarts(web.url) }
}

/** What a device's WebView reports as [url] starts to show; Robolectric's calls no client by itself. */
fun MainActivity.pageStarts(url: String?) = shadowOf(web).webViewClient.onPageStarted(web, url, null)

val MainActivity.web: WebView get() = views(window.decorView).filterIsInstance<WebView>().single()
val MainActivity.bridge: NativeBridge get() = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE) as NativeBridge

private val REPLY = Regex("""^window\.ptgNativeReply && window\.ptgNativeReply\("(.*?)", (.*)\)$""", RegexOption.DOT_MATCHES_ALL)

/** The last (id, json) the page's reply callback got. */
val MainActivity.lastReply: Pair<String, JSONObject>?
    get() = shadowOf(web).lastEvaluatedJavascript?.let { REPLY.find(it) }?.let { it.groupValues[1] to JSONObject(it.groupValues[2]) }

private var callId = 0

/** Calls [method] through the bridge as the page does and waits for its reply. */
fun MainActivity.call(method: String, args: String = "{}"): JSONObject {
    val id = "c${++callId}"
    bridge.call(method, id, args)
    await { lastReply?.first == id }
    return lastReply!!.second
}
