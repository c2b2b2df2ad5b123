/*
 * Shows one album video full screen in an AVI player, with a toolbar for going back and for
 * deleting it. A caller opens it through start, which sets the item and page id on the new
 * instance before it replaces the container. onViewInit then gives the item's file path to the
 * player. Deleting marks the item selected, hands the delete to the activity-scoped
 * AlbumViewModel, removes the file from storage and pops the back stack. While attached, the
 * activity is switched to immersive full screen with a black status bar, and the saved flags and
 * colour are put back on detach.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.player.AVIPlayerView
import m.mifan.ui.widget.frgament.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraAviMediaPreviewFragment : BaseFragment() {

    companion object {
        /**
         * Does nothing when fragmentManager is null; otherwise the replace goes on the back stack
         * under "preview", so popBackStack returns to the previous screen.
         */
        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            item: AlbumItem,
            pageId: Int,
        ) {
            fragmentManager?.let {
                fragmentManager.beginTransaction().addToBackStack("preview").replace(
                    containerViewId,
                    CameraAviMediaPreviewFragment().also {
                        it.albumItem = item
                        it.pid = pageId
                    }
                ).commit()
            }
        }
    }

    /**
     * Taken from the activity, so any other fragment of the same activity that asks for
     * AlbumViewModel gets this same instance.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }
    /**
     * Stays null unless set through start; then no data source is set and onDelete does nothing.
     */
    private var albumItem: AlbumItem? = null
    /**
     * Page id passed to onDeleteAction; -1 until start sets it.
     */
    private var pid = -1

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .inflateMenu(R.menu.menu_album_delete)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                activity?.supportFragmentManager?.popBackStack()
            }
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setOnMenuItemClickListener { item ->
                when(item.itemId) {
                    // Returning true marks the click as handled; any other menu id returns false.
                    R.id.action_delete -> {
                        onDelete()
                        true
                    }

                    else -> {
                        false
                    }
                }
            }

        albumItem?.filePath?.let {
            requireView().findViewById<AVIPlayerView>(R.id.playerView).setDataSource(it)
        }
    }

    fun onDelete() {
        albumItem?.also { albumItem ->
            albumItem.select = true
            // select is set before this call, so the view model sees this item as selected when it
            // handles the delete for page pid.
            viewModel.onDeleteAction(pid, false)

            //删除本地文件
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below Android 11 the file is deleted by its path alone.
                MediaStorage.deleteMediaFile(requireContext(), arrayOf(albumItem.filePath))
            } else {
                // From Android 11 the delete needs the media URI; a null fileMediaUri throws here,
                // after the view model call but before the storage delete and the pop.
                val uriList = listOf(albumItem.fileMediaUri!!)
                // Taken now: this fragment is popped below, before the launched delete runs.
                val activity = requireActivity()
                GlobalScope.launch {
                    // The delete itself runs on the main thread, using the activity captured
                    // above.
                    withContext(Dispatchers.Main) {
                        MediaStorage.deleteMediaFile2(
                            activity,
                            uriList,
                            arrayOf(albumItem.filePath)
                        )
                    }
                }
            }
            // Runs in both branches without waiting for the launched delete.
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Frees the player when the view goes away, whether the screen was left by back or by
        // delete.
        requireView().findViewById<AVIPlayerView>(R.id.playerView).release()
    }

    /**
     * Filled in onAttach and written back in onDetach; both stay 0 if the context was not an
     * Activity.
     */
    private var lastsystemUiVisibility = 0
    private var lastStatusBarColor = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            // Read before being replaced, so onDetach can restore it.
            lastsystemUiVisibility = context.window.decorView.systemUiVisibility
            // Hides the status and navigation bars and lays content out behind them.
            context.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            context.window?.apply {
                lastStatusBarColor = statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.also { context ->
            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Orientation is forced to portrait rather than restored, while the UI flags and
            // status bar colour go back to their saved values.
            context.window.decorView.systemUiVisibility = lastsystemUiVisibility
            context.window?.apply {
                statusBarColor = lastStatusBarColor
            }
        }
    }

    override fun layout(): Int = R.layout.frg_camera_avi_media_preview
}
