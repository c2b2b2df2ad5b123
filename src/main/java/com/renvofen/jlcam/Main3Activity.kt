/*
 * Plays a media path passed by intent on a SurfaceView with an IjkMediaPlayer. start puts the path
 * into the intent under the "path" key, and onCreate reads it back as the data source. The player
 * is given the view's holder once the surface exists, is prepared asynchronously, and is released
 * when the activity's lifecycle reaches ON_DESTROY.
 */
package com.renvofen.jlcam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class Main3Activity : AppCompatActivity() {

    companion object{
        /**
         * The "path" extra key must match the one onCreate reads with getStringExtra.
         */
        fun start(context:Context,path:String){
            val intent = Intent(context, Main3Activity::class.java)
            intent.putExtra("path",path)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main3)
        val player = IjkMediaPlayer()
        // The player lives as long as this screen.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) player.release()
        })

        player.setDataSource(intent.getStringExtra("path"))
        val surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView).holder

        surfaceHolder.addCallback(object:SurfaceHolder.Callback{
            override fun surfaceCreated(holder: SurfaceHolder) {
                val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
                // This holder comes from the same view as the callback's holder argument, so
                // either one reaches the same surface.
                player.setDisplay(surfaceView.holder)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }

        })

        // Preparation does not block the main thread, so surfaceCreated may attach the display
        // before or after it finishes.
        player.prepareAsync()

    }
}
