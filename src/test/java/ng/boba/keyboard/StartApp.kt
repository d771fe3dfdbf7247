package ng.boba.keyboard

import android.app.Activity
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (mvn -B test -Dstart): runs the stand-in server, launches the manifest's launcher
 * activity as Android would, prints its screen, then starts the keyboard on its try-it field and
 * prints the keyboard's rows. Kept out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun start() {
    val server = startServer()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    val root = activity.window.decorView
    idleUntil { screen(root).any { it.startsWith("Credits") } }
    println("\n=== ${launch.component!!.className} (stand-in server at ${server.baseUrl}) ===")
    screen(root).forEach { println("  $it") }
    val field = root.let(::views).filterIsInstance<EditText>().first()
    val keyboard = Keyboard(field)
    keyboard.type("hello")
    println("\n=== BobaKeyboardService on the try-it field, after typing \"hello\": ${field.text} ===")
    keyboard.rows().forEach { println("  $it") }
    server.stop()
  }
}
