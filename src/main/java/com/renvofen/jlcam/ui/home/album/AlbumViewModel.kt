/*
 * Keeps one LiveData per media type. Each is filled by reading the album folder on an IO thread
 * and is published on the main thread. MediaStorage's change events reload every type asked for so
 * far when a file is added, and filter the deleted paths out of the current lists. Action events
 * go through onActionEvent to every registered ActionEvent, and onCheckEvent also stores the check
 * mode for isCheck. wifiObserver carries ConnectivityManager callbacks over to the main thread and
 * reports only changes in camera Wi-Fi. onCleared undoes the MediaStorage registration made in
 * init and cancels any pending loads.
 */
package com.renvofen.jlcam.ui.home.album

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.camera.WifiCamera
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The local album's state, scoped to the activity: the album folder's media by type, the check
 * mode, and the action events (check, share, delete, select all) that every album page receives.
 */
class AlbumViewModel(application: Application) : AndroidViewModel(application) {

    sealed class Event {
        class Check(val isCheck: Boolean) : Event()
        object Share : Event()
        object Delete : Event()
        class SelectAll(val select: Boolean) : Event()
    }

    interface ActionEvent {
        fun onActionEvent(event: Event)
    }

    /**
     * The Main dispatcher makes LiveData.value be set on the main thread. SupervisorJob keeps one
     * failed load from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Keyed by type; all callers of getMedia for a type share its LiveData.
     */
    private val media = HashMap<Int, MutableLiveData<List<MediaItem>>>()
    private val actionEvents = mutableListOf<ActionEvent>()
    private var check = false

    private val mediaChange = object : MediaStorage.MediaDataChangeEvent {
        // Ignores the added path and reads the folder again for each type in the map.
        override fun onMediaFileAdd(path: String) {
            media.forEach { (type, data) -> load(getApplication(), type, data) }
        }

        // No folder read here: the lists already held are filtered. A type whose list hasn't
        // loaded yet keeps a null value.
        override fun onMediaFileDelete(paths: Array<String>) {
            media.values.forEach { data ->
                data.value = data.value?.filterNot { it.filePath in paths }
            }
        }
    }

    init {
        MediaStorage.observerEvents.add(mediaChange)
    }

    // The album folder's photos (type 1) or videos (type 2), newest first, read again on each call.
    fun getMedia(context: Context, type: Int): LiveData<List<MediaItem>> =
        media.getOrPut(type) { MutableLiveData() }.also { load(context.applicationContext, type, it) }

    /**
     * If the folder is missing, listFiles gives null and the list is empty. When loads overlap,
     * the one that finishes last sets the value.
     */
    private fun load(context: Context, type: Int, data: MutableLiveData<List<MediaItem>>) {
        scope.launch {
            data.value = withContext(Dispatchers.IO) {
                (File(MediaStorage.path).listFiles() ?: emptyArray())
                    .filter { it.isFile && typeOf(it.name) == type }
                    .sortedByDescending { it.lastModified() }
                    .map {
                        // isVideo comes from the type asked for, not from the file itself.
                        MediaItem(
                            it.absolutePath,
                            type == WifiCamera.MEDIA_TYPE_VIDEO,
                            MediaStorage.getUri(context, it.absolutePath)
                        )
                    }
            }
        }
    }

    /**
     * Uses the text after the last dot, lowercased, so "CLIP.MOV" is a video. A name without a
     * dot, or with any other extension, gives 0.
     */
    private fun typeOf(name: String) =
        when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg", "png", "bmp" -> WifiCamera.MEDIA_TYPE_PHOTO
            "avi", "mp4", "mov", "3gp" -> WifiCamera.MEDIA_TYPE_VIDEO
            else -> 0
        }

    // Registers an action listener until its owner is destroyed.
    fun addObserver(owner: LifecycleOwner, event: ActionEvent) {
        // There is no duplicate check. A listener added twice gets each event twice, and each
        // ON_DESTROY removes only one of its entries.
        actionEvents.add(event)
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, e: Lifecycle.Event) {
                if (e == Lifecycle.Event.ON_DESTROY) actionEvents.remove(event)
            }
        })
    }

    fun onActionEvent(event: Event) {
        // Iterates over a copy, so a listener that is removed during the dispatch can't break the
        // loop.
        actionEvents.toList().forEach { it.onActionEvent(event) }
    }

    fun onCheckEvent(isCheck: Boolean) {
        // Stored before the dispatch, so listeners that call isCheck see the new mode.
        check = isCheck
        onActionEvent(Event.Check(isCheck))
    }

    fun isCheck() = check

    fun isCameraWifi() = WifiCamera.isCameraAP(getApplication())

    /**
     * Calls [block] on the main thread when Android reports a Wi-Fi change that takes the phone off
     * the camera's Wi-Fi (event 1) or onto it (event 2), until [owner] is destroyed. needToastMsg is
     * true: each report is a real change.
     */
    fun wifiObserver(owner: LifecycleOwner, block: (event: Int, needToastMsg: Boolean) -> Unit) {
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val handler = Handler(Looper.getMainLooper())
        // The state when registering. It is only read and written inside handler.post, so only on
        // the main thread.
        var cameraWifi = isCameraWifi()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange()
            override fun onLost(network: Network) = onChange()
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                onChange()

            // Callbacks arrive on a ConnectivityManager thread and are posted to the main thread.
            // The DESTROYED check drops posts queued before the callback was unregistered.
            // Example: the state starts as false, onAvailable finds the camera's Wi-Fi, and
            // block(2, true) runs; a later onLinkPropertiesChanged that still finds it calls
            // nothing.
            private fun onChange() {
                handler.post {
                    val now = isCameraWifi()
                    if (now != cameraWifi && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        cameraWifi = now
                        block(if (now) 2 else 1, true)
                    }
                }
            }
        }
        // Only networks with Wi-Fi transport trigger the callback.
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            callback
        )
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, e: Lifecycle.Event) {
                // The callback is unregistered, but this lifecycle observer stays added to the
                // destroyed owner.
                if (e == Lifecycle.Event.ON_DESTROY) cm.unregisterNetworkCallback(callback)
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        MediaStorage.observerEvents.remove(mediaChange)
        scope.cancel()
    }
}
