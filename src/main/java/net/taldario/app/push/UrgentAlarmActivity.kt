package net.taldario.app.push

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.taldario.app.data.objects
import net.taldario.app.ptg
import org.json.JSONArray

/** The alarm screen, shown over the lock screen: title, items, countdown to the slot's end, and a stop button. */
class UrgentAlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        val prefs = ptg.prefs
        val locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
        val content = UrgentAlarmLambda(
            ::stopAlarm, prefs.urgentEndsAtMs, UrgentTheme.byId(prefs.urgentThemeId), this,
            intent.getStringExtra("title").orEmpty().ifBlank { "Báo khẩn" }, if (locked) 0 else 1,
        )
        setContent { content(currentComposer, 0) }
    }

    private fun stopAlarm() {
        UrgentAlarmService.stop(this)
        finish()
    }

    /** Names of the items the service recorded for this alarm. */
    internal fun itemNames(): List<String> =
        objects(runCatching { JSONArray(ptg.prefs.urgentItemsJson) }.getOrNull()).map { it.optString("name") }.filter { it.isNotBlank() }

    companion object {
        fun renderLockScreen(
            stop: () -> Unit, endsAtMs: Long, theme: UrgentTheme.Spec, activity: UrgentAlarmActivity, title: String,
            composer: Composer, changed: Int,
        ) = draw(composer, changed) { AlarmScreen(stop, endsAtMs, theme, activity.itemNames(), title, lockScreen = true) }

        fun renderScreen(
            stop: () -> Unit, endsAtMs: Long, theme: UrgentTheme.Spec, activity: UrgentAlarmActivity, title: String,
            composer: Composer, changed: Int,
        ) = draw(composer, changed) { AlarmScreen(stop, endsAtMs, theme, activity.itemNames(), title, lockScreen = false) }

        /** Runs [content] in the composition that [composer] is building (its compiled form takes the composer). */
        @Suppress("UNCHECKED_CAST")
        private fun draw(composer: Composer, changed: Int, content: @Composable () -> Unit) =
            (content as (Composer, Int) -> Unit)(composer, changed)
    }
}

@Composable
private fun AlarmScreen(stop: () -> Unit, endsAtMs: Long, t: UrgentTheme.Spec, items: List<String>, title: String, lockScreen: Boolean) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(endsAtMs) {
        while (now < endsAtMs) {
            delay(1000)
            now = System.currentTimeMillis()
        }
        stop() // the slot is over
    }
    val left = ((endsAtMs - now).coerceAtLeast(0) + 999) / 1000
    Column(
        Modifier.fillMaxSize().background(Color(t.bg)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = Color(t.accent), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text("%d:%02d".format(left / 60, left % 60), color = Color(t.text), fontSize = if (lockScreen) 72.sp else 56.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        if (items.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().background(Color(t.card), RoundedCornerShape(16.dp)).padding(16.dp)) {
                items.forEach { Text(it, color = Color(t.text), fontSize = if (lockScreen) 18.sp else 16.sp) }
            }
            Spacer(Modifier.height(24.dp))
        }
        Text("Vật phẩm yêu thích đang bán", color = Color(t.muted), fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = stop,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(t.button), contentColor = Color(t.buttonText)),
        ) { Text("Tắt báo động", fontWeight = FontWeight.Bold) }
    }
}
