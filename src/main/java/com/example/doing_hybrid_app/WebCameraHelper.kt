/*
 * Lets a WebView page's file input receive an image from a camera app or a content picker, through
 * one process-wide instance. The caller stores the page's pending callback in one of the two
 * public fields, calls showOptions, and must forward its onActivityResult here. The chosen URI, or
 * null, then goes back to whichever callback is waiting.
 */
package com.example.doing_hybrid_app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import java.io.File

class WebCameraHelper private constructor() {
    var mUploadMessage: ValueCallback<Uri>? = null
    var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * The capture app writes to this URI, so a camera result is read from here rather than from
     * the returned intent.
     */
    private var photoUri: Uri? = null

    fun showOptions(activity: Activity) {
        AlertDialog.Builder(activity)
            .setItems(arrayOf("拍照", "從相簿選擇")) { _, which ->
                if (which == 0) takePhoto(activity) else pickImage(activity)
            }
            .setOnCancelListener { answer(null) }
            .show()
    }

    private fun takePhoto(activity: Activity) {
        val dir = File(activity.cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws unless a FileProvider with authority packageName plus
        // ".fileprovider" is declared.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        photoUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        start(activity, intent, REQUEST_CAMERA)
    }

    private fun pickImage(activity: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
        start(activity, intent, REQUEST_GALLERY)
    }

    private fun start(activity: Activity, intent: Intent, requestCode: Int) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            answer(null)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored here and leave the callbacks pending.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return
        }
        // A cancelled capture or pick yields null even if data is present; an OK camera result
        // yields photoUri.
        val uri = when {
            resultCode != Activity.RESULT_OK -> null
            requestCode == REQUEST_CAMERA -> photoUri
            else -> data?.data
        }
        answer(uri)
    }

    // Each waiting callback is answered once, then cleared; null lets the page ask again.
    private fun answer(uri: Uri?) {
        // The array callback gets a one-element array, or null when nothing was chosen.
        mUploadCallbackAboveL?.onReceiveValue(uri?.let { arrayOf(it) })
        mUploadMessage?.onReceiveValue(uri)
        mUploadCallbackAboveL = null
        mUploadMessage = null
        photoUri = null
    }

    companion object {
        private const val REQUEST_CAMERA = 1001
        private const val REQUEST_GALLERY = 1002
        /**
         * Created eagerly, so its callback fields outlive any single activity.
         */
        private val instance = WebCameraHelper()

        fun getInstance() = instance
    }
}
