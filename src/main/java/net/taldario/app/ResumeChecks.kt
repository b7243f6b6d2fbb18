package net.taldario.app

import net.taldario.app.data.Prefs
import org.json.JSONObject

internal suspend fun MainActivity.resumeChecks(prefs: Prefs) {
        // Báo presence tối đa mỗi 10 phút khi đã đăng nhập.
        if (prefs.loggedIn && System.currentTimeMillis() - presenceAt > 600_000L) {
            presenceAt = System.currentTimeMillis()
            runCatching {
                ptg.api.post("native/presence", JSONObject().put("source", "app"))
            }
        }
        updater.resume()
        if (InstallSource.isPlay(this)) {
            // Bản Play: kiểm tra cập nhật tối đa mỗi 6 giờ.
            if (System.currentTimeMillis() - updateCheckedAt > 21_600_000L) {
                updateCheckedAt = System.currentTimeMillis()
                updater.check(false)
            }
        } else if (shell.apkUpdate == null) {
            updater.check(false)
        }
}
