/*
 * FakeMediaProvider plays the MediaStore provider: query gives each distinct path a lasting id
 * starting at 1, and call returns a PendingIntent under EXTRA_RESULT. The album launches that
 * intent as the system delete request, which tests answer with callOnActivityResult. PhotosTest
 * runs one long scenario on MainActivity's photos tab, with files downloaded from TestCamera into
 * the album folder. It goes through paging, check mode, sharing, preview with printing and a
 * declined delete, AVI playback, and a confirmed delete. Each step starts from the state the
 * previous one left: the same activity, started-activity queue, files and adapter.
 */
package com.renvofen.jlcam.ui.home.album

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.MainActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.TestCamera
import com.renvofen.jlcam.TestCamera.waitUntil
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.player.AVIPlayerView
import com.renvofen.jlcam.ui.home.PhotosFragment
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The phone's media provider as the album uses it: a Uri per file, and the delete request (the test answers it). */
class FakeMediaProvider : ContentProvider() {
    /**
     * The list index plus one is the row's _ID, so querying the same path again gives the same id.
     */
    private val paths = mutableListOf<String>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID)).apply {
            // The first selection argument is taken as the path; null arguments throw.
            val path = args!![0]
            if (path !in paths) paths.add(path)
            addRow(arrayOf(paths.indexOf(path) + 1))
        }
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        // The Intent's action is the method name, and FLAG_IMMUTABLE is set.
        putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Deletes remove no rows, so the test deletes files on disk itself.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PhotosTest {

    @Test
    fun photosTabListsChecksSharesPreviewsPrintsAndDeletes() {
        TestCamera.grantAppPermissions()
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val camera = TestCamera.camera
        // The album folder is emptied so the pages hold only the three files below.
        val dir = File(MediaStorage.path).apply { mkdirs(); listFiles()!!.forEach { it.delete() } }
        fun fromCamera(fid: String, name: String, time: Long) = File(dir, name).apply {
            // The bytes are downloaded from the camera's Storage endpoint using the id returned by
            // takePhoto or recordVideo.
            writeBytes(URL("http://${TestCamera.ip}/Storage?Download=$fid").readBytes())
            setLastModified(time)
        }
        // The modified times fix the order: b.JPG is newer than a.JPG.
        val older = fromCamera(camera.takePhoto(), "a.JPG", 1_000_000)
        val newer = fromCamera(camera.takePhoto(), "b.JPG", 2_000_000)
        val video = fromCamera(camera.recordVideo(3), "c.AVI", 3_000_000)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity)
        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottomNavView)
        bottom.selectedItemId = R.id.photosFragment
        // The fragment switch after selecting the tab happens later, so the test waits for it.
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragmentHostView) is PhotosFragment }
        val photos = activity.supportFragmentManager.findFragmentById(R.id.fragmentHostView) as PhotosFragment
        val view = photos.requireView()
        // Only the resumed AlbumFragment counts, because the ViewPager also keeps the neighbouring
        // page's fragment created.
        fun shown(): RecyclerView? = photos.childFragmentManager.fragments
            .firstOrNull { it is AlbumFragment && it.isResumed }?.view?.findViewById(R.id.recyclerView)
        fun adapter() = shown()!!.adapter as AlbumListAdapter
        fun item(position: Int): View {
            // The wait lets the row be laid out before its holder is looked up.
            waitUntil { shown()?.findViewHolderForAdapterPosition(position) != null }
            return shown()!!.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun showPage(page: Int, count: Int) {
            view.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(page, false)
            // The page change is immediate, and the wait lasts until the shown page's adapter has
            // the expected count.
            waitUntil { shown()?.adapter?.itemCount == count }
        }

        // both pages list the album folder's files of their type, newest first
        showPage(0, 2)
        // The photos page holds the two JPGs, newest first.
        assertEquals(listOf(newer.path, older.path), adapter().getData().map { it.filePath })
        showPage(1, 1)
        assertEquals(video.path, adapter().getData()[0].filePath)

        // a long press enters check mode and hides the bottom bar; Back leaves it
        showPage(0, 2)
        item(0).performLongClick()
        assertEquals(View.GONE, bottom.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.checkBar).visibility)
        // Back leaves check mode, shows the bottom bar again and clears the selection.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, bottom.visibility)
        assertEquals(0, adapter().selectItems.size)

        // the check icon, select all, share the selection
        view.findViewById<View>(R.id.checkButton).performClick()
        view.findViewById<View>(R.id.selectAllButton).performClick()
        assertEquals(2, adapter().selectItems.size)
        // Earlier starts are drained so the next intent read is the share.
        while (started.nextStartedActivity != null) Unit
        view.findViewById<View>(R.id.shareButton).performClick()
        val share = started.nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // Each selected file is shared as its own Uri.
        assertEquals(2, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // Sharing leaves check mode.
        assertEquals(View.VISIBLE, bottom.visibility)

        // a photo opens in the pager at its place, and prints on a camera that prints local photos
        item(1).performClick()
        val preview = Robolectric.buildActivity(MediaPreviewActivity::class.java, started.nextStartedActivity).setup().get()
        val toolbar = preview.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("2/2", toolbar.title)
        TestCamera.onCameraWifi()
        // With localImagePrint on and the phone on camera Wi-Fi, the print action sends the photo
        // to the camera.
        WifiCamera.featuresEnable.localImagePrint = true
        val prints = camera.prints().size
        toolbar.menu.performIdentifierAction(R.id.action_print, 0)
        waitUntil { camera.prints().size > prints }
        // The camera receives the print at a width of 640.
        assertEquals(640, camera.prints().last().width)
        // The feature flags are reset so later steps don't inherit localImagePrint.
        WifiCamera.emptyFeatures()
        // a delete the user declines in the system's dialog keeps the photo in the pager
        val previewStarted = shadowOf(preview)
        toolbar.menu.performIdentifierAction(R.id.action_delete, 0)
        waitUntil { previewStarted.lastIntentSenderRequest != null }
        // Canceling the system request leaves the file in place, and the title still shows 2 of 2
        // after idling.
        previewStarted.callOnActivityResult(previewStarted.lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2/2", toolbar.title)
        preview.finish()

        // a video plays its frames
        showPage(1, 1)
        item(0).performClick()
        val player = Robolectric.buildActivity(AviVideoPreviewActivity::class.java, started.nextStartedActivity)
            .setup().get().findViewById<AVIPlayerView>(R.id.playerView)
        // The wait lasts until the player's private "frame" field, read by reflection, holds a
        // decoded frame.
        waitUntil { ReflectionHelpers.getField<Any?>(player, "frame") != null }

        // delete asks, then the system's delete request (answered here) removes the file from the page
        showPage(0, 2)
        // The long press selects position 0, the newer photo.
        item(0).performLongClick()
        view.findViewById<View>(R.id.deleteButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.delete_file_tips), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Confirming the dialog leads on to the system delete request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { started.lastIntentSenderRequest != null }
        // The file is removed here because FakeMediaProvider's delete removes nothing.
        newer.delete()
        started.callOnActivityResult(started.lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        waitUntil { adapter().itemCount == 1 }
        // Only the older photo is left on the page.
        assertEquals(older.path, adapter().getData()[0].filePath)
    }
}
