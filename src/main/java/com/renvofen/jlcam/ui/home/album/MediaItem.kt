package com.renvofen.jlcam.ui.home.album

import android.net.Uri
import com.renvofen.jlcam.ui.media.PreviewItem

/**
 * A photo or video file of the phone's album folder, as the album pages and the preview show it.
 */
class MediaItem(val filePath: String, val isVideo: Boolean, val fileMediaUri: Uri?) : PreviewItem {
    var itemPosition = 0
    var select = false

    override fun getPreviewUrl(): String = filePath

    override fun getPreviewCoverUrl(): String = filePath

    override fun getPath(): String? = filePath

    override fun isPreviewVideo(): Boolean = isVideo

    override fun getFileUri(): Uri? = fileMediaUri
}
