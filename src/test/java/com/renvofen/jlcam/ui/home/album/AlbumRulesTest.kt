/*
 * These tests check album rules on the real MediaStorage folder. They cover AlbumViewModel's page
 * lists (1 for photos, 2 for videos), AlbumListAdapter's taps and selection, and how MediaStorage
 * names files and reports deletions to observers. emptyAlbum clears the folder before each test.
 * The file helper writes a file whose content is its own name and sets its modified time, which
 * decides the order of the lists. Deletions made through MediaStorage update observed page lists
 * and lifecycle-bound observers, so the asserts read them right after each delete.
 */
package com.renvofen.jlcam.ui.home.album

import android.app.Activity
import android.provider.MediaStore
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.renvofen.jlcam.TestCamera.waitUntil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlbumRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun emptyAlbum() {
        // mkdirs runs first because listFiles() returns null for a folder that doesn't exist, and
        // the !! would throw.
        dir = File(MediaStorage.path).apply { mkdirs(); listFiles()!!.forEach { it.delete() } }
    }

    /**
     * The default time 0 makes such files the oldest.
     */
    private fun file(name: String, time: Long = 0) = File(dir, name).apply { writeText(name); setLastModified(time) }

    @Test
    fun pagesListTheirTypeNewestFirstAndDropDeletedFiles() {
        val old = file("old.jpg", 1_000_000)
        val new = file("new.PNG", 2_000_000)
        // Upper-case extensions still match: ".PNG" counts as a photo and ".AVI" as a video, while
        // ".txt" belongs to neither page.
        val avi = file("clip.AVI")
        file("notes.txt")
        val model = AlbumViewModel(context)
        // observeForever makes each LiveData active, so its value gets loaded and waitUntil can
        // see it.
        val photos = model.getMedia(context, 1).apply { observeForever { } }
        val videos = model.getMedia(context, 2).apply { observeForever { } }
        waitUntil { photos.value != null && videos.value != null }
        // Newest first: 2,000,000 ms comes before 1,000,000 ms.
        assertEquals(listOf(new.path, old.path), photos.value!!.map { it.filePath })
        assertEquals(listOf(avi.path to true), videos.value!!.map { it.filePath to it.isVideo })
        MediaStorage.deleteMediaFile(context, arrayOf(new.path))
        // This is read right after the delete with no wait, so the photo list changes when
        // deleteMediaFile returns.
        assertEquals(listOf(old.path), photos.value!!.map { it.filePath })
    }

    @Test
    fun tapsOpenOrToggleAndSelectionFollowsCheckMode() {
        val calls = mutableListOf<Pair<Boolean, String>>()
        val adapter = AlbumListAdapter { check, item -> calls.add(check to item.filePath) }
        // Three non-video items at positions 0, 1 and 2.
        adapter.submitList(listOf("a.jpg", "b.jpg", "c.jpg").map { MediaItem(it, false, null) })
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.performClick()
        holder.itemView.performLongClick()
        // Outside check mode, a click reports false and a long click reports true, both for the
        // bound item "b.jpg". The long click also selects it.
        assertEquals(listOf(false to "b.jpg", true to "b.jpg"), calls)
        assertEquals(listOf("b.jpg"), adapter.selectItems.map { it.filePath })

        adapter.setSelectView(true)
        adapter.onBindViewHolder(holder, 0)
        holder.itemView.performClick()
        // In check mode a click toggles selection and does not call the callback, so the count
        // stays at 2.
        assertEquals(2, calls.size)
        // "a.jpg" was picked after "b.jpg" yet comes first, so selectItems follows list position
        // and not the order of picking.
        assertEquals(listOf("a.jpg", "b.jpg"), adapter.selectItems.map { it.filePath })
        adapter.selectAll(true)
        assertEquals(3, adapter.selectItems.size)
        adapter.setSelectView(false)
        // Leaving check mode clears the selection.
        assertTrue(adapter.selectItems.isEmpty())

        adapter.removeItem(arrayOf("a.jpg"))
        // After removing "a.jpg", itemPosition is numbered again from 0.
        assertEquals(listOf("b.jpg" to 0, "c.jpg" to 1), adapter.getData().map { it.filePath to it.itemPosition })
    }

    @Test
    fun mediaStorageNamesFilesAndTellsDeletesToLiveObservers() {
        // Only the file name is kept, and the new file lands in the album folder.
        assertEquals(File(dir, "c.jpg"), MediaStorage.createMediaFile("/a/b/c.jpg"))
        assertEquals(File(dir, "d.jpg"), MediaStorage.createMediaFile("d.jpg"))
        assertFalse(MediaStorage.exists("/x/c.jpg"))
        val kept = file("c.jpg")
        // exists compares names only, so "/x/c.jpg" matches once the album holds a "c.jpg".
        assertTrue(MediaStorage.exists("/x/c.jpg"))

        val owner = object : LifecycleOwner {
            // A RESUMED registry makes the observer active.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val told = mutableListOf<List<String>>()
        MediaStorage.addObserver(owner, object : MediaStorage.MediaDataChangeEvent {
            override fun onMediaFileAdd(path: String) {}
            override fun onMediaFileDelete(paths: Array<String>) { told.add(paths.toList()) }
        })
        // every path is told, even one whose file was not there
        MediaStorage.deleteMediaFile(context, arrayOf(kept.path, "/nowhere.jpg"))
        assertFalse(kept.exists())
        // Both paths come in one call, in the order given.
        assertEquals(listOf(listOf(kept.path, "/nowhere.jpg")), told)

        // from Android 11 the system's delete request answers: refused tells nobody, accepted tells
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val uri = MediaStorage.getUri(context, "/x.jpg")
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            // The previous request is kept so the wait below can tell a new request apart by
            // identity.
            val before = shadowOf(activity).lastIntentSenderRequest
            var done = false
            // The delete runs on the main dispatcher, and done is set only after it returns, which
            // happens once its request is answered.
            GlobalScope.launch(Dispatchers.Main) {
                MediaStorage.deleteMediaFile2(activity, listOf(uri), arrayOf("/x.jpg"))
                done = true
            }
            waitUntil { shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== before } }
            // The pending request is answered with the result under test, first canceled and then
            // OK.
            shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, result, null)
            waitUntil { done }
        }
        // One notice came from the first delete and one from the OK answer; the canceled answer
        // added none.
        assertEquals(2, told.size)
        assertEquals(listOf("/x.jpg"), told[1])

        // an observer leaves when its owner is destroyed
        owner.registry.currentState = Lifecycle.State.DESTROYED
        MediaStorage.deleteMediaFile(context, arrayOf("/y.jpg"))
        // The count is still 2, so the destroyed owner's observer was not told.
        assertEquals(2, told.size)
    }
}
