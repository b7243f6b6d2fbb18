package net.taldario.app

/** Tells the web whether notifications are on. */
internal suspend fun MainActivity.replyNotifStatus(id: String) {
    // The notifStatus() result is sent as is.
    reply(id, notifStatus())
}
