/*
 * Shows a file's image cropped to fill the view, with an icon-font placeholder sized to the view
 * whenever no image is shown. Setting file, reload and load all go through bindFile, which
 * detaches from the previous file and unloads it, then loads the current file and listens to it
 * only when loaded is true. A "state" change on the current file re-runs updateImage, which picks
 * the cached or local image or falls back to the placeholder.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import app.imaging.BitmapLoader
import app.ui.theme.IconFont.IconType
import app.ui.theme.Theme
import com.alsator.template.valueObjects.ContainerFile
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

@SuppressLint("ViewConstructor")
class FileThumbnailView : BaseView, PropertyChangeListener
{
    private lateinit var placeholder: IconType
    private lateinit var imageView: ImageView
    private lateinit var placeholderView: LinkTextView

    constructor(context: Context, frame: FrameParams, placeholder: IconType) : super(context, frame, placeholder)

    override fun setData(data: Any?)
    {
        placeholder = data as IconType
    }

    override fun initViews()
    {
        super.initViews()

        isClickable = false
        clipChildren = true

        addView(ImageView(context).also { imageView = it })
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        LinkTextView.Params().apply {
            container = this@FileThumbnailView
            fontFamily = placeholder
            gravity = Gravity.CENTER
        }.let { LinkTextView(context, it) }.also { placeholderView = it }
    }

    override fun onViewEvent(event: ViewEvent)
    {
        imageView.setFrame(bounds)

        if (bounds.width > 0 && bounds.height > 0)
        {
            // Shrink the placeholder icon until it fits inside the given share of the bounds
            var fontSize = 100f
            // Bounds wider than Theme.sizeMedium leave a wider margin: the glyph must fit within
            // 75% of each side instead of 85%.
            val share = if (bounds.width > Theme.sizeMedium) 0.75f else 0.85f
            while (true)
            {
                // Each pass resets to an unbounded frame before measuring, so the fitted width is
                // not capped by the previous pass's size.
                placeholderView.setFrame(FrameParams(0, 0, 99999, 99999))
                placeholderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.spToPx(context, fontSize))
                placeholderView.fitWidthToText()
                if (placeholderView.frame.width < bounds.width * share &&
                    placeholderView.frame.height < bounds.height * share) break
                // The font shrinks in 5-point steps from 100 until the glyph is smaller than the
                // share on both sides.
                fontSize -= 5f
            }
        }

        placeholderView.setCenter(bounds.center)
    }

    var file: ContainerFile? = null
        set(value)
        {
            // The previous file is captured so that bindFile can detach from it and unload it.
            val old = field
            field = value
            bindFile(old)
        }

    // Other names of reload, of the file setter and of loaded.
    fun reset() = reload()
    fun clear() = reload()
    @JvmName("setFileValue") fun setFile(value: ContainerFile?) { file = value }
    val isLoaded: Boolean
        get() = loaded

    fun reload()
    {
        // bindFile then unloads the current file as the old one and does not reload it, so the
        // view shows its placeholder.
        loaded = false
        bindFile(file)
    }

    private fun bindFile(old: ContainerFile?)
    {
        old?.removeChangeListener(this)
        old?.unloadCommand?.execute(null, false)

        if (loaded)
            file?.apply {
                // The image view's width is handed to the file through duration before its
                // loadCommand runs.
                duration = imageView.frame.width
                loadCommand?.execute(null, false)
                addChangeListener(this@FileThumbnailView)
            }

        updateImage()
    }

    private fun updateImage()
    {
        // The image is cleared and the placeholder shown first, so every early return below leaves
        // the placeholder visible.
        imageView.setImageDrawable(null)
        placeholderView.visibility = VISIBLE

        if (!loaded) return
        val file = file ?: return
        // The cache file is preferred; the local file is used only when status is 3, and otherwise
        // no image is shown.
        val cacheFile = file.cacheFile ?: if (file.status == 3) file.localFile ?: return else return
        imageView.setImageBitmap(BitmapLoader.load(context, cacheFile, imageView.frame.size) ?: return)
        placeholderView.visibility = GONE
    }

    override fun propertyChange(event: PropertyChangeEvent?)
    {
        // The identity check ignores events from files that were bound earlier.
        if (event?.source === file && event?.propertyName == "state")
            updateImage()
    }

    override fun load()
    {
        super.load()
        // No old file is passed, so nothing is unloaded; the current file is loaded if loaded is
        // true after super.load().
        bindFile(null)
    }
}

typealias CustomFile = FileThumbnailView
