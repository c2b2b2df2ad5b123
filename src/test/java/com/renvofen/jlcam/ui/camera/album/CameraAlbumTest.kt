/*
 * Opens CameraAlbumActivity against the shared CameraServer and a FakeMediaProvider registered
 * under MediaStore.AUTHORITY, then works the photo and video pages through the activity's own
 * views and menus. State is read from the AlbumViewModel the activity uses, where getItems(1)
 * holds photos and getItems(2) videos, and from the server's counts and print log. The long test
 * depends on its order: a photo is downloaded before it is printed, and each deletion shrinks the
 * list that later steps index into.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.TestCamera
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.player.AVIPlayerView
import com.renvofen.jlcam.ui.home.album.FakeMediaProvider
import com.renvofen.jlcam.ui.home.album.MediaStorage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The camera album against the stand-in: pages, pager, download, print, delete (pager and single previews), AVI playback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraAlbumTest {

    /**
     * Gives each check up to 10 seconds and moves the looper clock 20 ms per try, so delayed posts
     * run as well as ready ones.
     */
    private fun waitUntil(condition: () -> Boolean) = TestCamera.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    /**
     * Scrolls the position into view and waits for a bound holder, because
     * findViewHolderForAdapterPosition is null for positions that are not laid out.
     */
    private fun RecyclerView.cell(position: Int): View {
        scrollToPosition(position)
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun listsPreviewsDownloadsPrintsDeletesAndPlays() {
        val camera = TestCamera.camera
        camera.takePhoto()
        val photo = camera.takePhoto()
        val other = camera.takePhoto()
        val video = camera.recordVideo(4)
        runBlocking { WifiCamera.checkFeaturesEnable() }
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)

        val activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        // ViewModelProviders.of(activity) returns the instance scoped to this activity, the same
        // one the activity gets.
        val model = ViewModelProviders.of(activity).get(AlbumViewModel::class.java)
        fun items(pid: Int) = model.getItems(pid).value!!
        /** Delete in the single preview shown: gone from the camera, and the system's delete request (confirmed here) for the phone's copy. */
        fun deleteInPreview(fid: String) {
            val shadow = shadowOf(activity)
            // The earlier request is kept so that the wait below accepts only a new request,
            // compared by identity.
            val before = shadow.lastIntentSenderRequest
            activity.supportFragmentManager.findFragmentById(R.id.previewContainer)!!.requireView()
                .findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete, 0)
            waitUntil { shadow.lastIntentSenderRequest.let { it != null && it !== before } && (items(1) + items(2)).none { it.fid == fid } }
            // Answers the delete request with RESULT_OK under that request's own code.
            shadow.callOnActivityResult(shadow.lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
            waitUntil { activity.supportFragmentManager.findFragmentById(R.id.previewContainer) == null }
        }
        waitUntil { items(1).any { it.fid == other } && items(2).any { it.fid == video } }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // The first tab's title carries the server's photo count, for example "Photos (12)".
        waitUntil { tabs.getTabAt(0)!!.text.toString() == "Photos (${camera.photoCount()})" }

        // the photo page: thumbnails from the camera; a tap opens the pager on that photo
        val photoList = activity.findViewById<RecyclerView>(R.id.photoListView)
        val at = items(1).indexOfFirst { it.fid == photo }
        val item = items(1)[at]
        val cell = photoList.cell(at)
        // Waits until the thumbnail has been loaded into the cell.
        waitUntil { cell.findViewById<ImageView>(R.id.thumbView).drawable != null }
        cell.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.previewContainer) != null }
        val pager = activity.supportFragmentManager.findFragmentById(R.id.previewContainer)!!
        assertTrue(pager is CopyCameraMediaPreviewFragment)
        val pages = pager.requireView().findViewById<ViewPager>(R.id.viewPagerView)
        val menu = pager.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        // The pager must open on the page of the tapped position.
        assertEquals(at, pages.currentItem)
        assertTrue(menu.findItem(R.id.menu_download).isVisible && menu.findItem(R.id.action_print).isVisible)

        // download: into the phone album folder, and the list shows it downloaded
        menu.performIdentifierAction(R.id.menu_download, 0)
        // item is the list's own object, so the download marks it in place.
        waitUntil { item.downloaded }
        // The saved file under MediaStorage.path must have the byte size the list reports.
        assertEquals(item.size, File(MediaStorage.path, item.fileName).length())
        // The cell is looked up again so the check sees the view that is bound now.
        waitUntil { photoList.cell(at).findViewById<View>(R.id.downloadedView).visibility == View.VISIBLE }
        // print it once downloaded: the camera prints its own file, and the progress closes
        menu.performIdentifierAction(R.id.action_print, 0)
        waitUntil { camera.prints().any { it.fid == photo } && !ShadowDialog.getLatestDialog().isShowing }
        // an item without a fid has nothing to print: the progress closes all the same
        item.fid = ""
        menu.performIdentifierAction(R.id.action_print, 0)
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        item.fid = photo

        // print another photo of the pager: the camera records it
        pages.currentItem = items(1).indexOfFirst { it.fid == other }
        // Print acts on the pager's current page, which was just moved to other.
        menu.performIdentifierAction(R.id.action_print, 0)
        waitUntil { camera.prints().any { it.fid == other } }

        // delete the downloaded one: gone from the camera and the list
        val photos = camera.photoCount()
        pages.currentItem = at
        // The pager goes back to the downloaded photo before delete.
        menu.performIdentifierAction(R.id.action_delete, 0)
        waitUntil { camera.photoCount() == photos - 1 && items(1).none { it.fid == photo } }
        // a second delete in the same pager removes the photo it shows, not a neighbour
        val last = items(1).last().fid
        // last was read after the first delete, so it names a photo still present, and the pager
        // moves to its page.
        pages.currentItem = items(1).lastIndex
        menu.performIdentifierAction(R.id.action_delete, 0)
        waitUntil { camera.photoCount() == photos - 2 && items(1).none { it.fid == last } }
        // Closes the pager.
        activity.onBackPressed()

        // a downloaded photo opens on its own, and deletes from there
        photoList.cell(0).performLongClick()
        // The long click on cell 0 above sets up this download, which is run from the activity's
        // toolbar.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_download, 0)
        waitUntil { items(1)[0].downloaded }
        photoList.cell(0).performClick()
        // Once downloaded, a tap opens the single preview instead of the pager that the earlier
        // tap on a photo not yet downloaded opened.
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.previewContainer) is CameraMediaPreviewFragment }
        // Cell 0 is expected to hold other at this point.
        deleteInPreview(other)

        // the video page: check a video, download it, then a tap plays its frames
        tabs.getTabAt(1)!!.select()
        val videoList = activity.findViewById<RecyclerView>(R.id.videoListView)
        // v is the video's index on the video page.
        val v = items(2).indexOfFirst { it.fid == video }
        videoList.cell(v).performLongClick()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_download, 0)
        waitUntil { items(2)[v].downloaded }
        // After the download, a tap opens the AVI preview fragment.
        videoList.cell(v).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.previewContainer) is CameraAviMediaPreviewFragment }
        val player = activity.findViewById<AVIPlayerView>(R.id.playerView)
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // Lays out and draws the player at 320×240 on each try until its centre pixel is opaque.
        // Shifting right by 24 leaves the alpha byte, which is 0xff where a frame was drawn and 0
        // on the untouched bitmap.
        waitUntil {
            player.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
            player.layout(0, 0, 320, 240)
            player.draw(Canvas(frame))
            frame.getPixel(160, 120) ushr 24 == 0xff
        }
        deleteInPreview(video)
    }

    @Test
    fun itemsOfOneFidAreOneInASet() {
        val seen = AlbumItem().apply { fid = "F1" }
        // Two items with the same fid but different select and downloaded flags count as equal, so
        // the set keeps one.
        assertEquals(setOf(seen), setOf(seen, AlbumItem().apply { fid = "F1"; select = true; downloaded = true }))
    }

    @Test
    fun singlePreviewKeepsItsPhotoAcrossARotation() {
        val camera = TestCamera.camera
        val photo = camera.takePhoto()
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val controller = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup()
        // The LiveData itself is kept, not its value, so each read sees the latest list.
        val items = ViewModelProviders.of(controller.get()).get(AlbumViewModel::class.java).getItems(1)
        waitUntil { items.value!!.any { it.fid == photo } }
        val at = items.value!!.indexOfFirst { it.fid == photo }
        val photoList = controller.get().findViewById<RecyclerView>(R.id.photoListView)
        photoList.cell(at).performLongClick()
        controller.get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_download, 0)
        waitUntil { items.value!![at].downloaded }
        photoList.cell(at).performClick()
        waitUntil { controller.get().supportFragmentManager.findFragmentById(R.id.previewContainer) is CameraMediaPreviewFragment }

        // recreate() replaces the activity with a new instance built from saved state, and
        // controller.get() then returns the new one.
        controller.recreate()
        // the recreated preview still acts on its photo
        val photos = camera.photoCount()
        // This fragment is the one restored with the recreated activity.
        val preview = controller.get().supportFragmentManager.findFragmentById(R.id.previewContainer)!!
        preview.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete, 0)
        waitUntil { camera.photoCount() == photos - 1 }
    }
}
