package net.taldario.app.update

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.tasks.await
import net.taldario.app.InstallSource
import net.taldario.app.ptg
import org.json.JSONObject

// In-app updates. The path depends on the install source and the remote app config:
// Play install : the Play Core update flow (start)
// Other install: open the Play Store page (toPlay) or show an APK update sheet (onSideloadUpdate)
class AppUpdater(
    private val act: ComponentActivity,
    // The flexible flow finished downloading -> prompt to restart.
    private val onDownloaded: () -> Unit,
    // Sideload update found -> the UI shows the sheet.
    private val onSideloadUpdate: (SideloadUpdate) -> Unit,
) {
    // Update resolved from the app config, handed to the UI to render the sheet.
    data class SideloadUpdate(
        val versionName: String,
        val notes: String,
        val url: String,
        val forced: Boolean,
        val toPlay: Boolean = false,
    )

    private val mgr: AppUpdateManager = AppUpdateManagerFactory.create(act.applicationContext ?: act)
    private var forced = false
    var downloaded = false
        private set

    /**
     * AndroidX requires this registration before the activity reaches STARTED, so construct this
     * class early, for example in onCreate.
     */
    private val launcher = act.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        // flexible & cancelled is fine; we check again on next resume
    }

    private val listener = InstallStateUpdatedListener { s ->
        if (s.installStatus() == InstallStatus.DOWNLOADED) markDownloaded()
    }
    init { mgr.registerListener(listener) }
    /**
     * Call this when done, because the manager keeps the listener registered until then.
     */
    fun close() { mgr.unregisterListener(listener) }

    enum class Status { NONE, STARTED, READY, UNAVAILABLE }

    /**
     * The listener, check() and resume() can all report DOWNLOADED, and this guard makes
     * onDownloaded fire once.
     */
    private fun markDownloaded() { if (!downloaded) { downloaded = true; onDownloaded() } }

    private fun start(info: AppUpdateInfo, type: Int): Boolean {
        val opts = AppUpdateOptions.defaultOptions(type)
        // An update type the manager does not allow yields false, which check() reports as
        // UNAVAILABLE.
        if (!info.isUpdateTypeAllowed(type)) return false
        return try {
            mgr.startUpdateFlowForResult(info, launcher, opts)
        } catch (e: Throwable) { false }
    }

    suspend fun check(force: Boolean): Status {
        // A failed request, a non-ok response or a missing "android" object all become an empty
        // config.
        val m = runCatching {
            val r = act.ptg.api.get("native/app-config")
            if (r.ok) r.json.optJSONObject("android") else null
        }.getOrNull() ?: JSONObject()
        // With no config this is 0, so VERSION_CODE < minCode is false and no update is mandatory.
        val minCode = m.optInt("min_version_code")

        if (!InstallSource.isPlay(act)) return checkSideload(m, minCode, force)

        val info = runCatching { mgr.appUpdateInfo.await() }.getOrElse {
            return Status.UNAVAILABLE
        }
        if (info.installStatus() == InstallStatus.DOWNLOADED) { markDownloaded(); return Status.READY }
        if (info.updateAvailability() !in intArrayOf(
                UpdateAvailability.UPDATE_AVAILABLE,
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS,
            )
        ) return Status.NONE
        // Below the minimum supported version -> blocking (immediate) update.
        val type = if (VERSION_CODE < minCode) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
        // resume() reads this to restart an immediate flow that is in progress.
        forced = type == AppUpdateType.IMMEDIATE
        val prefs = act.getSharedPreferences("ptg_prefs", Context.MODE_PRIVATE)
        val verKey = info.availableVersionCode()
        // Only one prompt per available version code. If the stored code and the offered code are
        // both 7, the result is NONE unless the update is immediate or the caller forces it.
        if (!forced && !force && prefs.getInt("update_prompt_vc", 0) == verKey) return Status.NONE
        // The code is recorded before the flow starts, so a flow that fails to start is still not
        // offered again for that version.
        prefs.edit().putInt("update_prompt_vc", verKey).apply()
        return if (start(info, type)) Status.STARTED else Status.UNAVAILABLE
    }

    // Non-Play install. Resolve the config -> Play page / APK sheet / nothing.
    private fun checkSideload(m: JSONObject, minCode: Int, force: Boolean): Status {
        // A missing latest_version_code reads as 0, which never exceeds VERSION_CODE, so no APK
        // sheet appears.
        val latest = m.optInt("latest_version_code")
        val apk = m.optString("apk_url")
        // The config points at a Play listing: offer a jump to it, at most once a day unless forced.
        val playUrl = m.optString("play_url")
        // A Play listing takes priority over apk_url and is offered whatever latest_version_code
        // says.
        if (playUrl.startsWith("https://play.google.com/")) {
            val prefs = act.getSharedPreferences("ptg_prefs", Context.MODE_PRIVATE)
            // The stored time defaults to 0, so the first check always passes. After that, the
            // prompt returns at most once every 86,400,000 ms (24 h).
            if (!force && System.currentTimeMillis() - prefs.getLong("play_prompt_at", 0) < PLAY_PROMPT_EVERY_MS) return Status.NONE
            prefs.edit().putLong("play_prompt_at", System.currentTimeMillis()).apply()
            onSideloadUpdate(SideloadUpdate("", m.optString("notes"), playUrl, VERSION_CODE < minCode, true))
            return Status.STARTED
        }
        // A newer APK is published on an https URL -> show the update sheet.
        if (latest > VERSION_CODE && apk.startsWith("https://")) {
            val mandatory = VERSION_CODE < minCode
            // Prefer the structured changelog (up to 8 lines); otherwise clean up the free-form notes:
            // strip leading bullets, drop empty and auto-update boilerplate lines, re-bullet the rest.
            val notes = (m.optJSONArray("changelog")?.takeIf { it.length() > 0 }?.let { arr ->
                (0 until minOf(arr.length(), 8)).mapNotNull { arr.optString(it)?.trim()?.takeIf { s -> s.isNotEmpty() }?.let { s -> "• $s" } }.joinToString("\n")
            } ?: m.optString("notes").trim().lineSequence()
                .map { it.trim().trimStart('•', '-', '*').trim() }
                .filter { it.isNotEmpty() && !it.contains("tự cập nhật", ignoreCase = true) }
                .joinToString("\n") { "• $it" }).trim()
            onSideloadUpdate(SideloadUpdate(m.optString("latest_version_name"), notes, apk, mandatory))
            return Status.STARTED
        }
        return Status.NONE
    }

    // Finish an already-downloaded Play flexible update now (install = restart).
    fun complete() { mgr.completeUpdate() }

    // Install a downloaded Play update, if there is one; failures are ignored.
    fun installIfReady() {
        if (downloaded) runCatching { mgr.completeUpdate() }
    }

    // After returning to the app: if a flexible update finished downloading, surface it.
    suspend fun resume() {
        if (!InstallSource.isPlay(act)) return
        // If update info cannot be fetched, resume does nothing.
        val info = runCatching { mgr.appUpdateInfo.await() }.getOrNull() ?: return
        if (info.installStatus() == InstallStatus.DOWNLOADED) markDownloaded()
        // An update in progress is resumed only when this app started it as immediate; a flexible
        // download in progress carries on in the background.
        if (forced && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
            start(info, AppUpdateType.IMMEDIATE) // resume an in-progress immediate update
    }

    companion object {
        private const val TAG = "PTGUpdate"
        private const val PLAY_PROMPT_EVERY_MS = 86_400_000L // once a day
        // versionCode of this build
        const val VERSION_CODE = 5
    }
}
