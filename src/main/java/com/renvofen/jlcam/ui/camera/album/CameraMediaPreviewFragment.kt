/*
 * Shows one camera album item full-screen and lets the user delete it. start stores the item and
 * page id in companion fields, then commits a replace onto the back stack. onViewInit reads those
 * fields to show the photo and to wire the toolbar's delete action. onDelete marks the item,
 * passes the page id to the shared view model, and removes the file from device storage. It
 * removes by path before Android 11 and by media URI from 11 on, then pops the back stack.
 * onAttach turns the status bar black and onDetach puts back the earlier color.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.ImageView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import m.mifan.ui.widget.frgament.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.senab.photoview.PhotoView

class CameraMediaPreviewFragment : BaseFragment() {


    /**
     * Scoped to the activity, so this fragment gets the same AlbumViewModel instance as any other
     * fragment of that activity that asks for it. It is created on first use without locking, so
     * it must be read from one thread only.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE){
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    /**
     * DiskCacheStrategy.NONE keeps Glide from writing anything for this load to its disk cache.
     */
    private fun load(imageView: ImageView, url: String) {
       GlideApp.with(requireContext())
           .load(url)
           .diskCacheStrategy(DiskCacheStrategy.NONE)
           .into(imageView)
    }


    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_album_delete)

        val item = albumItem
        if (item != null) {

            // An item that is not downloaded leaves the PhotoView blank. The toolbar still offers
            // delete for it.
            if(item.downloaded) {
                val view = requireView().findViewById<PhotoView>(R.id.photoView)
                load(view,item.filePath)
            }
        }

        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_delete -> onDelete()
            }
            // Returning true marks every menu click as handled, including ids other than delete.
            true
        }
    }


    fun onDelete() {
        val item = albumItem
        if (item != null) {
            // Set before onDeleteAction, which is given only the page id and no item.
            item.select = true
            viewModel.onDeleteAction(pid,false)
            // Before Android 11 the file is removed by its path. From 11 on, the item must carry
            // fileMediaUri, and a null value throws here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                MediaStorage.deleteMediaFile(requireContext(),arrayOf(item.filePath))
            } else {
                val uris = listOf(item.fileMediaUri!!)
                // Taken now: this fragment is popped below, before the launched delete runs.
                val activity = requireActivity()
                GlobalScope.launch {
                    withContext(Dispatchers.Main){
                        MediaStorage.deleteMediaFile2(activity,uris,arrayOf(item.filePath))
                    }
                }
            }
            // Popped right away; from Android 11 on, the launched delete may still be pending and
            // goes on with the activity taken above.
            activity?.supportFragmentManager?.popBackStack()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Kept across a rotation: the recreated preview reads the same item.
        if (activity?.isChangingConfigurations != true) albumItem = null
    }




    companion object {
        /**
         * Shared between start and the new instance: start stores the item before committing,
         * onViewInit reads it, onDestroy clears it unless the activity is being recreated.
         */
        private var albumItem: AlbumItem? = null
        /**
         * The page id handed to onDeleteAction. It stays -1 until start runs.
         */
        private var pid: Int = -1
        private var saveToAlbum = false

        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            item: AlbumItem,
            pageId:Int,
            saveToAlbum:Boolean
        ) {
            // With a null manager, nothing is stored and nothing is shown.
            if (fragmentManager != null) {
                albumItem = item
                pid = pageId
                this.saveToAlbum = saveToAlbum
                fragmentManager.beginTransaction()
                    .addToBackStack("preview")
                    .replace(
                        containerViewId,
                        CameraMediaPreviewFragment()
                    )
                    .commit()
            }
        }
    }

    /**
     * Holds the color read in onAttach, and onDetach writes it back. It stays transparent if
     * onAttach found no activity window.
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

    override fun layout(): Int {
        return R.layout.frg_camera_media_preview
    }
}
