// The README's start (not part of the app): Robolectric stands in for the Android device. It starts
// the IPTV and backend stand-ins on this machine's loopback, launches MainActivity, prints the
// texts of its first screen and writes that screen to target/start.png.
// Ports: -Dstart.backendPort / -Dstart.iptvPort (0, the default, takes free ones).
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.zalvilin.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val iptv = IptvStub(Integer.getInteger("start.iptvPort", 0)).apply { start() }
        val backend = BackendStub(iptv.url, Integer.getInteger("start.backendPort", 0)).apply { start() }
        println("IPTV stand-in:    ${iptv.url}/player_api.php")
        println("Backend stand-in: ${backend.url}/api/v1/")
        println("Login (stubs/backend-accounts.json): demo / demo123; type ${backend.url} as the server")
        rule.waitForIdle()
        println("Screen texts:")
        screenTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val png = File("target/start.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        backend.stop(); iptv.stop()
    }

    private fun screenTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { screenTexts(it) }.filter { it.isNotBlank() }
}
