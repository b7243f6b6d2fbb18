/*
 * Exposes methods to JavaScript in a WebView and passes anything that needs native work to a Host.
 * Queries read preferences and system services through the host's context and return strings, with
 * JSON text for structured results. Inset, bar and generic command callbacks go straight to the
 * Host.
 */
package net.taldario.app.web

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import net.taldario.app.InstallSource
import net.taldario.app.ptg
import net.taldario.app.overlay.OverlayService
import org.json.JSONObject

/**
 * Interface JavaScript exposta à página web.
 */
class NativeBridge(private val host: Host) {

    @JavascriptInterface fun version(): String = "1.0.4"
    @JavascriptInterface fun safeArea(top: Float, bottom: Float) = host.onSafeArea(top, bottom)
    @JavascriptInterface fun setBars(top: String, bottom: String) = host.onBars(top, bottom)

    /**
     * Builds a JSON snapshot; "enabled" is true only when the preference is on and drawing over
     * other apps is allowed, while "canDraw" reports the permission alone.
     */
    @JavascriptInterface
    fun overlayState(): String {
        val ctx = host.context
        return JSONObject()
            .put("supported", true)
            .put("enabled", ctx.ptg.prefs.overlayEnabled &&
                    OverlayService.canDraw(ctx))
            .put("canDraw", OverlayService.canDraw(ctx))
            .put("config", ctx.ptg.prefs.overlayConfig.toJson())
            .put("camera", OverlayService.cameraKind(ctx))
            .put("cameraShape", OverlayService.cameraShape(ctx))
            .put("customPos", ctx.ptg.prefs.overlayCustomPos)
            .toString()
    }

    /** Origem da instalação do app. */
    @JavascriptInterface
    fun installSource(): String = InstallSource.get(host.context)

    /** Only the site's own page gets the device id; any other page reads an empty string. */
    @JavascriptInterface
    fun deviceId(): String = if (host.isTrustedPage) host.context.ptg.prefs.deviceId else ""

    /**
     * Never answers anything but "granted" or "default", so a blocked state also reads as
     * "default".
     */
    @JavascriptInterface
    fun notifPermission(): String =
        if (notificationsGranted()) "granted" else "default"

    private fun notificationsGranted(): Boolean {
        val ctx = host.context
        // From Android 13 the runtime permission must be granted first; on older versions only the
        // app-level notification switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /** Comando genérico da página para o nativo; [args] inválido vira objeto vazio. */
    @JavascriptInterface
    fun call(method: String, id: String, args: String) {
        // Malformed JSON is swallowed here, so the host always receives an object.
        val obj = runCatching { JSONObject(args) }.getOrElse { JSONObject() }
        host.onBridgeCall(method, id, obj)
    }

    /** Contrato do hospedeiro deste canal. */
    interface Host {
        val context: Context

        val isTrustedPage: Boolean
        /**
         * Bridge methods run on the WebView's JavaScript thread, not the main thread.
         */
        fun onBridgeCall(method: String, id: String, args: JSONObject)
        fun onSafeArea(top: Float, bottom: Float)
        fun onBars(top: String, bottom: String)
    }
}
