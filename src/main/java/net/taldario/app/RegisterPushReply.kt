package net.taldario.app

import net.taldario.app.push.PushRegistrar

/**
 * Marks this device as signed in and registers it for push, then replies with the last registered
 * token (empty if none). A failure to register is ignored.
 */
internal suspend fun MainActivity.registerPushAndReply(id: String) {
    // Set before registering, so it stays true even if registration fails.
    ptg.prefs.loggedIn = true
    runCatching {
        PushRegistrar.register(this, true)
    }
    reply(id, ok().put("token", ptg.prefs.lastRegisteredToken ?: ""))
}
