/*
 * Bridges a WebView's file-chooser request to Android's activity-result APIs so a page can upload
 * images or videos. showMediaChooserIfSupported keeps only the accept types with an image/ or
 * video/ prefix and stores them with the WebView callback. On Android versions before 11 it may
 * first request WRITE_EXTERNAL_STORAGE, and the permission result then resumes the flow through
 * showMediaChooser. The chooser wraps a GET_CONTENT picker and, when a camera app resolves, a
 * capture intent that writes to a newly inserted MediaStore image URI. handleActivityResult passes
 * the picked or captured URI, or null, to the stored callback and clears the pending state.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class WebViewMediaUploadHelper(fragment: Fragment) {

    /**
     * Pending WebView callback: set only once the accept types pass the filter, then answered and
     * cleared in handleActivityResult, or answered with null when a newer request replaces it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Accept types of the pending request; showMediaChooser returns early while this is null, so a
     * permission result that arrives after the request was cleared opens nothing.
     */
    private var filteredAcceptTypes: List<String>? = null
    /**
     * MediaStore URI the camera app writes into; it becomes the result when the activity returns
     * OK without a data intent.
     */
    private var photoUploadUri: Uri? = null

    private val webViewUploadSupportedMimeTypes = arrayOf("image/", "video/")
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private val activityResultLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        handleActivityResult(activityResult)
    }
    /**
     * Continues the flow begun in showMediaChooserIfSupported; if the fragment has no context by
     * then, the result is dropped.
     */
    private val writePermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        val context = fragment.context ?: return@registerForActivityResult

        if (isGranted) {
            showMediaChooser(context)
        } else {
            Toast.makeText(
                context,
                localeContext.getString(R.string.ui_web_view_media_upload_permission_not_granted),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun cameraIntent(context: Context): Intent? {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A MediaStore row is inserted only when some activity can handle the capture intent, so
        // devices without a camera app get no empty image entry.
        if (cameraIntent.resolveActivity(context.packageManager) != null) {
            photoUploadUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUploadUri)
            return cameraIntent
        }
        return null
    }

    private fun contentSelectionIntent(acceptTypes: List<String>): Intent {
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The first accept type becomes the intent type and all of them go in EXTRA_MIME_TYPES;
            // callers pass a non-empty list, so index 0 exists.
            type = acceptTypes[0]
            if (acceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
        }

        return contentSelectionIntent
    }

    private fun chooserIntent(cameraIntent: Intent?, contentSelectionIntent: Intent): Intent {
        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            putExtra(Intent.EXTRA_TITLE, localeContext.getString(R.string.ui_web_view_media_upload))
            // The camera intent, when present, is offered beside the content picker in the same
            // chooser; otherwise an empty array is passed.
            val extraIntents = if (cameraIntent != null) arrayOf(cameraIntent) else emptyArray<Parcelable>()
            putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
        }
    }

    private fun handleActivityResult(result: ActivityResult) {
        // Any result code other than OK, such as a cancel, sends null, which tells the WebView the
        // chooser closed without a file.
        val results = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A capture that used EXTRA_OUTPUT can return no data intent, so the prepared
            // photoUploadUri is used; a picked file arrives as the data URI string.
            if (data == null) {
                photoUploadUri?.let { arrayOf(it) }
            } else {
                data.dataString?.let { arrayOf(Uri.parse(it)) }
            }
        } else {
            null
        }

        fileUploadCallback?.onReceiveValue(results)
        fileUploadCallback = null
        filteredAcceptTypes = null
    }

    /**
     * Returns true only when a permission request was launched, meaning writePermissionLauncher
     * opens the chooser later; false means the caller opens it now.
     */
    private fun requestWritePermissionIfNeededAndContinue(context: Context): Boolean {
        // No write permission is requested on Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false
        }

        val permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return true
        }
        return false
    }

    private fun showMediaChooser(context: Context) {
        val acceptTypes = filteredAcceptTypes ?: return
        val chooserIntent = chooserIntent(
            cameraIntent = cameraIntent(context),
            contentSelectionIntent = contentSelectionIntent(acceptTypes)
        )
        activityResultLauncher.launch(chooserIntent)
    }

    fun showMediaChooserIfSupported(context: Context, fileUploadCallback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean {
        // Cancel and dereference any previous callback
        this.fileUploadCallback?.onReceiveValue(null)
        this.fileUploadCallback = null

        // Without params, or when no type survives filtering, this returns false and keeps no
        // callback, so the caller knows nothing was handled.
        val acceptTypes = params?.acceptTypes ?: return false

        // Example: ["image/jpeg", "text/plain", "video/mp4"] becomes ["image/jpeg", "video/mp4"];
        // the break adds each type once even if several prefixes could match.
        val filteredAcceptTypes = mutableListOf<String>()
        for (type in acceptTypes) {
            for (filter in webViewUploadSupportedMimeTypes) {
                if (type.startsWith(filter)) {
                    filteredAcceptTypes.add(type)
                    break
                }
            }
        }
        if (filteredAcceptTypes.isEmpty()) {
            return false
        }

        this.filteredAcceptTypes = filteredAcceptTypes
        this.fileUploadCallback = fileUploadCallback

        // Permission must be requested before opening the chooser
        val needsWritePermission = requestWritePermissionIfNeededAndContinue(context)
        if (!needsWritePermission) {
            showMediaChooser(context)
        }

        // True means this helper now holds the callback and will answer it from
        // handleActivityResult.
        return true
    }
}
