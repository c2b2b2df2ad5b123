/*
 * Splash screen that waits two seconds, then opens MainActivity and finishes itself.
 */
package com.renvofen.jlcam.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.renvofen.jlcam.MainActivity
import com.renvofen.jlcam.R

class StartUpActivity : BaseAppCompatActivity() {
    private val mainHandler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_up)
        mainHandler.postDelayed({
            startActivity(Intent(this@StartUpActivity, MainActivity::class.java))
            this@StartUpActivity.finish()
        }, 1000L*2)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the queue cancels the pending launch if the activity is destroyed within the
        // two seconds, so MainActivity is not opened afterwards.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
