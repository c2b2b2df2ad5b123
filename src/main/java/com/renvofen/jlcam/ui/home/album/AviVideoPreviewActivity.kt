package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.AVIPlayerView
import com.renvofen.jlcam.ui.BaseAppCompatActivity

/**
 * Plays an AVI video of the phone's album folder.
 */
class AviVideoPreviewActivity : BaseAppCompatActivity() {

    companion object {
        private const val EX_PATH = "path"

        // path: the file to play; uri: its media Uri, kept as the intent's data.
        fun open(context: Context, path: String, uri: String) {
            context.startActivity(
                Intent(context, AviVideoPreviewActivity::class.java)
                    .setData(Uri.parse(uri))
                    .putExtra(EX_PATH, path)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_avi_video_preview)
        findViewById<AVIPlayerView>(R.id.playerView).setDataSource(intent.getStringExtra(EX_PATH) ?: "")
    }

    override fun onDestroy() {
        findViewById<AVIPlayerView>(R.id.playerView).release()
        super.onDestroy()
    }
}
