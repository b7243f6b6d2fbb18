package net.taldario.app

import android.net.Uri
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import org.json.JSONObject

/** Starts the site's backend stand-in (stubs/backend) on the port of R.string.site_url, once for the test JVM. */
object Backend {
    val site: String get() = ApplicationProvider.getApplicationContext<PtgApp>().getString(R.string.site_url)
    private val data = File("target/backend-data")
    private val log = File("target/backend-events.jsonl")
    private var process: Process? = null

    fun start() {
        val port = Uri.parse(site).port
        if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
        File("stubs/backend/data").copyRecursively(data, overwrite = true)
        log.delete()
        val process = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "$port",
            "--data", data.path, "--log", log.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        this.process = process
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("backend stand-in did not start")
    }

    /** Takes the site off the network (the next [start] brings it back). */
    fun stop() {
        process!!.destroy()
        process!!.waitFor()
        process = null
    }

    /** The session cookie the page's login leaves in the WebView. */
    fun signIn(account: String = "tester") {
        CookieManager.getInstance().setCookie(site, "sid=$account")
        ApplicationProvider.getApplicationContext<PtgApp>().prefs.apply { accountId = account; loggedIn = true }
    }

    fun events(kind: String): List<JSONObject> =
        if (!log.exists()) emptyList() else log.readLines().map(::JSONObject).filter { it.optString("event") == kind }

    /** Runs [block] with DATA/[name] changed by [edit], then puts the file back. */
    fun <T> withData(name: String, edit: (JSONObject) -> Unit, block: () -> T): T {
        start()
        val file = File(data, name)
        val before = file.readText()
        file.writeText(JSONObject(before).also(edit).toString())
        try { return block() } finally { file.writeText(before) }
    }
}
