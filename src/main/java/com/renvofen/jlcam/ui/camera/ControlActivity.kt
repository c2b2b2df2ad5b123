/*
 * Runs the camera control screen. MJPEGPlayer draws the camera stream on a SurfaceView, and each
 * camera command runs in a main-thread coroutine scope, so its answer can update views directly.
 * The lifecycle calls pair up: onStart/onStop start and stop the battery status, onResume/onPause
 * start and stop the preview, and onDestroy releases the player. The shutter holds the shared
 * state: isCapture picks photo or video, and isWorking marks a recording. Views change only after
 * the camera reports success.
 */
package com.renvofen.jlcam.ui.camera

import android.os.Bundle
import android.text.format.Formatter
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer

import com.renvofen.jlcam.MJPEGPlayer
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraBatteryStatus
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity

import kotlinx.coroutines.launch

import m.mifan.ui.widget.RecStateTextView
import m.mifan.ui.widget.ShutterActionButton
import m.mifan.ui.widget.SimpleHorizontalProgress
import m.mifan.ui.widget.SwitchImageView

/**
 * The camera's screen: live view, photo/video shutter, night mode, battery, SD card, power off and
 * the way to the camera album.
 */
class ControlActivity : BaseAppCompatActivity() {
    private val player = MJPEGPlayer()

    // main-thread scope, cancelled on destroy
    private val scope = LiveCoroutineScope(this).scope
    private lateinit var batteryStatus: CameraBatteryStatus

    private lateinit var viewShutter: ShutterActionButton
    private lateinit var viewMode: Button
    private lateinit var viewRecState: RecStateTextView
    private lateinit var viewSDProgress: SimpleHorizontalProgress
    private lateinit var viewTextSDSize: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        viewShutter = findViewById(R.id.viewShutter)
        viewMode = findViewById(R.id.viewMode)
        viewRecState = findViewById(R.id.viewRecState)
        viewSDProgress = findViewById(R.id.viewSDProgress)
        viewTextSDSize = findViewById(R.id.viewTextSDSize)

        player.setDisplay(findViewById<SurfaceView>(R.id.viewSurface).holder)
        player.source = WifiCamera.videoStreamUrl
        // The new URL is always stored. The player restarts only while resumed; otherwise onResume
        // starts it with the new source.
        WifiCamera.streamRefreshEvent.observe(this, Observer {
            player.source = it
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                player.stop()
                startPreview()
            }
        })

        val viewTextBattery = findViewById<TextView>(R.id.viewTextBattery)
        // Puts whatever value CameraBatteryStatus passes to the callback into the battery label.
        batteryStatus = CameraBatteryStatus(scope) {
            viewTextBattery.text = getString(R.string.control_battery, it)
        }

        viewMode.setOnClickListener {
            // Asks for the opposite of the shutter's current mode, so a click in photo mode
            // requests VideoCapture. The label and shutter switch only after the camera returns
            // success.
            val capture = !viewShutter.isCapture
            scope.launch {
                // the camera takes Shutter=1 as a photo in PhotoCapture and as a recording in VideoCapture
                if (WifiCamera.setMode(if (capture) CameraMode.PHOTO_CAPTURE else CameraMode.VIDEO_CAPTURE).success) {
                    viewShutter.isCapture = capture
                    viewMode.setText(if (capture) R.string.control_mode_photo else R.string.control_mode_video)
                }
            }
        }
        viewShutter.setOnClickListener {
            if (viewShutter.isCapture) {
                scope.launch {
                    if (WifiCamera.photo(false).success) showSDCardInfo()
                }
            } else {
                // isWorking is read at click time: a click while idle sends record(true), and a
                // click while recording sends record(false).
                val start = !viewShutter.isWorking
                scope.launch {
                    if (WifiCamera.record(start).success) {
                        viewShutter.isWorking = start
                        viewRecState.visibility = if (start) View.VISIBLE else View.GONE
                        // the shutter can't change mode while recording
                        viewMode.isEnabled = !start
                        if (!start) showSDCardInfo()
                    }
                }
            }
        }

        val viewNightMode = findViewById<SwitchImageView>(R.id.viewNightMode)
        // The switch stays hidden unless the camera's menu enables night mode. Its state is read
        // once from the camera and then changes only after a successful set.
        if (WifiCamera.featuresEnable.nightMode) {
            viewNightMode.visibility = View.VISIBLE
            scope.launch { viewNightMode.isChecked = WifiCamera.getNightMode() }
            viewNightMode.setOnClickListener {
                val on = !viewNightMode.isChecked
                scope.launch {
                    if (WifiCamera.setNightMode(on).success) viewNightMode.isChecked = on
                }
            }
        }

        findViewById<View>(R.id.viewPowerOff).setOnClickListener {
            scope.launch {
                // The screen closes only after the power-off call returns.
                WifiCamera.powerOff()
                finish()
            }
        }
        findViewById<View>(R.id.viewAlbum).setOnClickListener {
            CameraAlbumActivity.start(this)
        }

        // The SD card usage is read once here, then again after each photo and each finished
        // recording.
        showSDCardInfo()
    }

    /**
     * Awaits checkPreviewEnable, then plays only if the activity is still resumed, because onPause
     * may have stopped the player while the call was suspended.
     */
    private fun startPreview() = scope.launch {
        WifiCamera.checkPreviewEnable()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) player.play()
    }

    private fun showSDCardInfo() = scope.launch {
        val info = WifiCamera.getSDCardInfo()
        // Multiplies before dividing to keep precision. For example, 3 GB used of 8 GB with a max
        // of 100 gives 37. A total of 0 shows an empty bar instead of dividing by zero.
        viewSDProgress.progress = if (info.totalSize > 0) (info.getUsedSize() * viewSDProgress.max / info.totalSize).toInt() else 0
        viewTextSDSize.text = getString(
            R.string.control_sd_size,
            Formatter.formatFileSize(this@ControlActivity, info.getUsedSize()),
            Formatter.formatFileSize(this@ControlActivity, info.totalSize)
        )
    }

    override fun onStart() {
        super.onStart()
        batteryStatus.start()
    }

    override fun onResume() {
        super.onResume()
        startPreview()
    }

    override fun onPause() {
        super.onPause()
        player.stop()
    }

    override fun onStop() {
        super.onStop()
        batteryStatus.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }
}
