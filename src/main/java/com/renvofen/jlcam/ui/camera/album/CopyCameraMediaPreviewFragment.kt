/*
 * Shows a pageable preview of several camera album items on top of MediaPreviewFragment, which
 * gets its data and actions through the DataSourceDelegate set in init. start copies the list, the
 * start position, the page id and the fragment manager into companion fields before it commits,
 * and the delegate reads those fields. Delete and download mark the current item selected and pass
 * the page id to the activity-scoped AlbumViewModel. A successful delete also drops the item from
 * the shared list. Print looks up the camera fid and shows a dialog until imagePrint calls back.
 * The status bar turns black while attached.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Menu

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CopyCameraMediaPreviewFragment : MediaPreviewFragment() {

    companion object {
        /**
         * Read by the delegate on every access. It is null after onDestroy, and the delegate then
         * returns an empty list.
         */
        var mediaList:MutableList<PreviewItem>? = null
        /**
         * Written only by start, and the delegate reports it as currentIndex.
         */
        var which: Int = 0
        private var pid: Int = -1
        /**
         * Kept so that the toolbar's back arrow pops the same back stack that start committed to.
         */
        var previewFragmentManager:FragmentManager? = null

        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            list: List<PreviewItem>,
            position:Int,
            pageId:Int
        ) {
            if (fragmentManager != null) {
                previewFragmentManager = fragmentManager
                // A fresh mutable copy, so removals after a delete never touch the caller's list.
                // For example, after deleting one of three items, the caller still holds three and
                // this list holds two.
                mediaList = mutableListOf()
                mediaList?.addAll(list)
                which = position
                pid = pageId
                fragmentManager.beginTransaction()
                    .addToBackStack("preview")
                    .replace(
                        containerViewId,
                        CopyCameraMediaPreviewFragment()
                    )
                    .commit()
            }
        }
    }

    val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE){
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    /**
     * With no current page (index -1), it returns at once and block is not called. The url is
     * passed through to onDeleteAction unchanged.
     */
    fun delete(url: String, block:(Boolean)->Unit) {
        val index = getCurrentItem()
        if(index==-1) return
        val item = mediaList?.getOrNull(index)
        if (item is AlbumItem) {
            item.select = true
        }
        // The pager drops its page on success: the shared list drops the item too, so that the
        // indices of both stay in step.
        viewModel.onDeleteAction(pid, false,url) { if (it && item != null) mediaList?.remove(item); block(it) }
    }

    /**
     * Uses the same marking as delete. onDownloadAction receives only the page id.
     */
    private fun download() {
        val index = getCurrentItem()
        if(index==-1) return
        val item = mediaList?.getOrNull(index)
        if (item is AlbumItem) {
            item.select = true
        }
        viewModel.onDownloadAction(pid)
    }


    init {
        setDataSourceDelegate(object : DataSourceDelegate{
            // A getter rather than a stored copy, so an item removed in delete disappears from the
            // pager's source at once.
            override val mediaList: List<PreviewItem> get() {
                return CopyCameraMediaPreviewFragment.mediaList?: emptyList()
            }

            override fun deleteMedia(url: String,block: (Boolean) -> Unit) = this@CopyCameraMediaPreviewFragment.delete(url,block)

            override suspend fun deleteMedia2(activity: FragmentActivity,url: Uri,path:String): Boolean {
                // From Android R on, MediaPreviewFragment deletes through here: as deleteMedia does.
                return suspendCoroutine<Boolean> { c -> delete(path) { c.resume(it) } }
            }

            // Always the start position: nothing in this file updates which as the user pages.
            override val currentIndex: Int get() = which


            // Called when the list runs out of items, and closes this preview.
            override fun onEmpty() = this@CopyCameraMediaPreviewFragment.finish()


            override fun onPrint(path: String, fid: String) {
                // Cannot be cancelled; it closes when imagePrint calls back, or at once with no fid.
                val dialog = ProgressDialog(context).apply {
                    setCancelable(false)
                    show()
                }
                // A downloaded photo comes as its local path without a fid: it is still on the
                // camera under the current item's fid.
                val id = fid.ifEmpty { (mediaList.getOrNull(getCurrentItem()) as? AlbumItem)?.fid.orEmpty() }
                // With no fid from either source, the dialog closes and nothing is printed.
                if(id.isNotEmpty()){
                    viewModel.imagePrint(id) {
                        dialog.dismiss()
                    }
                } else dialog.dismiss()
            }
        })
    }

    /**
     * Shows download, hides share, and shows print only when the camera reports remoteImagePrint.
     */
    override fun onMenuCreate(menu: Menu) {
        super.onMenuCreate(menu)
        menu.findItem(R.id.menu_download)?.run {
            isVisible = true
        }
        menu.findItem(R.id.menu_share)?.run {
            isVisible = false
        }
        menu.findItem(R.id.action_print)?.isVisible = WifiCamera.featuresEnable.remoteImagePrint

        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
          setNavigationOnClickListener {
              previewFragmentManager?.popBackStack()
          }

        }
    }

    /**
     * The base class handles the click first, and this adds only the download action.
     */
    override fun onMenuItemClick(itemId: Int) {
        super.onMenuItemClick(itemId)
        when (itemId) {
            R.id.menu_download -> download()
        }
    }

    /**
     * Cleared on every destroy, configuration changes included, so the delegate then returns an
     * empty list.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaList = null
    }



    /**
     * Holds the color read in onAttach, and onDetach writes it back. It stays transparent if there
     * is no activity window.
     */
    private var lastStatusBarColor = Color.TRANSPARENT

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.run {
            window?.run {
                lastStatusBarColor = statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.run {
            window?.run {
                statusBarColor = lastStatusBarColor
            }
        }
    }


}
