package net.taldario.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import net.taldario.app.web.NativeBridge
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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

/** MainActivity launched as the launcher (or [intent]) starts it, against the backend stand-in. */
fun launch(intent: Intent? = null): MainActivity {
    Backend.start()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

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
