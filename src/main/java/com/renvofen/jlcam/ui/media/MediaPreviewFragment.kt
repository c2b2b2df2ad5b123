/*
 * Shows a swipeable pager of media items with a toolbar to share, delete or print the item on
 * screen. onViewInit copies the delegate's mediaList into a local list, builds the pager adapter
 * from it, wires the toolbar and jumps to the delegate's currentIndex. Every action works on the
 * item at the pager's current position. Delete removes the page only after the delegate reports
 * success, then either calls onEmpty or refreshes the "position/total" title. Subclasses can add
 * menu handling through onMenuCreate and onMenuItemClick.
 */
package com.renvofen.jlcam.ui.media

import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.viewpager.widget.ViewPager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.WifiCamera
import m.mifan.ui.widget.frgament.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlinx.android.synthetic.main.frg_media_preview.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MediaPreviewFragment : BaseFragment() {

    /**
     * Local copy of the delegate's items. The adapter is built from it, and the actions and title
     * read it by pager position.
     */
    private var list = mutableListOf<PreviewItem>()
    private var hideMenu = false
    private lateinit var dataSourceDelegate: DataSourceDelegate
    private lateinit var adapter: MediaPreviewPagerAdapter

    override fun layout(): Int {
        return R.layout.frg_media_preview
    }

    /**
     * Must be called before onViewInit runs, because that method reads the lateinit delegate and
     * would throw UninitializedPropertyAccessException otherwise.
     */
    fun setDataSourceDelegate(delegate: DataSourceDelegate) {
        this.dataSourceDelegate = delegate
    }

    override fun onViewInit() {
        super.onViewInit()
        list.clear()
        list.addAll(dataSourceDelegate.mediaList)
        adapter = MediaPreviewPagerAdapter(list) {
        }
        viewPagerView.adapter = adapter
        viewPagerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                updatePageTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        toolbar.inflateMenu(R.menu.menu_album)
        // The hideMenu flag is read only here, so hideMenu() must be called before the view is
        // initialised to hide menu group 0.
        if (hideMenu) {
            toolbar.menu.setGroupVisible(0, false)
        }
        val menu = toolbar.menu
        onMenuCreate(menu)
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            val id = item.itemId
            if (id == R.id.action_set_as) {
                onMediaShare()
            } else if (id == R.id.action_delete) {
                onDelete()
            } else if (id == R.id.action_print) {
                print()
            }
            // Runs for every item, including the three built-in ones after their own handling. The
            // listener always reports the click as consumed.
            onMenuItemClick(id)
            true
        }
        viewPagerView.setCurrentItem(dataSourceDelegate.currentIndex)
        // setCurrentItem does not fire onPageSelected when the index equals the page already shown
        // (for example 0), so the title is set here directly.
        updatePageTitle(viewPagerView.currentItem)
    }


    protected open fun onMenuCreate(menu: Menu) {

    }

    protected open fun onMenuItemClick(id: Int) {

    }

    /**
     * Returns -1 only when the pager view is not found. With no fragment view at all, view!!
     * throws instead.
     */
    protected fun getCurrentItem(): Int {
        val viewPager = view!!.findViewById<ViewPager>(R.id.viewPagerView)
        return viewPager?.currentItem ?: -1
    }

    fun hideMenu() {
        hideMenu = true
    }

    fun onMediaShare() {
        if (list.isEmpty()) {
            return
        }
        // Sharing is refused with a toast while the phone is joined to the camera's access point.
        if (WifiCamera.isCameraAP(requireContext())) {
            Toast.makeText(requireContext(), R.string.network_unavailable, Toast.LENGTH_LONG).show()
            return
        }

        val previewItem = list[viewPagerView!!.currentItem]
        val url = previewItem.previewUrl
        val uri = MediaStorage.getUri(requireContext(), url)
        // The MIME type is chosen only by isPreviewVideo. Any item with isPreviewVideo false is
        // shared as an image.
        val mimeType = if (previewItem.isPreviewVideo) {
            "video/*"
        } else {
            "image/*"
        }
        val builder = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(mimeType)
            .setStream(uri)
        startActivity(builder.intent)
    }

    fun onDelete() {
        if (list.isEmpty()) return
        val previewItem = list[viewPagerView!!.currentItem]
        val url = previewItem.previewUrl
        val uri = previewItem.fileUri
        // Below Android R, and for an item without a Uri (a camera file not downloaded), deletion
        // goes through the callback path and uses only the URL. Otherwise it goes through the
        // suspend path with the item's Uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || uri == null) {
            dataSourceDelegate.deleteMedia(url!!) {
                if (!it) return@deleteMedia
                // On this path the page is removed through the adapter. The coroutine path below
                // removes it from the list and then notifies the adapter.
                adapter.removeAt(viewPagerView!!.currentItem)
                if (list.isEmpty()) {
                    dataSourceDelegate.onEmpty()
                } else {
                    updatePageTitle(viewPagerView!!.currentItem)
                }
            }
        } else {
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    // Runs on the main thread. The page is removed only once deleteMedia2
                    // reports the file deleted.
                    if (!dataSourceDelegate
                        .deleteMedia2(requireActivity(), uri, url!!)) return@withContext
                    // Removes at the current page index, so the pager then shows the following
                    // item, or the previous one if the last page was deleted.
                    list.removeAt(viewPagerView!!.currentItem)
                    adapter.notifyDataSetChanged()
                    if (list.isEmpty()) {
                        dataSourceDelegate.onEmpty()
                    } else {
                        updatePageTitle(viewPagerView!!.currentItem)
                    }
                }
            }
        }
    }

    fun updatePageTitle(position: Int) {
        if (list.isEmpty()) {
            toolbar!!.title = ""
        } else {
            // The title is 1-based. Position 2 of 5 items gives "3/5", and a negative position is
            // clamped so it shows "1/5".
            toolbar!!.title = (position.coerceAtLeast(0) + 1).toString() + "/" + list.size
        }
    }

    private fun print() {
        if (list.isEmpty()) return
        val previewItem = list[viewPagerView!!.currentItem]
        val url = previewItem.previewUrl
        // For http URLs, everything after CameraApi.DOWNLOAD goes as fid with an empty path.
        // Other URLs go as path.
        if (url!!.startsWith("http",true)){
            val fid = url.substring(com.renvofen.jlcam.camera.CameraApi.DOWNLOAD.length)
            dataSourceDelegate.onPrint("", fid)
        }else{
            dataSourceDelegate.onPrint(url, "")
        }
    }
}
