package app.agenda

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.model.Container
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerScanner
import app.widget.FrameParams
import app.widget.BaseView.Companion.frame
import app.widget.BaseView.Companion.removeFromParent
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

@SuppressLint("ViewConstructor")
class ScannerView(container: Container, frame: FrameParams, context: Context)
  : TemplateScreen(container, frame, context), ZXingScannerView.ResultHandler {

  lateinit var scannerContainer: ContainerScanner
  var cameraView: ZXingScannerView? = null

  override fun onHideEvent() {
    super.onHideEvent()
    // Releases the camera and quits its thread, so a second hide does nothing. The next show
    // starts from scratch.
    cameraView?.stopCamera()
  }

  override fun onShowEvent() {
    super.onShowEvent()
    openCamera()
  }

  fun openCamera() {
    val scanner = cameraView ?: return
    // The runtime check applies only on API 23 and above. When it is missing, the callback
    // replaces MainActivity's resultCallback and calls openCamera again only on a grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      MainActivity.instance!!.resultCallback = object : MainActivity.ResultCallback {
        override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

        override fun handlePermissionResult(requestCode: Int, grantResult: Int, permission: String) {
          if (grantResult == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            openCamera()
          }
        }
      }
      ActivityCompat.requestPermissions(MainActivity.instance!!, arrayOf(Manifest.permission.CAMERA), 0)
    } else {
      val numberOfCameras = Camera.getNumberOfCameras()
      // With zero cameras, cameraId stays -1 and is still posted.
      var cameraId = -1

      // Prefers the first back-facing camera, otherwise falls back to the last one
      val cameraInfo = Camera.CameraInfo()
      for (i in 0 until numberOfCameras) {
        Camera.getCameraInfo(i, cameraInfo)
        cameraId = i
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          break
        }
      }
      // A decoded code takes the result handler from the view, so each opening sets it again.
      scanner.setResultHandler(this)
      // Opens the camera on the view's camera thread, which is reused or created.
      scanner.startCamera(cameraId)
    }
  }

  override fun handleResult(result: Result?) {
    val code: String? = result?.text

    // A null result still dispatches a null code. The view is re-armed only when the header is
    // absent or dispatch does not return true.
    if (scannerContainer.header?.dispatch(code, false) != true) {
      cameraView?.resumeCameraPreview(this)
    }
  }

  override fun setData(data: Any?) {
    super.setData(data)
    // Throws ClassCastException unless data is a ContainerScanner.
    this.scannerContainer = data as ContainerScanner
  }

  override fun load() {
    super.load()
    // Each load replaces any earlier camera view with a new one filling bounds.
    cameraView?.let { it.stopCamera(); it.removeFromParent() }
    cameraView = ZXingScannerView(context).also {
      addView(it)
      it.frame = bounds
      it.setResultHandler(this)
    }
  }
}
