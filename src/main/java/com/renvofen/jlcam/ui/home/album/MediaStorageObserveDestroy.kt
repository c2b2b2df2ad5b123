/*
 * A lifecycle observer that, at the chosen event, drops the given MediaStorage listener and then
 * removes itself, so it acts only once; other events are ignored.
 */
package com.renvofen.jlcam.ui.home.album

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes [event] from MediaStorage's observers when its owner reaches [target] (ON_DESTROY).
 */
class MediaStorageObserveDestroy(
    private val target: Lifecycle.Event,
    private val event: MediaStorage.MediaDataChangeEvent
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == target) {
            // this.event is needed because the parameter's name hides the field.
            MediaStorage.observerEvents.remove(this.event)
            source.lifecycle.removeObserver(this)
        }
    }
}
