/*
 * Runs WifiCamera's connect and check calls as coroutines in a scope tied to the lifecycle owner
 * and reports each outcome to the caller's callback.
 */
package com.renvofen.jlcam.ui.camera

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope

import kotlinx.coroutines.launch

class ConnectionViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {

    fun isCameraAP(context: Context) = WifiCamera.isCameraAP(context)

    fun connection(mode: String, block: (Boolean) -> Unit) {
        scope.launch {
            // On success block gets the call's own result; if the coroutine throws or is
            // cancelled, invokeOnCompletion calls block with false instead.
            block(WifiCamera.connection())
        }.invokeOnCompletion {
            // a failed or cancelled attempt counts as not connected
            if (it != null) block(false)
        }
    }

    fun check(block: (Boolean) -> Unit) {
        scope.launch {
            block(WifiCamera.check())
        }.invokeOnCompletion {
            if (it != null) block(false)
        }
    }

}
