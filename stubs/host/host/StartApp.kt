// The start, standing in for an Android device and its launcher (the host's part): it starts the
// API server replacement on 127.0.0.1 and points the app at it, puts the device online through
// Robolectric's shadows, launches the app through its launcher intent, prints what the screen
// shows and saves a PNG of it under target/. Given -Dlogin.username and -Dlogin.password it signs
// in and does the same for the main screen.
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        setOnline(true)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        val login = Robolectric.buildActivity(launcherClass, launch).setup().visible().get()
        show(login, "login")

        val username = System.getProperty("login.username") ?: return
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("login.password").orEmpty())
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        idleUntil { login.isFinishing || screenTexts(login).size > 4 }
        val next = shadowOf(login).nextStartedActivity
        if (next == null) {
            show(login, "login")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val nextClass = Class.forName(next.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(nextClass, next).setup().visible().get()
        idleUntil { screenTexts(main).any { it.startsWith("Generated") } }
        finishRequests()
        show(main, "main")
    }

    private fun show(activity: Activity, name: String) {
        println("== ${activity.javaClass.simpleName} shows:")
        screenTexts(activity).forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog open on top is part of the screen.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            println("== and on top, a dialog:")
            screenTexts(dialog).forEach { println("  $it") }
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${file.path}")
    }
}
