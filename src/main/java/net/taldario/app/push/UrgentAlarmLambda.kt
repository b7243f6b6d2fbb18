/*
 * Packages the arguments for an alarm screen as a (Composer, Int) -> Unit function object; variant
 * 0 draws the lock-screen layout, and any other value draws the regular screen.
 */
package net.taldario.app.push

import androidx.compose.runtime.Composer

// Re-invokes one of the activity's screen composables with the captured arguments.
class UrgentAlarmLambda(
    val stop: () -> Unit,
    val endsAtMs: Long,
    val theme: UrgentTheme.Spec,
    val activity: UrgentAlarmActivity,
    val title: String,
    val variant: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        when (variant) {
            0 -> UrgentAlarmActivity.renderLockScreen(stop, endsAtMs, theme, activity, title, composer, changed)
            else -> UrgentAlarmActivity.renderScreen(stop, endsAtMs, theme, activity, title, composer, changed)
        }
    }
}
