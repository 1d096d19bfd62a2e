/*
 * Lets the user take a photo or choose one from the library, then passes the image, loaded by
 * BitmapLoader, to a listener. startPick records the listener and a capture file. It then either
 * requests a missing permission or launches the matching activity, using the source's code as the
 * request code and registering itself as MainActivity's result callback. A granted permission
 * reruns startPick for the same source, and an activity result is resolved to a file. The dialog
 * classes map the dialog's items onto these calls.
 */
package app.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.imaging.BitmapLoader
import app.permission.PermissionChecker
import compat.PermissionRequester
import app.collections.ResourceUtil
import app.collections.AppUtils.directoryShares
import com.dgtl.obermark.R
import com.alsator.template.MainActivity
import java.io.File

@Suppress("DEPRECATION")
object ImagePicker : MainActivity.ResultCallback {
    
    /**
     * Reset to capture.jpg in the shared directory on every startPick. The camera writes there,
     * and library content without a file path is copied into it, so each pick overwrites the
     * previous image.
     */
    var captureFile: File? = null
    /**
     * Holds the listener from the latest startPick and stays set after a result, which lets a
     * permission grant resume with it.
     */
    var currentListener: PickerListener? = null

    override fun handlePermissionResult(code: Int, result: Int, permission: String) {
        if (result != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // The request code is a PickSource code, so an unknown code gives null and nothing
        // happens, just as with a denied permission.
        val source = PickSource.byCode[code]
        val ctx = MainActivity.instance

        if (ctx == null || source == null) {
            return
        }

        if (currentListener != null) {
            startPick(ctx, source, currentListener!!)
        }
    }

    /**
     * onPickerDismissed follows every result, including a cancellation and a successful
     * onFileSelected.
     */
    override fun handleActivityResult(code: Int, result: Int, data: Intent?) {
        if (result == Activity.RESULT_OK) {
            val source = PickSource.byCode[code]

            var selectedFile: File? = when (source) {
                // The camera was given captureFile through EXTRA_OUTPUT, so no intent data is read
                // for it.
                PickSource.Camera -> captureFile
                PickSource.PhotoLibrary -> {
                    val ctx = MainActivity.instance!!
                    val uri = data?.data
                    var path: String? = null

                    if (uri != null) {
                        val cursor = ctx.contentResolver.query(
                            uri,
                            arrayOf(MediaStore.Images.Media.DATA), null, null, null
                        )

                        if (cursor != null) {
                            // getColumnIndexOrThrow throws if the provider's cursor lacks the DATA
                            // column that holds a file path.
                            val index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                            cursor.moveToFirst()
                            path = cursor.getString(index)
                            cursor.close()
                        }
                        
                        // When the resolver gives no file path, a file URI's own path is used, and
                        // any other URI is read into the capture file.
                        if (path == null) {
                            path = if (uri.scheme == "file") uri.path
                            else ctx.contentResolver.openInputStream(uri)?.use { input -> captureFile!!.also { file -> file.outputStream().use { input.copyTo(it) } }.path }
                        }

                        if (path != null) File(path) else null
                    } else {
                        null
                    }
                }
                else -> null
            }

            if (selectedFile != null) {
                currentListener?.onFileSelected(BitmapLoader.load(selectedFile))
            }
        }

        currentListener?.onPickerDismissed()
    }

    fun startPick(ctx: Context, source: PickSource, listener: PickerListener) {
        var intent: Intent? = null
        currentListener = listener

        val dir = directoryShares
        // Set before any permission request, so a pick that resumes after a grant targets the same
        // file.
        captureFile = File(dir, "capture.jpg")

        val code = source.code

        // From Android M on, the camera needs CAMERA to be granted. Otherwise the request is sent
        // and the pick stops here, to be rerun by handlePermissionResult.
        if (source == PickSource.Camera) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionChecker.check(ctx, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                
                MainActivity.instance!!.resultCallback = this
                PermissionRequester.request(MainActivity.instance!!, arrayOf(android.Manifest.permission.CAMERA), code)
                return
            }

            intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // The authority must match a FileProvider declared as the package name plus
            // ".provider". The resulting URI lets the camera app write captureFile under the read
            // and write grant flags.
            val authority = ctx.getApplicationContext().getPackageName() + ".provider"
            val fileUri = FileProvider.getUriForFile(ctx, authority, captureFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        } else if (source == PickSource.PhotoLibrary) {

            // API 33 and later use the system photo picker, which needs no storage permission, so
            // only older versions check READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= 33) {
                intent = Intent(MediaStore.ACTION_PICK_IMAGES)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    PermissionChecker.check(ctx, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    
                    MainActivity.instance!!.resultCallback = this
                    PermissionRequester.request(MainActivity.instance!!, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), code)
                    return
                }

                intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
            }
        }

        // The result comes back through handleActivityResult with the same code, so the callback
        // is registered before the launch. Without a live MainActivity, nothing starts.
        if (intent != null) {
            val ctx = MainActivity.instance
            ctx?.apply {
                this.resultCallback = this@ImagePicker
            }
            ctx?.startActivityForResult(intent, code)
        }
    }

    fun showPickerDialog(ctx: Context, listener: PickerListener) {
        // allowed is true when the listener currently holds a file.
        val allowed = listener.clearFile(true)
        val sources = listOf(PickSource.Camera, PickSource.PhotoLibrary)

        if (!allowed) {
            // The source list is fixed at two entries, so neither branch returns and the dialog is
            // shown whether or not a file exists.
            if (sources.isEmpty()) {
                return
            } else if (sources.size == 1) {
                startPick(ctx, sources.first(), listener)
                return
            }
        }

        val dialog = AlertDialog.Builder(ctx)
        val camera = ResourceUtil.getString(ctx, R.string.files_select_camera)!!
        val gallery = ResourceUtil.getString(ctx, R.string.files_select_library)!!
        val delete = ResourceUtil.getString(ctx, R.string.files_delete)!!
        val cancel = ResourceUtil.getString(ctx, R.string.dialog_button_cancel)!!

        // The delete item is listed even when clearFile(true) reported no file.
        val options = arrayOf<CharSequence>(camera, gallery, delete, cancel)
        dialog.setItems(options, SourceDialogListener(this, ctx, listener))

        dialog.setCancelable(true)
        // Pressing back or touching outside the dialog reaches the listener as onPickerDismissed.
        dialog.setOnCancelListener(CancelListener(listener))
        dialog.show()
    }

    @JvmStatic
    fun hasAvailableSource(listener: PickerListener): Boolean {
        if (listener.clearFile(true)) {
            return true
        }

        val sources = listOf(PickSource.Camera, PickSource.PhotoLibrary)
        return !sources.isEmpty()
    }

    enum class PickSource(val code: Int) {
        Camera(1),
        PhotoLibrary(2);

        companion object {
            /**
             * Filled in declaration order, mapping 1 to Camera and 2 to PhotoLibrary, and any
             * other code looks up as null.
             */
            val byCode: LinkedHashMap<Int, PickSource>

            init {
                byCode = LinkedHashMap()
                for (source in entries) {
                    byCode[source.code] = source
                }
            }
        }
    }

    /**
     * clearFile(true) tells whether a current file exists, clearFile(false) also deletes it.
     */
    interface PickerListener {
        /**
         * By default no file is reported, and selection and dismissal do nothing.
         */
        fun clearFile(checkOnly: Boolean): Boolean = false
        fun onFileSelected(file: File?) {}
        fun onPickerDismissed() {}
    }
}

/**
 * The picker dialog's items: 0 camera, 1 library, 2 delete the current file, 3 cancel.
 */
class SourceDialogListener(val picker: ImagePicker, val context: Context, val listener: ImagePicker.PickerListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            0 -> picker.startPick(context, ImagePicker.PickSource.Camera, listener)
            1 -> picker.startPick(context, ImagePicker.PickSource.PhotoLibrary, listener)
            // Delete only calls clearFile(false), so the listener gets no onPickerDismissed for
            // it.
            2 -> listener.clearFile(false)
            else -> listener.onPickerDismissed()
        }
    }
}

/**
 * The picker dialog was dismissed without a choice.
 */
class CancelListener(val listener: ImagePicker.PickerListener) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        listener.onPickerDismissed()
    }
}
