package net.taldario.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test; `mvn test` skips it): the app started as Android starts it, under
 * Robolectric, against the backend stand-in. Prints the URL the WebView loaded and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val activity = launch()
        compose.waitForIdle()
        println("Application: ${activity.application.javaClass.name}")
        println("WebView loaded: ${shadowOf(activity.web).lastLoadedUrl}")
        val window = activity.window.decorView
        val png = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(png))
        val file = File("target/start.png")
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${file.absolutePath}")
    }
}
