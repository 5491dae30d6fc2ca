package rs.lorvoro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host for a person to look at (README: "Start the app"), not part of the
 * test run: Robolectric starts LorvoroApplication and MainActivity as the manifest declares; once
 * the first refresh is over, the screen's text is printed and a screenshot saved under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
class Launcher {

    @Test
    fun start() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = screen.window.decorView
        val loading = screen.getString(R.string.loading_news)
        idleUntil(60_000) {
            root.tree().none { (it is ProgressBar && it.visibility == View.VISIBLE) || (it is TextView && it.text == loading) }
        }
        root.tree().filterIsInstance<TextView>().forEach { println(it.text) }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/lorvoro-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
