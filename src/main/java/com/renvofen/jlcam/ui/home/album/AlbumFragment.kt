/*
 * Shows one media type's album as a grid-like list inside a pager, where tapping opens a preview
 * and selection mode lets the user share or delete items. Items arrive as LiveData from an
 * AlbumViewModel scoped to the activity, and toolbar actions come back from that same ViewModel as
 * events. Each page acts on an event only while it is visible, so sibling pages that share the
 * ViewModel ignore it. Deletions reported by MediaStorage are removed from the adapter by file
 * path. onViewInit must run before onShare or onDelete, since both use the lateinit adapter and
 * viewModel.
 */
package com.renvofen.jlcam.ui.home.album

import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.SpaceLineItemDecoration
import m.mifan.ui.widget.frgament.ViewPagerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumFragment : ViewPagerFragment() {

    companion object {
        private const val EX_TYPE = "type"
        /**
         * The media type travels in the arguments bundle so that onViewInit can read it back.
         */
        fun new(type: Int) = AlbumFragment().apply { arguments = bundleOf(EX_TYPE to type) }
    }

    /**
     * Replaced from the arguments in onViewInit; onShare uses it to choose the MIME type.
     */
    private var type = WifiCamera.MEDIA_TYPE_PHOTO
    private lateinit var adapter: AlbumListAdapter
    private lateinit var viewModel: AlbumViewModel

    override fun onViewInit() {
        super.onViewInit()

        // A true flag is passed to the ViewModel as a check request instead of opening anything.
        // Otherwise, videos open the video player with their path and media URI, and other items
        // open the image preview over the adapter's current list at the item's position.
        adapter = AlbumListAdapter { checkView, item ->
            if (checkView) {
                viewModel.onCheckEvent(true)
            } else {
                if (item.isVideo) {
                    AviVideoPreviewActivity.open(
                        requireContext(),
                        item.filePath,
                        item.fileMediaUri.toString()
                    )
                } else {
                    MediaPreviewActivity.start(requireContext(), adapter.getData(), item.itemPosition)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Converts 5dp to pixels for the current display density; at density 3.0 this gives 15px
        // of spacing.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            SpaceLineItemDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    5f,
                    requireContext().resources.displayMetrics
                ).toInt()
            )
        )

        // The ViewModel is scoped to the activity, so every album page in that activity shares one
        // instance and receives the same events.
        viewModel =
            ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)

        // Bundle.getInt returns 0 for a missing key, so this throw fires only when the arguments
        // bundle itself is null.
        type = arguments?.getInt(EX_TYPE)
            ?: throw IllegalArgumentException("缺少参数 ->> 媒体类型")

        // Observing with viewLifecycleOwner stops list updates once this page's view is destroyed.
        viewModel.getMedia(requireContext(), type)
            .observe(viewLifecycleOwner, Observer {
                adapter.submitList(it)
            })

        val eventListener = object : AlbumViewModel.ActionEvent {
            override fun onActionEvent(event: AlbumViewModel.Event) {
                // The visibility check keeps a shared event from acting on pages that are off
                // screen.
                if (isVisibleToUser) {
                    when (event) {
                        is AlbumViewModel.Event.Check -> {
                            adapter.setSelectView(event.isCheck)
                        }
                        is AlbumViewModel.Event.Share -> onShare()
                        is AlbumViewModel.Event.Delete -> onDelete()
                        is AlbumViewModel.Event.SelectAll -> {
                            adapter.selectAll(event.select)
                        }
                    }
                }
            }
        }
        viewModel.addObserver(viewLifecycleOwner, eventListener)


        // Keeps the list in step with deletions made through MediaStorage, including those started
        // from onDelete.
        MediaStorage.addObserver(viewLifecycleOwner, object : MediaStorage.MediaDataChangeEvent {

            override fun onMediaFileAdd(filePath: String) {
                TODO("not implemented")
            }

            override fun onMediaFileDelete(pathArray: Array<String>) {
                println("123-> onMediaFileDelete $pathArray")
                adapter.removeItem(pathArray)
            }

        })
    }

    private fun onDelete() {
        val selectList = adapter.selectItems
        if (selectList.isEmpty()) {
            Toast.makeText(requireContext(), "选中项目为空！", Toast.LENGTH_LONG).show()
            return
        }
        // The paths are captured before the dialog opens, so the delete acts on the selection as
        // it was when Delete was pressed.
        val filePaths = Array(selectList.size) { selectList[it].filePath }

        AlertDialog.Builder(requireContext())
            .setMessage(
                requireContext().let {
                    // With more than one item, the count is put into the message, for example "3";
                    // a single item uses the singular text.
                    if (selectList.size > 1)
                        it.getString(R.string.delete_files_tips, selectList.size.toString())
                    else
                        it.getString(R.string.delete_file_tips)
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    MediaStorage.deleteMediaFile(requireContext(), filePaths)
                } else {
                    //处理android 11 删除问题
                    val uriList = ArrayList<Uri>(selectList.size)
                    selectList.forEach {
                        uriList.add(it.fileMediaUri!!)
                    }
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            MediaStorage.deleteMediaFile2(requireActivity(), uriList, filePaths)
                        }
                    }
                }
                // Leaves selection mode right after confirmation; removed items drop out of the
                // list through the MediaStorage observer.
                viewModel.onCheckEvent(false)
            }
            .show()
    }

    private fun onShare() {
        val selectList = adapter.selectItems
        if (selectList.isEmpty()) {
            Toast.makeText(requireContext(), "选中项目为空！", Toast.LENGTH_LONG).show()
            return
        }
        val shareBuilder = ShareCompat.IntentBuilder
            .from(requireActivity())
            .setType(if (type == WifiCamera.MEDIA_TYPE_VIDEO) "video/*" else "image/*")
        val context= requireContext()
        selectList.forEach {
            shareBuilder.addStream(MediaStorage.getUri(context, it.filePath))
        }
        startActivity(shareBuilder.intent)
        // Leaves selection mode once the share chooser has been started.
        viewModel.onCheckEvent(false)
    }

    override fun layout(): Int = R.layout.frg_album


}
