package com.renvofen.jlcam.ui.home

import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.home.album.AlbumFragment
import com.renvofen.jlcam.ui.home.album.AlbumViewModel
import m.mifan.ui.widget.frgament.BaseFragment

/**
 * The Photos tab: the phone album's photo and video pages, and the check-mode bar (select all,
 * share, delete) whose actions reach the visible page through the activity's AlbumViewModel.
 */
class PhotosFragment : BaseFragment() {

    // Told when check mode starts or ends (MainActivity hides its bottom bar meanwhile).
    interface AlbumEventDelegate {
        fun onItemCheckableChange(enable: Boolean)
    }

    private lateinit var viewModel: AlbumViewModel
    private var selectAll = false

    override fun layout(): Int = R.layout.frg_photos

    override fun onViewInit() {
        super.onViewInit()
        viewModel = ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)

        val pages = intArrayOf(WifiCamera.MEDIA_TYPE_PHOTO, WifiCamera.MEDIA_TYPE_VIDEO)
        val titles = intArrayOf(R.string.photos_page_photos, R.string.photos_page_videos)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Only the current page is resumed, so only it is visible to the user and acts on events.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            override fun getItem(position: Int): Fragment = AlbumFragment.new(pages[position])
            override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
        }
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        // Check mode belongs to the page it started on: leaving the page leaves it.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (viewModel.isCheck()) viewModel.onCheckEvent(false)
            }
        })

        findViewById<View>(R.id.checkButton).setOnClickListener {
            viewModel.onCheckEvent(!viewModel.isCheck())
        }
        findViewById<Button>(R.id.selectAllButton).setOnClickListener {
            selectAll = !selectAll
            (it as Button).setText(if (selectAll) R.string.photos_unselect_all else R.string.photos_select_all)
            viewModel.onActionEvent(AlbumViewModel.Event.SelectAll(selectAll))
        }
        findViewById<View>(R.id.shareButton).setOnClickListener {
            viewModel.onActionEvent(AlbumViewModel.Event.Share)
        }
        findViewById<View>(R.id.deleteButton).setOnClickListener {
            viewModel.onActionEvent(AlbumViewModel.Event.Delete)
        }

        viewModel.addObserver(viewLifecycleOwner, object : AlbumViewModel.ActionEvent {
            override fun onActionEvent(event: AlbumViewModel.Event) {
                if (event is AlbumViewModel.Event.Check) onCheckChange(event.isCheck)
            }
        })
        // New pages start out of check mode, so the shared state starts there too.
        if (viewModel.isCheck()) viewModel.onCheckEvent(false)
    }

    private fun onCheckChange(check: Boolean) {
        selectAll = false
        findViewById<Button>(R.id.selectAllButton).setText(R.string.photos_select_all)
        findViewById<Button>(R.id.checkButton)
            .setText(if (check) android.R.string.cancel else R.string.photos_select)
        findViewById<View>(R.id.checkBar).visibility = if (check) View.VISIBLE else View.GONE
        findViewById<TabLayout>(R.id.tabLayout).visibility = if (check) View.INVISIBLE else View.VISIBLE
        (activity as? AlbumEventDelegate)?.onItemCheckableChange(check)
    }
}
