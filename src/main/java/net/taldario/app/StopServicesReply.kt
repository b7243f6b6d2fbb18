package net.taldario.app

import net.taldario.app.overlay.OverlayService
import net.taldario.app.push.PushRegistrar
import net.taldario.app.widget.ShopWidgetProvider

/**
 * Stops the floating label, clears the cached widget snapshot and takes this device off notifications
 * on the backend. The local steps run first; a failure to unregister is ignored.
 */
internal suspend fun MainActivity.stopServicesAndReply(id: String) {
    // Local cleanup runs first, so it happens even if unregistering fails.
    OverlayService.stop(this)
    ShopWidgetProvider.clearCache(this)
    // A failed unregister must not block the reply below.
    runCatching {
        PushRegistrar.unregister(this)
    }
    reply(id, ok())
}
