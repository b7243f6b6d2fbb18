package net.taldario.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.taldario.app.update.AppUpdater

/** What ShellUi draws above the page: splash or error, the overlay disclosure and the update dialogs. */
class ShellState {
    private val splashState = mutableStateOf(true)
    val splash: Boolean get() = splashState.value
    fun setSplash(visible: Boolean) { splashState.value = visible }

    /** Text of a failed page load; non-null keeps the splash up with "Thử lại". */
    var error by mutableStateOf<String?>(null)
    var overlayDisclosure by mutableStateOf(false)
    var apkUpdate by mutableStateOf<AppUpdater.SideloadUpdate?>(null)
}
