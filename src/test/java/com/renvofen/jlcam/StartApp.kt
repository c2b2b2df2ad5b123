package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvofen.jlcam.ui.StartUpActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start (README: `mvn -B test -Dtest=StartApp`), not one of the tests: Robolectric plays the phone,
 * the camera stand-in plays the camera. It launches StartUpActivity, lets the splash pass, then prints
 * MainActivity's texts and writes a picture of its window to target/start-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestCamera.camera
        TestCamera.onCameraWifi()
        TestCamera.grantAppPermissions()
        val splash = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        val intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        val root = main.window.decorView
        println("== ${main.javaClass.simpleName} ==")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("java.io.tmpdir"), "start-main.png") // the build folder (pom: argLine)
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
