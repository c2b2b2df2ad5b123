/*
 * Posts a delayed runnable on the view and ties it to a lifecycle. On ON_DESTROY, the pending
 * runnable is removed and the observer unregisters itself, so the block cannot run after
 * destruction.
 */
package m.mifan.codex

import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

fun View.postDelayed(delayMillis: Long, lifecycle: Lifecycle, block: Runnable) {
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                removeCallbacks(block)
                source.lifecycle.removeObserver(this)
            }
        }
    })
    postDelayed(block, delayMillis)
}
