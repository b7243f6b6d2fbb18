package net.taldario.app

import kotlinx.coroutines.delay

/**
     * Ẩn màn launch khi web đã load, sau 250 ms.
     */
internal suspend fun MainActivity.hideSplashAfterPageFinished() {
    // Cancelling the calling coroutine during this delay leaves the splash visible.
    delay(250L)
    shell.setSplash(false)
}
