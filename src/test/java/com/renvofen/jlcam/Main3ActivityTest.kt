/*
 * Checks under Robolectric that Main3Activity, started through its start helper with a file path,
 * plays that path. The shadow MediaPlayer must have the path as its data source, be started and
 * hold the view's surface holder, and reach END once the activity is destroyed. The test registers
 * media info so the shadow player can prepare, records each player that is created, and fires
 * surfaceCreated by hand before running the main looper.
 */
package com.renvofen.jlcam

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Main3ActivityTest {

    @Test
    fun playsThePathOnItsSurfaceOncePreparedUntilClosed() {
        val path = "/sdcard/DCIM/VID_0001.AVI"
        // Without registered info the shadow player can't prepare this source. The info gives a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1_000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Records each MediaPlayer created; single() later asserts that exactly one was made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        Main3Activity.start(launcher, path)
        val intent: Intent = shadowOf(launcher).nextStartedActivity
        val controller = Robolectric.buildActivity(Main3Activity::class.java, intent).setup()
        val activity = controller.get()
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // The fake holder creates no surface itself, so its callbacks are called by hand. Idling
        // the looper then runs the posted work.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        shadowOf(Looper.getMainLooper()).idle()

        val player = shadowOf(players.single())
        assertEquals(DataSource.toDataSource(path), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(players.single().isPlaying)
        // Read through reflection from MediaPlayer's mSurfaceHolder field.
        assertSame(holder, ReflectionHelpers.getField<SurfaceHolder>(players.single(), "mSurfaceHolder"))
        // closing the screen releases the player
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }
}
