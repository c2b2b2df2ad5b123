/*
 * Opens ControlActivity against the shared CameraServer. The first test checks live view, the
 * battery and SD card texts, the shutter in both modes, night mode and power-off. The second
 * checks that the live-view connection closes with its surface and that battery polling recovers
 * after an outage. Live view is fed by passing the activity's surface callbacks a fake holder
 * whose canvas collects every bitmap drawn. Each check waits with TestCamera.waitUntil, because
 * the activity's work completes asynchronously.
 */
package com.renvofen.jlcam.ui.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.text.format.Formatter
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.TestCamera
import com.renvofen.jlcam.TestCamera.waitUntil
import com.renvofen.jlcam.camera.WifiCamera
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import m.mifan.ui.widget.ShutterActionButton
import m.mifan.ui.widget.SwitchImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.CameraServer

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    private val camera = TestCamera.camera

    /** A holder whose surface records the bitmaps the player draws, as a real SurfaceView's would show them. */
    private fun drawingHolder(frames: MutableList<Bitmap>): SurfaceHolder {
        // Only the drawBitmap(Bitmap, Float, Float, Paint?) overload is recorded; frames drawn
        // through another overload would not be counted.
        val canvas = object : Canvas() {
            override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
                frames += bitmap
            }
        }
        // lockCanvas hands out the recording canvas and posting does nothing, so no real buffer is
        // involved.
        val surface = object : Surface(SurfaceTexture(0)) {
            override fun lockCanvas(inOutDirty: Rect?) = canvas
            override fun unlockCanvasAndPost(canvas: Canvas) {}
        }
        // The holder answers only getSurface, and every other SurfaceHolder method returns null.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
    }

    @Test
    fun cameraScreenShowsLiveViewAndDrivesTheCamera() {
        TestCamera.onCameraWifi()
        assertTrue(runBlocking { WifiCamera.connection() })
        camera.setBattery(57)
        val controller = Robolectric.buildActivity(ControlActivity::class.java).setup()
        val activity = controller.get()

        // live view: frames decoded from the camera's stream reach the surface
        val frames = Collections.synchronizedList(mutableListOf<Bitmap>())
        val surfaceView = activity.findViewById<SurfaceView>(R.id.viewSurface)
        // Calling surfaceCreated on the callbacks the activity registered, with the recording
        // holder, starts the live view.
        shadowOf(surfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(drawingHolder(frames)) }
        waitUntil { frames.size >= 2 }
        // Frames that reach the surface must be 320 pixels wide.
        assertEquals(320, frames[0].width)

        // battery and SD card as the camera reports them
        waitUntil { activity.findViewById<TextView>(R.id.viewTextBattery).text == "Battery 57%" }
        // The expected total is CAPACITY_BLOCKS blocks of 512 bytes, formatted as the activity
        // formats sizes.
        val total = Formatter.formatFileSize(activity, CameraServer.CAPACITY_BLOCKS * 512)
        waitUntil { activity.findViewById<TextView>(R.id.viewTextSDSize).text.endsWith("/ $total") }

        // photo mode: a tap stores one more photo
        val shutter = activity.findViewById<ShutterActionButton>(R.id.viewShutter)
        val mode = activity.findViewById<View>(R.id.viewMode)
        val photos = camera.photoCount()
        // The mode button toggles, and this first tap is expected to reach photo mode, where
        // isCapture is true.
        mode.performClick()
        waitUntil { shutter.isCapture }
        shutter.performClick()
        waitUntil { camera.photoCount() == photos + 1 }

        // video mode: start shows REC, stop hides it and the camera holds one more video
        mode.performClick()
        waitUntil { !shutter.isCapture }
        val videos = camera.videoCount()
        val rec = activity.findViewById<View>(R.id.viewRecState)
        shutter.performClick()
        // The first tap starts recording and the second stops it; the video count is compared only
        // once REC is hidden again.
        waitUntil { shutter.isWorking && rec.visibility == View.VISIBLE }
        shutter.performClick()
        waitUntil { !shutter.isWorking && rec.visibility == View.GONE }
        assertEquals(videos + 1, camera.videoCount())

        // night mode follows the camera's flag, and a tap turns it over
        val night = activity.findViewById<SwitchImageView>(R.id.viewNightMode)
        val before = camera.setting("NightMode")
        assertEquals(View.VISIBLE, night.visibility)
        // The switch must be checked exactly when the server's NightMode is "1".
        assertEquals(before == "1", night.isChecked)
        night.performClick()
        waitUntil { camera.setting("NightMode") != before && night.isChecked == (before != "1") }

        // power off, then the screen closes
        val powerOffs = camera.powerOffs()
        activity.findViewById<View>(R.id.viewPowerOff).performClick()
        // Power-off must both finish the activity and add one power-off on the server.
        waitUntil { activity.isFinishing }
        assertEquals(powerOffs + 1, camera.powerOffs())
        controller.pause().stop().destroy()
    }

    @Test
    fun liveViewClosesWithItsSurfaceAndBatteryPollingOutlastsAnOutage() {
        TestCamera.stop() // a fresh camera, with no viewer left from another test
        // This access starts a new server, because stop() cleared the old one.
        TestCamera.camera.setBattery(57)
        TestCamera.onCameraWifi()
        assertTrue(runBlocking { WifiCamera.connection() })
        val controller = Robolectric.buildActivity(ControlActivity::class.java).setup()
        val battery = controller.get().findViewById<TextView>(R.id.viewTextBattery)
        waitUntil { battery.text == "Battery 57%" }

        // the stream's connection closes once the surface goes
        val frames = Collections.synchronizedList(mutableListOf<Bitmap>())
        val holder = drawingHolder(frames)
        val callbacks = shadowOf(controller.get().findViewById<SurfaceView>(R.id.viewSurface)).fakeSurfaceHolder.callbacks
        callbacks.forEach { it.surfaceCreated(holder) }
        // Waits until frames arrive and the server counts exactly one open stream.
        waitUntil { frames.isNotEmpty() && TestCamera.camera.viewers() == 1 }
        callbacks.forEach { it.surfaceDestroyed(holder) }
        // surfaceDestroyed alone must bring the server's viewer count back to 0.
        waitUntil { TestCamera.camera.viewers() == 0 }

        // a reading missed while the camera doesn't answer, then the next one shows
        TestCamera.stop()
        // Moves the looper's clock 5 seconds ahead while nothing answers, so scheduled polling
        // comes due during the outage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // idleFor moves only the looper's clock, and this sleep lets real time pass as well.
        Thread.sleep(500)
        // A new server now answers, with a different battery level.
        TestCamera.camera.setBattery(40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Seeing 40% proves that polling went on after the missed reading.
        waitUntil { battery.text == "Battery 40%" }
        controller.pause().stop().destroy()
    }
}
