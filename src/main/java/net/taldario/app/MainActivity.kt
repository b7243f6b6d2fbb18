package net.taldario.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import net.taldario.app.auth.GoogleAuth
import net.taldario.app.billing.BillingManager
import net.taldario.app.data.CoinPack
import net.taldario.app.data.OverlayConfig
import net.taldario.app.data.WidgetConfig
import net.taldario.app.data.objects
import net.taldario.app.data.strings
import net.taldario.app.overlay.OverlayService
import net.taldario.app.push.NotificationHelper
import net.taldario.app.ui.PtgTheme
import net.taldario.app.ui.ShellState
import net.taldario.app.ui.ShellUi
import net.taldario.app.update.AppUpdater
import net.taldario.app.web.NativeBridge
import net.taldario.app.widget.ShopWidgetProvider
import org.json.JSONObject

/**
 * The shell: a WebView showing the site's web app with [NativeBridge] on it, and ShellUi (splash, error,
 * dialogs) drawn above it. Each bridge method is answered through [reply].
 */
class MainActivity : ComponentActivity(), NativeBridge.Host {
    lateinit var updater: AppUpdater
        private set
    lateinit var billing: BillingManager
        private set
    val shell = ShellState()
    var presenceAt = 0L
    var updateCheckedAt = 0L
    private lateinit var web: WebView

    override val context: Context get() = this

    /** The page shown, as its load starts; kept here because the bridge's getters run off the main thread. */
    @Volatile private var shownUrl: String? = null

    /** The page shown is the site's own (the bridge answers no other). */
    override val isTrustedPage: Boolean get() = shownUrl?.startsWith(ptg.api.absUrl("/")) == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updater = AppUpdater(
            this,
            onDownloaded = { reply(EVENT_UPDATE, ok().put("status", "ready")) },
            onSideloadUpdate = { shell.apkUpdate = it },
        )
        billing = BillingManager(this, lifecycleScope) { message, success ->
            toast(message)
            reply(EVENT_BILLING, JSONObject().put("ok", success).put("message", message))
        }
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(NativeBridge(this@MainActivity), BRIDGE)
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    shownUrl = url
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    lifecycleScope.launch { hideSplashAfterPageFinished() }
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) shell.error = "Không tải được trang (${error.description}). Kiểm tra mạng rồi thử lại."
                }
            }
        }
        val ui = ComposeView(this).apply {
            setContent {
                PtgTheme {
                    ShellUi(shell, RetryLoadAction(this@MainActivity), OverlayDisclosureAction(this@MainActivity), ::onApkUpdate)
                }
            }
        }
        setContentView(FrameLayout(this).apply { addView(web); addView(ui) })
        web.loadUrl(pageUrl(intent) ?: ptg.api.absUrl("/app/"))
        if (ptg.prefs.loggedIn) billing.restore()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pageUrl(intent)?.let { web.loadUrl(it) }
    }

    override fun onResume() {
        super.onResume()
        NotificationHelper.clearDelivered(this)
        // Back from the draw-over-apps settings: the island starts once it can draw.
        ShopWidgetProvider.reviveOverlay(this)
        lifecycleScope.launch { resumeChecks(ptg.prefs) }
    }

    override fun onStop() {
        super.onStop()
        updater.installIfReady()
    }

    override fun onDestroy() {
        updater.close()
        billing.close()
        web.destroy()
        super.onDestroy()
    }

    /** `ptg_url` of a notification or deep link, resolved against the site. */
    private fun pageUrl(intent: Intent?): String? =
        intent?.getStringExtra("ptg_url")?.takeIf { it.isNotBlank() }?.let { ptg.api.absUrl(it) }

    override fun onBridgeCall(method: String, id: String, args: JSONObject) {
        lifecycleScope.launch {
            if (!isTrustedPage) return@launch reply(id, fail("untrusted_page"))
            val prefs = ptg.prefs
            when (method) {
                "checkUpdate" -> checkUpdateAndReply(args, id)
                "loadPrices" -> loadPricesAndReply(args, id)
                "buy" -> {
                    val sku = args.optString("sku")
                    val opened = billing.loadProducts(listOf(CoinPack(sku, "", "", 0, 0))) &&
                        billing.launch(this@MainActivity, sku, prefs.accountId)
                    reply(id, ok().put("opened", opened))
                }
                "saveImage" -> saveOrShareImage(args, id)
                "share" -> shareAndReply(args, id)
                "signIn" -> handleNativeSignIn(id)
                "signOut" -> {
                    GoogleAuth.signOut()
                    stopServicesAndReply(id)
                    prefs.loggedIn = false
                    prefs.accountId = ""
                }
                "setAccount" -> {
                    prefs.accountId = args.optString("accountId")
                    prefs.loggedIn = prefs.accountId.isNotBlank()
                    ShopWidgetProvider.refresh(this@MainActivity)
                    reply(id, ok())
                }
                "registerPush" -> registerPushAndReply(id)
                "notifStatus" -> replyNotifStatus(id)
                "stopServices" -> stopServicesAndReply(id)
                "overlay" -> {
                    when {
                        !args.optBoolean("enabled") -> { prefs.overlayEnabled = false; OverlayService.stop(this@MainActivity) }
                        prefs.overlayDisclosureAccepted -> onOverlayDisclosure(true)
                        else -> shell.overlayDisclosure = true
                    }
                    reply(id, ok())
                }
                "overlayConfig" -> {
                    prefs.overlayConfig = OverlayConfig.fromJson(args)
                    OverlayService.refreshIfEnabled(this@MainActivity)
                    reply(id, ok().put("config", prefs.overlayConfig.toJson()))
                }
                "overlayResetPos" -> {
                    prefs.setOverlayPos(false, null)
                    prefs.setOverlayPos(true, null)
                    OverlayService.refreshIfEnabled(this@MainActivity)
                    reply(id, ok())
                }
                "widgetConfig" -> {
                    prefs.widgetConfig = WidgetConfig.fromJson(args, prefs.widgetConfig)
                    ShopWidgetProvider.refresh(this@MainActivity)
                    reply(id, ok().put("config", prefs.widgetConfig.toJson()))
                }
                "pushSound" -> {
                    NotificationHelper.applyPushSound(this@MainActivity, args.optString("id"))
                    reply(id, ok())
                }
                "urgent" -> {
                    if (args.has("enabled")) prefs.urgentEnabled = args.optBoolean("enabled")
                    if (args.has("theme")) prefs.urgentThemeId = args.optString("theme")
                    if (args.has("sound")) prefs.urgentSoundId = args.optString("sound")
                    args.optJSONArray("slots")?.let { prefs.urgentSlotKeys = strings(it).toSet() }
                    reply(id, ok())
                }
                else -> reply(id, fail("unknown_method", method))
            }
        }
    }

    /** Hands [json] to the page's reply callback; [id] is the call's id, or an event name. */
    fun reply(id: String, json: JSONObject) {
        val js = "$CALLBACK && $CALLBACK(${JSONObject.quote(id)}, $json)"
        runOnUiThread { web.evaluateJavascript(js, null) }
    }

    fun ok(): JSONObject = JSONObject().put("ok", true)

    fun fail(code: String, message: String? = null): JSONObject =
        JSONObject().put("ok", false).put("error", code).put("message", message)

    fun toast(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /** Shares `text`/`url`, or the files `[{name, mime, b64}]` through the FileProvider; false when nothing went out. */
    fun share(args: JSONObject): Boolean = runCatching {
        val send = Intent(Intent.ACTION_SEND)
        val files = objects(args.optJSONArray("files"))
        if (files.isNotEmpty()) {
            val dir = File(cacheDir, "shared").apply { mkdirs() }
            val uris = ArrayList(files.mapIndexed { i, f ->
                val file = File(dir, f.optString("name").substringAfterLast('/').ifBlank { "ptg-$i.png" })
                file.writeBytes(Base64.decode(f.optString("b64"), Base64.DEFAULT))
                FileProvider.getUriForFile(this, "$packageName.files", file)
            })
            send.type = files[0].optString("mime").ifBlank { "image/png" }
            if (uris.size == 1) send.putExtra(Intent.EXTRA_STREAM, uris[0])
            else send.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            val text = listOf(args.optString("text"), args.optString("url")).filter { it.isNotBlank() }.joinToString("\n")
            if (text.isEmpty()) return false
            send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(send, args.optString("title").ifBlank { null }))
        true
    }.getOrDefault(false)

    fun notifStatus(): JSONObject = ok()
        .put("canPost", NotificationHelper.canPost(this))
        .put("enabled", NotificationManagerCompat.from(this).areNotificationsEnabled())

    /** The page keeps [top]/[bottom] dp clear for the system bars. */
    override fun onSafeArea(top: Float, bottom: Float) {
        val d = resources.displayMetrics.density
        runOnUiThread {
            (web.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = (top * d).toInt()
                it.bottomMargin = (bottom * d).toInt()
                web.layoutParams = it
            }
        }
    }

    /** Colours of the status and navigation bars, as CSS hex; icons turn dark on light bars. */
    @Suppress("DEPRECATION") // deprecated from API 35; the app targets 33
    override fun onBars(top: String, bottom: String) {
        runOnUiThread {
            val bars = WindowInsetsControllerCompat(window, window.decorView)
            runCatching { Color.parseColor(top) }.getOrNull()?.let {
                window.statusBarColor = it
                bars.isAppearanceLightStatusBars = ColorUtils.calculateLuminance(it) > 0.5
            }
            runCatching { Color.parseColor(bottom) }.getOrNull()?.let {
                window.navigationBarColor = it
                bars.isAppearanceLightNavigationBars = ColorUtils.calculateLuminance(it) > 0.5
            }
        }
    }

    /** The answer of the overlay disclosure dialog. */
    fun onOverlayDisclosure(accepted: Boolean) {
        shell.overlayDisclosure = false
        ptg.prefs.overlayDisclosureAccepted = accepted
        if (!accepted) return
        ptg.prefs.overlayEnabled = true
        if (OverlayService.canDraw(this)) OverlayService.start(this)
        else startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    fun retryLoad() {
        shell.error = null
        shell.setSplash(true)
        web.reload()
    }

    private fun onApkUpdate(confirm: Boolean) {
        val update = shell.apkUpdate ?: return
        if (confirm) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url))) }
        if (!update.forced) shell.apkUpdate = null
    }

    companion object {
        /** Name of the bridge object on the page. */
        const val BRIDGE = "PTGNative"
        /** The page's function that receives every reply: (id, json). */
        private const val CALLBACK = "window.ptgNativeReply"
        /** Reply ids of the events that no call asked for. */
        const val EVENT_BILLING = "event:billing"
        const val EVENT_UPDATE = "event:update"
    }
}
