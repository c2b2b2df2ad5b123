/*
 * Shows the camera's photos and videos in two three-column grids, one per tab, whose items, check
 * mode and counts all come from the activity's AlbumViewModel. onCreate wires the toolbar, the
 * tabs and both lists, and asks for each list's first page and for the counts. Each grid observes
 * its own item list and asks for the next page whenever it can't scroll further down. Taps on an
 * item route to a preview fragment or, in check mode, flip the item's select flag. The toolbar
 * actions then act on the checked items of the page whose tab is selected.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.BaseAppCompatActivity

/**
 * The camera's album: a photo page and a video page, loaded a list page at a time as they scroll.
 * A tap previews an item (its downloaded file, or the page's items from the camera); a long press
 * starts the check mode, where the toolbar downloads or deletes the checked items.
 */
class CameraAlbumActivity : BaseAppCompatActivity() {

    /**
     * Starts the activity with no extras; the activity reads nothing from its intent.
     */
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, CameraAlbumActivity::class.java))
        }
    }

    /**
     * Indexes line up: tab position, listViews slot and pids slot 0 are photos and 1 are videos,
     * which currentPid relies on.
     */
    private val pids = intArrayOf(WifiCamera.MEDIA_TYPE_PHOTO, WifiCamera.MEDIA_TYPE_VIDEO)
    /**
     * Scoped to this activity through ViewModelProviders, so loaded pages and check mode outlive a
     * configuration change.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(this).get(AlbumViewModel::class.java)
    }
    private lateinit var tabLayout: TabLayout
    /**
     * Filled by the loop in onCreate; until then the slots are null, hence the ?. in the tab
     * listener.
     */
    private val listViews = arrayOfNulls<RecyclerView>(2)

    /**
     * selectedTabPosition is -1 when no tab is selected; coerceAtLeast(0) maps that to photos. It
     * reads tabLayout, so it must not run before onCreate sets it.
     */
    private val currentPid get() = pids[tabLayout.selectedTabPosition.coerceAtLeast(0)]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)
        // the previews cover the whole window, so the page's own toolbar stands for the action bar
        supportActionBar?.hide()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.menu_camera_album)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                // Download also leaves check mode, while delete (below) leaves check mode on here.
                R.id.menu_download -> {
                    viewModel.onDownloadAction(currentPid)
                    viewModel.onCheckMode(false)
                }
                R.id.action_delete -> viewModel.onDeleteAction(currentPid, true)
            }
            true
        }
        // Group id 0 is the default group, so menu items without a group of their own show only
        // while check mode is on.
        viewModel.checkMode.observe(this, Observer { toolbar.menu.setGroupVisible(0, it) })

        tabLayout = findViewById(R.id.tabLayout)
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Check mode belongs to one page: switching tabs leaves it before the other list
                // is shown.
                viewModel.onCheckMode(false)
                listViews.forEachIndexed { i, view ->
                    view?.visibility = if (i == tab.position) View.VISIBLE else View.GONE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        viewModel.mediaFileSize.observe(this, Observer {
            tabLayout.getTabAt(0)?.text = getString(R.string.album_photos, it.photoCount)
            tabLayout.getTabAt(1)?.text = getString(R.string.album_videos, it.videoCount)
        })
        // Titles show 0 until loadMediaFileSize delivers the counts to the observer above.
        tabLayout.getTabAt(0)?.text = getString(R.string.album_photos, 0)
        tabLayout.getTabAt(1)?.text = getString(R.string.album_videos, 0)

        pids.forEachIndexed { i, pid ->
            val listView = findViewById<RecyclerView>(
                if (i == 0) R.id.photoListView else R.id.videoListView
            )
            listViews[i] = listView
            val adapter = ItemAdapter(pid)
            listView.layoutManager = GridLayoutManager(this, 3)
            listView.adapter = adapter
            listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the bottom is reached, so every scroll
                    // event at the bottom asks for another page.
                    if (!recyclerView.canScrollVertically(1)) viewModel.loadMore(pid)
                }
            })
            viewModel.getItems(pid).observe(this, Observer {
                // The whole list is replaced and fully rebound on each update.
                adapter.items = it
                adapter.notifyDataSetChanged()
                // a list page that doesn't fill the screen can't scroll: load the next one now
                listView.post { if (!listView.canScrollVertically(1)) viewModel.loadMore(pid) }
            })
            // Asks for the first page of each type right away.
            viewModel.loadMore(pid)
        }
        viewModel.loadMediaFileSize()
    }

    override fun onBackPressed() {
        // With the back stack empty and check mode on, back only leaves check mode; otherwise it
        // goes back as usual.
        if (supportFragmentManager.backStackEntryCount == 0 && viewModel.checkMode.value == true) {
            viewModel.onCheckMode(false)
        } else {
            super.onBackPressed()
        }
    }

    private fun onItemClick(pid: Int, items: List<AlbumItem>, position: Int) {
        val item = items[position]
        val fm = supportFragmentManager
        // Not downloaded: the camera preview gets the whole list and position; a downloaded video
        // gets the video preview; any other downloaded item gets the media preview.
        when {
            !item.downloaded ->
                CopyCameraMediaPreviewFragment.start(fm, R.id.previewContainer, items, position, pid)
            item.isPreviewVideo ->
                CameraAviMediaPreviewFragment.start(fm, R.id.previewContainer, item, pid)
            else ->
                CameraMediaPreviewFragment.start(fm, R.id.previewContainer, item, pid, true)
        }
    }

    private inner class ItemAdapter(private val pid: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Set only by the observer in onCreate, never changed in place here.
         */
        var items: List<AlbumItem> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = AlbumItemView(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The listeners capture this list and position as bound; a later rebind replaces them.
            val list = items
            (holder.itemView as AlbumItemView).setData(list[position])
            holder.itemView.setOnClickListener {
                if (viewModel.checkMode.value == true) onCheck(list[position], position)
                else onItemClick(pid, list, position)
            }
            holder.itemView.setOnLongClickListener {
                // A long press starts check mode and checks the pressed item in one step; in check
                // mode it toggles the item like a tap.
                viewModel.onCheckMode(true)
                onCheck(list[position], position)
                true
            }
        }

        private fun onCheck(item: AlbumItem, position: Int) {
            // The flag lives on the AlbumItem from the observed list, not in the adapter; two taps
            // return it to unchecked.
            item.select = !item.select
            notifyItemChanged(position)
        }
    }
}
