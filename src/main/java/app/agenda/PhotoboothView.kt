/*
 * Runs a camera screen: a square area at the top shows the live preview, with the chosen container
 * image drawn over it in the same frame. Below it sit an optional scrollable strip of one button
 * per image and a row with a capture button and a switch-camera button. setData must run before
 * initViews, because it sets photoboothContainer, imageButtons, cameraFacings and selectedFacing.
 * load and propertyChange fill bitmaps as files arrive. Show and hide events open and close the
 * preview, which shares camera, previewContainer and selectedFacing with the button handlers.
 */
package app.agenda

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerPhotobooth
import app.imaging.BitmapLoader
import java.beans.PropertyChangeEvent
import java.io.IOException
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.Point2
import app.widget.Size2

/**
 * Scrolling is turned off, and the layout below fits every view into bounds, shrinking the top
 * image if needed.
 */
@SuppressLint("ViewConstructor")
class PhotoboothView(
    container: Container,
    frame: FrameParams,
    context: Context
) : TemplateScreen(container, frame, context) {

    override fun isScrollEnabled(): Boolean =
        false

    /**
     * Set only while a preview surface exists; surfaceDestroyed releases it and sets it back to
     * null.
     */
    var camera: Camera? = null
    /**
     * Degrees passed to setDisplayOrientation, worked out in surfaceCreated from the sensor's
     * orientation and the display rotation.
     */
    var displayOrientation = 0
    lateinit var photoboothContainer: ContainerPhotobooth

    lateinit var imagesScrollView: HorizontalScrollView
    lateinit var imagesScrollViewContent: BaseView
    /**
     * Same order and count as photoboothContainer.images, so a button's index is the image index.
     */
    lateinit var imageButtons: ArrayList<View>
    lateinit var selectedImageView: ImageView

    lateinit var captureButton: CustomButton
    lateinit var switchButton: CustomButton

    /**
     * Each distinct facing reported by the cameras, in the order the cameras are first found; the
     * switch button cycles through this list.
     */
    lateinit var cameraFacings: ArrayList<Int>
    var selectedFacing: Int? = null

    /**
     * Non-null exactly while a preview is open; openPreview and closePreview use it as their
     * guard.
     */
    var previewContainer: BaseView? = null

    override fun initViews() {
        super.initViews()

        setBackgroundColor(Color.BLACK)

        selectedImageView = ImageView(context)
        addView(selectedImageView)

        // Square frame: its height equals the screen width.
        BaseView.setViewFrame(selectedImageView, FrameParams(0, 0, bounds.width, bounds.width))
        selectedImageView.setBackgroundColor(Theme.colorBorder)

        if (photoboothContainer.images.isNotEmpty()) {
            val count = 5.5
            // Fits 5.5 buttons plus floor(4.5 * 2) = 9 pixels of gaps into the width left after
            // both paddings, e.g. (1000 - 9) / 5.5 = 180.
            val buttonSize = ((bounds.width - Theme.paddingSmall - Theme.paddingMedium
                - Math.floor((count - 1) * 2)) / count).toInt()

            imagesScrollView = HorizontalScrollView(context)
            addView(imagesScrollView)

            val selectedImageFrame = BaseView.getViewFrame(selectedImageView)
            BaseView.setViewFrame(imagesScrollView, FrameParams(
                Theme.paddingSmall + Theme.paddingLarge,
                Theme.paddingLarge * 2 + selectedImageFrame.topMargin + selectedImageFrame.height,
                bounds.width - Theme.paddingSmall - Theme.paddingMedium - Theme.paddingLarge * 2,
                buttonSize
            ))

            imagesScrollViewContent = BaseView(context)
            imagesScrollView.addView(imagesScrollViewContent)

            // Content width is n buttons plus n - 1 gaps of 2 pixels, e.g. 3 buttons of 180 give
            // 544, matching the x step used below.
            imagesScrollViewContent.frame = FrameParams(
                0,
                0,
                buttonSize * photoboothContainer.images.size + 2 * (photoboothContainer.images.size - 1),
                BaseView.getViewFrame(imagesScrollView).height
            )

            // Centers the buttons when they don't fill the scroll view
            val padding = Math.max(0, (BaseView.getViewFrame(imagesScrollView).width - imagesScrollViewContent.frame.width) / 2)
            for (i in 0 until photoboothContainer.images.size) {
                val params: CustomButton.Parameters = CustomButton.Parameters().apply {
                    container = imagesScrollViewContent
                }
                params.type = 2
                val imageButton = createButton(params)
                imageButtons.add(imageButton)
                imageButton.frame = FrameParams(
                    (buttonSize + 2) * i + padding,
                    0,
                    buttonSize,
                    buttonSize
                )
                BaseView.applyBackground(
                    imageButton,
                    Theme.colorBorder,
                    Theme.ThemeHelper.dpToPx(context, 1f),
                    Theme.colorPrimaryDefault,
                    0
                )
            }
        }

        var params: CustomButton.Parameters = CustomButton.Parameters().apply {
            type = 6
            icon = IconFont.IconType.CameraCircle
            margin = Theme.paddingLarge
            textSize = Theme.ThemeHelper.spToPx(context, 80f)
            textColor = Color.WHITE
        }
        captureButton = createButton(params)
        params = CustomButton.Parameters().apply {
            type = 6
            icon = IconFont.IconType.ArrowsRotate
            margin = captureButton.parameters.margin
            textSize = Theme.ThemeHelper.spToPx(context, 40f)
            textColor = captureButton.parameters.textColor
        }
        switchButton = createButton(params)

        // Without overlay images there is no strip, and the buttons follow the image.
        val scrollViewFrame = BaseView.getViewFrame(if (photoboothContainer.images.isNotEmpty()) imagesScrollView else selectedImageView)
        val buttonsFrame = FrameParams(
            0,
            Theme.paddingLarge * 2 + scrollViewFrame.topMargin + scrollViewFrame.height,
            bounds.width,
            0
        )
        // Fills the space down to insetBottom above the bottom, but never less than the
        // taller of the two buttons.
        buttonsFrame.height = Math.max(
            Math.max(captureButton.frame.height, switchButton.frame.height),
            bounds.height - buttonsFrame.topMargin - Theme.insetBottom
        )

        // Only true when the buttons are taller than the space left. Example: height 1000,
        // insetBottom 50, top 900 and button height 120 give a bottom of 1020, which is 70 past
        // 950, so everything moves up by 70.
        if (buttonsFrame.topMargin + buttonsFrame.height > bounds.height - Theme.insetBottom) {
            val diff = buttonsFrame.topMargin + buttonsFrame.height - (bounds.height - Theme.insetBottom)

            buttonsFrame.topMargin = buttonsFrame.topMargin - diff

            // The strip keeps its distance to the image, which shrinks by the same diff just
            // below.
            if (photoboothContainer.images.isNotEmpty()) BaseView.setViewFrame(imagesScrollView, BaseView.getViewFrame(imagesScrollView).offset(0, -diff))

            val newSelectedImageViewFrame = BaseView.getViewFrame(selectedImageView)
            newSelectedImageViewFrame.height = newSelectedImageViewFrame.height - diff
            // Width shrinks by the same amount so the image stays square.
            newSelectedImageViewFrame.width = newSelectedImageViewFrame.width - diff

            // Read from the frame before it is replaced, so the shrunk image keeps its old
            // horizontal center.
            val center = FrameParams.FrameUtils.centerOf(selectedImageView)!!
            newSelectedImageViewFrame.leftMargin = center.x - newSelectedImageViewFrame.width / 2
            BaseView.setViewFrame(selectedImageView, newSelectedImageViewFrame)
        }

        val buttonContainer = BaseView(context)
        addView(buttonContainer)
        buttonContainer.frame = buttonsFrame

        buttonContainer.addView(captureButton)
        // Vertically centered in the container minus the insetBottom strip at its bottom.
        captureButton.center = Point2(
            buttonContainer.bounds.center.x,
            (buttonContainer.frame.height - Theme.insetBottom) / 2
        )

        buttonContainer.addView(switchButton)
        switchButton.center = Point2(
            buttonContainer.bounds.width - Theme.paddingLarge - switchButton.frame.width / 2,
            (buttonContainer.frame.height - Theme.insetBottom) / 2
        )
    }

    /**
     * Clears the image when not loaded. An index outside the images, or an empty list, leaves
     * whatever is shown untouched.
     */
    fun refreshSelectedImage() {
        if (!loaded) {
            selectedImageView.setImageDrawable(null)
            return
        }

        if (photoboothContainer.images.isNotEmpty()) {
            if (selectedImageIndex >= 0 && selectedImageIndex < photoboothContainer.images.size) {
                val image = photoboothContainer.images[selectedImageIndex]

                val bitmap: Bitmap? = loadBitmap(image, BaseView.getViewFrame(selectedImageView).size)

                if (bitmap != null) {
                    selectedImageView.setImageBitmap(bitmap)
                } else {
                    selectedImageView.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * When loaded, only buttons still without an image try again, so earlier bitmaps are kept.
     * When not loaded, it drops each button's bitmap and its change listener.
     */
    fun refreshImageButtons() {
        for (i in 0 until photoboothContainer.images.size) {
            val image = photoboothContainer.images[i]
            val imageButton = imageButtons[i] as CustomButton

            if (loaded) {
                if (imageButton.image == null) {
                    imageButton.image = loadBitmap(image, imageButton.frame.size)
                }
            } else {
                image.file?.removeChangeListener(this)
                imageButton.image = null
            }
        }
    }

    /**
     * Returns a decoded bitmap only when the file is already local. Otherwise it starts the load
     * and returns null, and propertyChange retries later.
     */
    fun loadBitmap(image: ContainerImage, size: Size2): Bitmap? {
        val file = image.file ?: return null

        // Removing first keeps at most one registration of this view per file, however many times
        // this is called.
        file.removeChangeListener(this)
        if (file.localFile == null) {
            // Writes the selected image view's width into file.duration before dispatching the
            // file's loadCommand.
            file.duration = BaseView.getViewFrame(selectedImageView).width
            file.loadCommand?.dispatch(null, false)
            file.addChangeListener(this)
        }
        // Checked again after the dispatch, so a file that became local at once is decoded now.
        if (file.localFile != null) {
            return BitmapLoader.decode(context, file.localFile, size)
        }

        return null
    }

    /**
     * Starts at 0, so the first image is selected when the screen opens.
     */
    var selectedImageIndex: Int = 0

    override fun onLoaded() {
        // Disables the button of the current image so only the other images can be picked.
        for (i in 0 until imageButtons.count()) {
            (imageButtons[i] as CustomButton).isEnabled = (i != selectedImageIndex)
        }

        switchButton.visibility = if (cameraFacings.count() < 2) View.GONE else View.VISIBLE
    }

    override fun onShowEvent() {
        super.onShowEvent()

        openPreview()
    }

    override fun onHideEvent() {
        super.onHideEvent()
        closePreview(null)
    }

    /**
     * Runs both refreshes, which clear bitmaps and listeners whenever loaded is false.
     */
    override fun onDisposeEvent() {
        super.onDisposeEvent()
        refreshImageButtons()
        refreshSelectedImage()
    }

    /**
     * Does nothing while a preview is open or when no facing was chosen.
     */
    fun openPreview() {
        if (previewContainer != null) return
        if (selectedFacing == null) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {
            // Replaces MainActivity's callback. Any granted permission result calls openPreview
            // again, which passes this check once the camera is granted.
            MainActivity.instance!!.resultCallback = object : MainActivity.ResultCallback {
                override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    // Do nothing
                }

                override fun handlePermissionResult(requestCode: Int, grantResult: Int, permission: String) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        openPreview()
                    }
                }
            }
            ActivityCompat.requestPermissions(MainActivity.instance!!, arrayOf(Manifest.permission.CAMERA), 0)
            return
        }

        // Makes the image view see-through so the preview, added beneath it at index 0, shows
        // behind the overlay image.
        selectedImageView.setBackgroundColor(Color.TRANSPARENT)

        previewContainer = BaseView(context)
        addView(previewContainer, 0)

        // The preview takes the image view's frame, including any shrink done in initViews.
        previewContainer!!.frame = BaseView.getViewFrame(selectedImageView)

        val surfaceView = SurfaceView(context)
        previewContainer!!.addView(surfaceView)
        BaseView.setViewFrame(surfaceView, previewContainer!!.bounds)

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceCreated(holder: SurfaceHolder) {
                val cameraInfo = Camera.CameraInfo()
                val cameraCount = Camera.getNumberOfCameras()
                // Only the first camera with the selected facing is tried; the break below runs
                // even if opening it failed.
                for (i in 0 until cameraCount) {
                    Camera.getCameraInfo(i, cameraInfo)
                    if (cameraInfo.facing == selectedFacing) {
                        try {
                            val activity = MainActivity.instance
                            val rotation = activity?.windowManager?.defaultDisplay?.rotation
                            var degrees = 0

                            if (rotation == Surface.ROTATION_0) {
                                degrees = 0
                            } else if (rotation == Surface.ROTATION_90) {
                                degrees = 90
                            } else if (rotation == Surface.ROTATION_180) {
                                degrees = 180
                            } else if (rotation == Surface.ROTATION_270) {
                                degrees = 270
                            }

                            // Front cameras are mirrored, so the rotation is compensated the other way
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                // Front camera with sensor orientation 270 and display rotation
                                // 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. With
                                // rotation 0 it gives 270, then 90.
                                displayOrientation = (cameraInfo.orientation + degrees) % 360
                                displayOrientation = (360 - displayOrientation) % 360
                            } else {
                                // Back camera with sensor orientation 90 and display rotation 0:
                                // (90 - 0 + 360) % 360 = 90.
                                displayOrientation = (cameraInfo.orientation - degrees + 360) % 360
                            }

                            camera = Camera.open(i)
                            camera!!.setDisplayOrientation(displayOrientation)

                            val previewSize = camera!!.parameters.previewSize
                            val surfaceViewFrame = BaseView.getViewFrame(surfaceView)
                            // Width over height of the preview is used as height over width of the
                            // view, as for a preview turned a quarter turn. Example: a 1280x720
                            // preview on a 1080-wide view gives 1920.
                            surfaceViewFrame.height = (previewSize.width * 1f / previewSize.height * surfaceViewFrame.width).toInt()
                            // Centers the surface vertically; a surface taller than the container
                            // gets a negative top margin and sticks out equally above and below.
                            surfaceViewFrame.topMargin = (previewContainer!!.bounds.height - surfaceViewFrame.height) / 2
                            BaseView.setViewFrame(surfaceView, surfaceViewFrame)
                        } catch (e: RuntimeException) {
                            e.printStackTrace()
                        }
                        break
                    }
                }

                if (camera == null) {
                    // Fallback when no matching camera was found or opening it threw; failure here
                    // leaves camera null.
                    camera = try { Camera.open() } catch (e: RuntimeException) { null }
                }

                try {
                    camera?.setPreviewDisplay(surfaceView.holder)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A camera whose display could not be set is released, so surfaceChanged and
                    // capture become no-ops.
                    camera!!.release()
                    camera = null
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                camera?.run {
                    startPreview()
                }
            }

            // Fires when closePreview detaches the surface view, which releases the camera.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera?.run {
                    stopPreview()
                    release()
                }
                camera = null
            }
        })
    }

    /**
     * Removing the surface view ends its surface, which releases the camera. Then the border color
     * comes back and then runs, once all of this is done.
     */
    fun closePreview(then: Runnable?) {
        if (previewContainer == null) { return }

        while (previewContainer!!.childCount > 0) {
            previewContainer!!.removeViewAt(0)
        }
        previewContainer!!.removeSelf()
        previewContainer = null

        selectedImageView.setBackgroundColor(Theme.colorBorder)

        then?.run()
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)

        if (view === captureButton) {
            // Capture does nothing while no camera is open; the result goes to
            // PhotoboothPictureCallback.
            camera?.takePicture(null, null, PhotoboothPictureCallback(this))
        } else if (view === switchButton) {
            // Cycles the facings and wraps to 0. Example: with [back, front] and front selected,
            // index 2 equals the count, so back is chosen. A facing that is not in the list gives
            // -1 + 1 = 0.
            var index: Int = cameraFacings.indexOf(selectedFacing) + 1
            if (index == cameraFacings.count()) {
                index = 0
            }
            selectedFacing = cameraFacings[index]

            // ReopenPreviewRunnable is passed as the follow-up, run only after the old preview is
            // gone.
            closePreview(ReopenPreviewRunnable(this))
        } else if (imageButtons.contains(view)) {
            // After the new index is set, onLoaded disables the new button and enables the old
            // one.
            selectedImageIndex = imageButtons.indexOf(view)
            refreshSelectedImage()
            onLoaded()
        }
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
        // Only "state" changes from container files count. The selected image reloads only while
        // it shows nothing, so a bitmap already shown is not decoded again.
        if (evt != null && evt.source is ContainerFile && evt.propertyName == "state") {
            refreshImageButtons()

            if (selectedImageView.drawable == null) {
                refreshSelectedImage()
            }
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)

        this.photoboothContainer = data as ContainerPhotobooth

        // Made here rather than in initViews, so these lists exist before the layout fills them.
        imageButtons = ArrayList<View>()
        cameraFacings = ArrayList()

        val cameraInfo = Camera.CameraInfo()
        val cameraCount = Camera.getNumberOfCameras()
        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, cameraInfo)
            if (!cameraFacings.contains(cameraInfo.facing)) {
                cameraFacings.add(cameraInfo.facing)
            }
            // A front camera wins if there is one; otherwise the first facing found is used.
            // first() needs at least one camera and throws when there is none.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                selectedFacing = cameraInfo.facing
            }
        }
        if (selectedFacing == null) { selectedFacing = cameraFacings.first() }
    }

    override fun load() {
        super.load()
        // Runs after super.load, so the bitmaps load under the state that super.load leaves.
        refreshImageButtons()
        refreshSelectedImage()
    }
}
