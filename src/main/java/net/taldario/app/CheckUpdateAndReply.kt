package net.taldario.app

import java.util.Locale
import net.taldario.app.update.AppUpdater

import org.json.JSONObject

/**
 * Checks for an update and replies with its status. `{action:"install"}` instead calls
 * [AppUpdater.complete] and replies `ok`.
 */
internal suspend fun MainActivity.checkUpdateAndReply(args: JSONObject, id: String) {
    if (args.optString("action") == "install") {
        updater.complete()
        reply(id, ok())
    } else {
        val status = updater.check(true)
        // Locale.ROOT keeps the lowercase name the same under any device locale. versionCode is
        // this build's.
        reply(id, ok().put("status", status.name.lowercase(Locale.ROOT)).put("versionCode", AppUpdater.VERSION_CODE))
    }
}
