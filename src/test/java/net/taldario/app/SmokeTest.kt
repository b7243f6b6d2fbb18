package net.taldario.app

import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:org.junit.Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()
    private fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    @Test fun starts() {
        Backend.start()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = walk(a.window.decorView).filterIsInstance<WebView>().single()
        println("LOADED " + shadowOf(web).lastLoadedUrl)
    }
}
