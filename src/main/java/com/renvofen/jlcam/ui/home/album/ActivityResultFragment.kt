package com.renvofen.jlcam.ui.home.album

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A headless fragment that launches a request (MediaStore's delete request) and hands its
 * activity result to the callback.
 */
class ActivityResultFragment : Fragment() {

    private var callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    fun setCallback(callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?) {
        this.callback = callback
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
    }
}
