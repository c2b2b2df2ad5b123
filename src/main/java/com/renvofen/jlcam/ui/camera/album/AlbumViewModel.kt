package com.renvofen.jlcam.ui.camera.album

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.ui.home.album.MediaStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The camera album's pages, shared by CameraAlbumActivity and its preview fragments. A page's id
 * (pid) is its media type: WifiCamera.MEDIA_TYPE_PHOTO or MEDIA_TYPE_VIDEO. The actions work on the
 * items of a page whose select flag is set, and clear it.
 */
class AlbumViewModel : ViewModel() {

    private class Page {
        val items = MutableLiveData<List<AlbumItem>>(emptyList())
        var nextPage = 0
        var loading = false
        var end = false
    }

    private val scope = MainScope()
    private val pages = HashMap<Int, Page>()
    private val client = OkHttpClient()

    val mediaFileSize = MutableLiveData<MediaFileSize>()

    /** The list's check mode, where a tap selects an item. */
    val checkMode = MutableLiveData(false)

    private fun page(pid: Int) = pages.getOrPut(pid) { Page() }

    fun getItems(pid: Int): LiveData<List<AlbumItem>> = page(pid).items

    private fun items(pid: Int) = page(pid).items.value ?: emptyList()

    /** Loads the page's next list page from the camera, until one comes back empty. */
    fun loadMore(pid: Int) {
        val page = page(pid)
        if (page.loading || page.end) return
        page.loading = true
        scope.launch {
            val list = try {
                WifiCamera.getMediaFiles(pid, page.nextPage)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            page.loading = false
            if (list == null) return@launch
            if (list.isEmpty()) page.end = true
            page.nextPage++
            withContext(Dispatchers.IO) {
                list.forEach { item ->
                    item.coverUrl = CameraApi.getThumbUrl(item.fid)
                    item.fileUrl = CameraApi.getDownloadUrl(item.fid)
                    // a file downloaded before shows as downloaded
                    if (MediaStorage.exists(item.fileName)) {
                        markDownloaded(item, MediaStorage.createMediaFile(item.fileName).absolutePath)
                    }
                }
            }
            val old = items(pid)
            page.items.value = old + list.filter { it !in old }
        }
    }

    fun loadMediaFileSize() {
        scope.launch {
            mediaFileSize.value = WifiCamera.getMediaFileSize()
        }
    }

    fun onCheckMode(enable: Boolean) {
        if (!enable) {
            pages.values.forEach { page ->
                page.items.value?.forEach { it.select = false }
                page.items.value = page.items.value
            }
        }
        checkMode.value = enable
    }

    /**
     * Deletes the selected items of page pid from the camera and from the list; fromCheckMode says
     * the selection comes from the list's check mode, which ends with the delete (the previews,
     * which select their one item, pass false).
     */
    fun onDeleteAction(pid: Int, fromCheckMode: Boolean) = onDeleteAction(pid, fromCheckMode, "") {}

    /**
     * As above; url is the previewed item's (a local path once downloaded: that copy goes too), and
     * block gets whether the camera deleted them.
     */
    fun onDeleteAction(pid: Int, fromCheckMode: Boolean, url: String, block: (Boolean) -> Unit) {
        val selected = items(pid).filter { it.select }
        scope.launch {
            val deleted = selected.isNotEmpty() && try {
                WifiCamera.deleteMedia(selected)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            selected.forEach { it.select = false }
            if (deleted) {
                page(pid).items.value = items(pid) - selected
                if (url.isNotEmpty() && !url.startsWith("http", true)) {
                    MediaStorage.deleteMediaFile(AppContext.get(), arrayOf(url))
                }
                loadMediaFileSize()
            }
            if (fromCheckMode) onCheckMode(false) else page(pid).items.value = items(pid)
            block(deleted)
        }
    }

    /**
     * Downloads the selected items of page pid into the phone's album folder and marks them
     * downloaded.
     */
    fun onDownloadAction(pid: Int) {
        val selected = items(pid).filter { it.select }
        selected.forEach { it.select = false }
        scope.launch {
            for (item in selected) {
                val path = withContext(Dispatchers.IO) { download(item) } ?: continue
                markDownloaded(item, path)
                page(pid).items.value = items(pid)
            }
        }
    }

    private fun download(item: AlbumItem): String? {
        var file: File? = null
        return try {
            file = MediaStorage.createMediaFile(item.fileName)
            val request = Request.Builder().url(item.fileUrl).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                file.outputStream().use { response.body()!!.byteStream().copyTo(it) }
            }
            MediaStorage.scan(arrayOf(file.absolutePath))
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            file?.delete()
            null
        }
    }

    private fun markDownloaded(item: AlbumItem, path: String) {
        item.filePath = path
        item.fileMediaUri = MediaStorage.getUri(AppContext.get(), path)
        item.downloaded = true
    }

    /** Asks the camera to print its photo fid; block gets whether it took the request. */
    fun imagePrint(fid: String, block: (Boolean) -> Unit) {
        scope.launch {
            val ok = try {
                WifiCamera.imagePrint(fid).success
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            block(ok)
        }
    }

    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }
}
