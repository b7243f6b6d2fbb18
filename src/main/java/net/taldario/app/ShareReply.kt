package net.taldario.app

import org.json.JSONObject

/** Shares via [MainActivity.share] and replies `ok` or `share_failed`. */
internal suspend fun MainActivity.shareAndReply(args: JSONObject, id: String) {
    val shared = share(args)
    // Any false from share becomes share_failed with no detail.
    reply(id, if (shared) ok() else fail("share_failed"))
}
