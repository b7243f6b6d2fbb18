package net.taldario.app

import android.content.Context
import android.os.Build

/** Who installed the app: the Play Store takes the Play update path, anything else the sideload one. */
object InstallSource {
    private const val PLAY_STORE = "com.android.vending"

    /** The installer's package name; empty when unknown (an APK installed by hand). */
    fun get(ctx: Context): String = runCatching {
        if (Build.VERSION.SDK_INT >= 30) ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
        else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
    }.getOrNull().orEmpty()

    fun isPlay(ctx: Context): Boolean = get(ctx) == PLAY_STORE
}
