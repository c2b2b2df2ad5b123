/*
 * Shows a list handed over in a static field set by start, with the starting position in the
 * intent. A MediaPreviewFragment does the paging and calls back into the DataSourceDelegate to
 * print, to delete and when the list runs out. Deletion goes to MediaStorage, either at once or
 * through the suspend deleteMedia2. Printing checks the camera's feature flag and its Wi-Fi, then
 * reads, measures and uploads the file and asks for the print. A progress dialog that can't be
 * cancelled stays up until the result toast.
 */
package com.renvofen.jlcam.ui.home.album

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Pages through the phone album's photos in a MediaPreviewFragment: share, delete (an emptied list
 * closes the screen) and, on the Wi-Fi of a camera that prints, print.
 */
class MediaPreviewActivity : BaseAppCompatActivity() {

    companion object {
        private const val EX_POSITION = "position"
        // Handed over by start, like the camera album's previews do.
        private var mediaList: List<PreviewItem> = emptyList()

        fun start(context: Context, list: List<PreviewItem>, position: Int) {
            // Copied so that later changes to the caller's list don't reach the preview. Being
            // static, it holds only for the life of the process.
            mediaList = ArrayList(list)
            context.startActivity(
                Intent(context, MediaPreviewActivity::class.java).putExtra(EX_POSITION, position)
            )
        }
    }

    private val delegate = object : DataSourceDelegate {
        // Always the starting position from the intent: nothing here updates that extra as the
        // pages change.
        override val currentIndex: Int
            get() = intent.getIntExtra(EX_POSITION, 0)
        override val mediaList: List<PreviewItem>
            get() = MediaPreviewActivity.mediaList

        // Only the path is used for printing.
        override fun onPrint(path: String, fid: String) = print(path)

        override fun onEmpty() = finish()

        override fun deleteMedia(url: String, block: (Boolean) -> Unit) {
            // Reports success as soon as deleteMediaFile returns.
            MediaStorage.deleteMediaFile(this@MediaPreviewActivity, arrayOf(url))
            block(true)
        }

        override suspend fun deleteMedia2(activity: FragmentActivity, url: Uri, path: String) =
            MediaStorage.deleteMediaFile2(activity, listOf(url), arrayOf(path))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // After a recreation the fragment manager restores the fragment, so it is reused and not
        // added twice. The delegate, new with each activity, is set on every create.
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? MediaPreviewFragment
            ?: MediaPreviewFragment().also {
                supportFragmentManager.beginTransaction().add(android.R.id.content, it).commit()
            }
        fragment.setDataSourceDelegate(delegate)
    }

    // Uploads the photo to the camera, then asks it to print the upload (its checksum and size).
    private fun print(path: String) {
        // Both are needed: the feature flag and the phone being on the camera's Wi-Fi.
        if (!WifiCamera.featuresEnable.localImagePrint || !WifiCamera.isCameraAP(this)) {
            Toast.makeText(this, R.string.photos_print_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        @Suppress("DEPRECATION")
        val dialog = ProgressDialog(this).apply {
            // Can't be cancelled, so the user can't dismiss it while the upload runs.
            setCancelable(false)
            show()
        }
        LiveCoroutineScope(this).launch {
            val printed = try {
                val file = File(path)
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                // inJustDecodeBounds fills only outWidth and outHeight, without decoding the
                // pixels.
                val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
                // The body is labelled image/jpeg whatever the file's format.
                val body = RequestBody.create(MediaType.parse("image/jpeg"), bytes)
                WifiCamera.upload(MultipartBody.Part.createFormData("file", file.name, body))
                // The checksum adds each byte as 0 to 255, so the bytes FF 01 give 256. An
                // exception while reading, uploading or printing gives false.
                WifiCamera.imagePrint(checksum(bytes), size.outWidth, size.outHeight).success
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            // Reached on both outcomes, because the try/catch yields a value either way.
            dialog.dismiss()
            Toast.makeText(
                this@MediaPreviewActivity,
                if (printed) R.string.photos_print_sent else R.string.photos_print_failed,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // The sum of the bytes, unsigned, as the camera checks the upload.
    private fun checksum(bytes: ByteArray) = bytes.sumOf { it.toInt() and 0xFF }
}
