/*
 * Keeps the app's photos and videos in one folder under the public DCIM directory and links them
 * to the system media store. The folder path is resolved once, when the object is first used, and
 * the name-to-file helpers share it. Files are deleted either directly or through a system delete
 * request shown by a headless fragment. After either kind of delete, registered observers are
 * notified and the deleted paths are rescanned so the media store drops them.
 */
package com.renvofen.jlcam.ui.home.album

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.BuildConfig
import com.renvofen.jlcam.app.AppContext
import java.io.File
import kotlinx.coroutines.CompletableDeferred

@Suppress("MemberVisibilityCanBePrivate", "unused", "UsePropertyAccessSyntax")
object MediaStorage {

    // 本地相册文件夹名
    private const val LOCAL_ALBUM_DIR = BuildConfig.ALBUM_NAME
    private const val OLD_LOCAL_ALBUM_DIR = "FKCamera"

    // 媒体数据变化事件接口
    interface MediaDataChangeEvent {
        // 添加文件后
        fun onMediaFileAdd(path: String)

        // 删除文件后
        fun onMediaFileDelete(paths: Array<String>)
    }

    /**
     * Absolute path of the album folder, or null when the folder neither existed nor could be
     * created; only checkRootDir sets it.
     */
    private var rootDir: String? = null

    init {
        checkRootDir()
    }

    // 获得文件对应的uri
    private fun getUri(cr: ContentResolver, path: String): Uri {
        // Finds the row whose DATA column equals the path and builds a content URI from its _ID,
        // so id 42 gives the external files URI ending in /42. No row, or any exception, yields
        // Uri.EMPTY.
        var cursor: Cursor? = null
        try {
            cursor = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns._ID),
                MediaStore.MediaColumns.DATA + "=?",
                arrayOf(path), null
            )
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return MediaStore.Files.getContentUri("external", id.toLong())
            }
            return Uri.EMPTY
        } catch (e: Exception) {
            return Uri.EMPTY
        } finally {
            cursor?.close()
        }
    }

    // 获得文件对应的uri，Android 7.0及更高版本通过媒体库查询
    fun getUri(context: Context, path: String): Uri {
        // android 7.0以上
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    // 显示媒体文件
    fun view(context: Context, path: String, isVideo: Boolean) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUri(context.contentResolver, path);
        } else {
            Uri.fromFile(File(path));
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // setData会清除已设置的类型，因此一起设置
        intent.setDataAndType(uri, if (isVideo) "video/*" else "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    // 媒体库刷新
    fun scan(files: Array<String>) {
        // With null MIME types and a null callback, the scanner infers the types itself and this
        // call returns without waiting for the scan.
        MediaScannerConnection.scanFile(AppContext.get(), files, null, null)
    }

    private fun checkRootDir() {
        // 已初始化路径
        if (rootDir != null) return
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        var dir = File(path, LOCAL_ALBUM_DIR)
        if (!dir.exists()) {
            // If creation fails, rootDir stays null, so exists returns false and createMediaFile
            // throws.
            if (dir.mkdirs()) {
                rootDir = dir.absolutePath;
            }
        } else {
            rootDir = dir.absolutePath;
        }
    }

    fun getMediaFile(name: String): String {
        return "$rootDir/$name"
    }

    val path: String
        get() = this.rootDir ?: ""
    val localAlbumDir: String
        get() = LOCAL_ALBUM_DIR

    // 是否存在指定文件
    fun exists(name: String): Boolean {
        // Only the last path segment of name is used, so a full path still resolves into the album
        // folder.
        return if (rootDir != null) File(rootDir, getFileName(name)).exists() else false
    }

    // 获得文件
    fun createMediaFile(name: String): File {
        if (rootDir == null) throw IllegalArgumentException("rootDir == null");
        return File(rootDir, getFileName(name))
    }

    // 删除文件
    fun deleteMediaFile(context: Context, paths: Array<String>) {
        for (path in paths) {
            // The result of each delete is not checked, so observers are notified and the paths
            // rescanned even if some files remain.
            File(path).delete()
        }
        notifyDeleteEvent(paths)
        scan(paths)
    }

    val observerEvents: MutableList<MediaDataChangeEvent> by lazy(LazyThreadSafetyMode.NONE) {
        ArrayList<MediaDataChangeEvent>()
    }

    suspend fun deleteMediaFile2(activity: FragmentActivity, uris: List<Uri>, paths: Array<String>): Boolean {
        println("123-> deleteMediaFile2  uris=$uris");
        val r = remove2(activity, uris)
        println("123-> deleteMediaFile2  r=$r");
        // Observers and the rescan run only when remove2 reports that the user confirmed the
        // delete.
        if (r) {
            notifyDeleteEvent(paths)
            scan(paths)
        }
        return r
    }

    private fun notifyDeleteEvent(paths: Array<String>) {
        for (event in observerEvents) {
            event.onMediaFileDelete(paths)
        }
    }

    private fun notifyAddEvent(path: String) {
        for (event in observerEvents) {
            event.onMediaFileAdd(path)
        }
    }

    // 添加数据变化观察者
    fun addObserver(lifecycleOwner: LifecycleOwner, event: MediaDataChangeEvent) {
        // Adds the event to the shared list and also attaches a lifecycle observer built from
        // ON_DESTROY and the same event.
        observerEvents.add(event)
        lifecycleOwner.lifecycle.addObserver(
            MediaStorageObserveDestroy(
                Lifecycle.Event.ON_DESTROY,
                event
            )
        )
    }

    /**
     * Keeps the text after the last separator: "a/b/c.jpg" gives index 3 and "c.jpg", and with no
     * separator the index is -1, so the whole name is returned.
     */
    private fun getFileName(name: String): String {
        val index = name.lastIndexOf(File.separatorChar)
        return name.substring(index + 1)
    }

    suspend fun remove2(activity: FragmentActivity, uris: List<Uri>): Boolean {
        val tag = "ActivityResultFragment_op";
        // Reuses the fragment found by tag so repeated calls don't stack fragments; commitNow
        // attaches it at once, before it starts the intent sender.
        val sfm = activity.supportFragmentManager;
        var fragment: ActivityResultFragment? = sfm.findFragmentByTag(tag) as? ActivityResultFragment;
        if (fragment == null) {
            fragment = ActivityResultFragment();
            sfm.beginTransaction().add(fragment, tag).commitNowAllowingStateLoss();
        }

        val deferred = CompletableDeferred<Boolean>(); // 用于处理异步结果

        // Replaces any earlier callback. The deferred becomes true only for RESULT_OK with the
        // request code used below.
        fragment.setCallback { requestCode, resultCode, data ->
            deferred.complete(resultCode == Activity.RESULT_OK && requestCode == 18745) // 设置 deferred 的结果为操作是否成功
        }

        try {
            // createDeleteRequest exists from Android 11 (API 30) and returns a PendingIntent that
            // shows the system confirmation dialog.
            val pi = MediaStore.createDeleteRequest(activity.contentResolver, uris);
            fragment.startIntentSenderForResult(pi.intentSender, 18745, null, 0, 0, 0, null)
        } catch (e: Exception) {
            e.printStackTrace();
            fragment.setCallback(null);
            return false;
        }

        // Suspends until the fragment delivers a result; if none arrives, the caller stays
        // suspended.
        return deferred.await(); // 等待并返回异步结果
    }
}
