/*
 * Reacts to a delivered broadcast by reading the app preferences through ptg. It starts
 * OverlayService only when the overlay is enabled and the user is logged in, and it refreshes the
 * shop widget in every case, whatever the intent carries.
 */
package net.taldario.app.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.taldario.app.ptg
import net.taldario.app.widget.ShopWidgetProvider

// =====================================================================
// Boot receiver — autostarts the overlay service after reboot when the
// user has it enabled and is logged in, then refreshes the shop widget.
// =====================================================================
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val p = context.ptg
        if (p.prefs.overlayEnabled && p.prefs.loggedIn) OverlayService.start(context)
        ShopWidgetProvider.refresh(context)
    }
}
