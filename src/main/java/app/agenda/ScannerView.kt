package app.agenda

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import app.model.Container
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerScanner
import app.widget.FrameParams
import com.alsator.template.view.controls.frame
import com.alsator.template.view.controls.removeFromParent

@SuppressLint("ViewConstructor")
class ScannerView(container: Container, frame: FrameParams, context: Context)
  : TemplateScreen(container, frame, context), c6.a_2.b_2 {

  lateinit var scannerContainer: ContainerScanner
  var cameraView: c6.a_2? = null;

  override fun onHideEvent() {
    super.onHideEvent()
    // cv.c is set to null after release, so a second hide does nothing. The next show starts from
    // scratch.
    cameraView?.let { cv ->
      cv.c?.let {
        cv.d.d()
        cv.d.c = null
        cv.d.i = null
        it.a.release()
        cv.c = null
      }
      // cv.g is cleared after quitting, so openCamera builds a fresh one.
      cv.g?.let {
        it.quit()
        cv.g = null
      }
    }
  }

  override fun onShowEvent() {
    super.onShowEvent()
    openCamera()
  }

  fun openCamera() {
    val cv = cameraView ?: return
    // The runtime check applies only on API 23 and above. When it is missing, the callback
    // replaces MainActivity's resultCallback and calls openCamera again only on a grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      r.a_2.a(context, Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      MainActivity.instance!!.resultCallback = object : MainActivity.ResultCallback {
        override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

        override fun handlePermissionResult(requestCode: Int, grantResult: Int, permission: String) {
          if (grantResult == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            openCamera()
          }
        }
      }
      q.b_2.c(MainActivity.instance!!, arrayOf(Manifest.permission.CAMERA), 0)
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
      // Reuses the existing cv.g, or creates one and stores it on cv.
      val thread = cv.g ?: b6.c_2(cv).apply { cv.g = this }
      Handler(thread.looper).post(b6.b_2(thread, cameraId))
    }
  }

  override fun g(result: e4.n_2?) {
    val code: String? = result?.a

    // A null result still dispatches a null code. The view is re-armed only when the header is
    // absent or dispatch does not return true.
    if (scannerContainer.header?.dispatch(code, false) != true) {
      if (cameraView != null) {
        (cameraView as c6.a_2).apply {
          w = this@ScannerView
          d?.c()
        }
      }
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
    cameraView?.let { it.removeFromParent() }
    cameraView = c6.a_2(context).also {
      addView(it)
      it.frame = bounds
      it.setResultHandler(this)
    }
  }
}
