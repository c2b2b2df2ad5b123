package com.renvofen.jlcam.ui.media

import android.net.Uri
import androidx.fragment.app.FragmentActivity

/**
 * Supplies the items and start index for the preview, and handles print, delete and the emptied
 * list.
 */
interface DataSourceDelegate {
    val currentIndex: Int
    val mediaList: List<PreviewItem>
    fun onPrint(path: String, fid: String)
    fun onEmpty()
    fun deleteMedia(url: String, block: (Boolean) -> Unit)
    /** True once the file is deleted; false when the user declines the system confirmation. */
    suspend fun deleteMedia2(activity: FragmentActivity, url: Uri, path: String): Boolean
}
