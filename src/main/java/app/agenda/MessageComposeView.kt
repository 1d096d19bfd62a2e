package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Editable
import android.view.View
import android.widget.ImageView
import app.collections.StringUtils
import app.model.Container
import app.ui.BitmapLoader
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.ImagePicker
import app.widget.LabeledEditText
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerMessages
import java.beans.PropertyChangeEvent
import java.io.File

@SuppressLint("ViewConstructor")
class MessageComposeView(
    ctr: Container,
    params: FrameParams,
    context: Context
) : ContainerListView(ctr, params, context), ImagePicker.PickerListener {

    lateinit var messages: ContainerMessages
    lateinit var newTextView: LabeledEditText
    lateinit var newPanel: StackContainer
    lateinit var saveButton: CustomButton
    lateinit var filePickerButton: CustomButton
    lateinit var fileImage: ImageView


    override fun initViews() {
        super.initViews()
        newPanel = StackContainer(this)
        newPanel.visibility = if (messages.archived) View.GONE else View.VISIBLE

        val sbp = CustomButton.Parameters().also {
            it.container = newPanel
            it.type = 6
            it.icon = IconFont.IconType.PaperPlaneTop
            it.margin = Theme.paddingLarge
        }
        saveButton = createButton(sbp).also {
            val r1 = it.bounds
            val r2 = newPanel.bounds
            // Right-aligns the send button. Example: panel width 400, PADDING 8, paddingLarge 16,
            // button width 60, margin 16 gives an offset of 332.
            val offset = r2.width - StackContainer.PADDING - Theme.paddingLarge - it.frame.width + it.parameters.margin
            it.frame = r1.offset(offset, 0)
        }
        val p = LabeledEditText.EditParameters().also {
            it.container = newPanel
            it.layoutType = 2
            it.hint = context.resources.getString(R.string.messages_new_placeholder)
        }
        newTextView = createEditText(p).also {
            // The text field ends two paddingLarge gaps left of the send button's visible edge.
            val offset = saveButton.frame.leftMargin + saveButton.parameters.margin -
                Theme.paddingLarge * 2 - StackContainer.PADDING
            val r2 = it.frame
            it.frame = FrameParams(
                leftMargin = StackContainer.PADDING,
                topMargin = 0,
                width = offset,
                height = r2.height
            )
            it.setBackgroundColor(Theme.colorSurface)
        }

        val pbp = CustomButton.Parameters().also {
            it.container = newPanel
            it.type = 6
            it.icon = IconFont.IconType.PaperClipVertical
            it.margin = Theme.paddingLarge
            it.textColor = Theme.textColor(8)
        }
        filePickerButton = createButton(pbp)


        // Lays out the panel first, because the centring below reads its bounds.
        newPanel.layoutAtOrigin()
        newTextView.center =
            Point2(newTextView.center!!.x, newPanel.bounds.center.y)
        saveButton.center =
            Point2(saveButton.center.x, newPanel.bounds.center.y)
        // The attach button sits inside the text field, flush with its right edge.
        filePickerButton.center =
            Point2(
                newTextView.frame.let { it.leftMargin + it.width } - filePickerButton.frame.width / 2,
                newTextView.center!!.y
            )
        filePickerButton.bringToFront()

        fileImage = ImageView(context).also {
            newPanel.addView(it)
            // A square thumbnail over the attach button's right end, inset by its margin; not
            // clickable, so it does not take the button's taps.
            val imageFrame = FrameParams(
                leftMargin = filePickerButton.frame.let { f -> f.leftMargin + f.width } - filePickerButton.frame.height,
                topMargin = filePickerButton.frame.topMargin,
                width = filePickerButton.frame.height,
                height = filePickerButton.frame.height
            ).inset(filePickerButton.parameters.margin, filePickerButton.parameters.margin)
            it.frame = imageFrame
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            it.applyBackground(Color.GREEN, 0, 0, Theme.radiusLarge)
            it.isClickable = false
        }
        // keep the text clear of the attachment button drawn over its right edge
        newTextView.setPadding(
            newTextView.paddingLeft, newTextView.paddingTop,
            newTextView.frame.let { it.leftMargin + it.width } - filePickerButton.frame.leftMargin +
                filePickerButton.parameters.margin,
            newTextView.paddingBottom
        )
    }

    override fun reloadContent() {
        val containers = _containers.flatten()
        // Decided before super.reloadContent() changes the rows: follow new messages only when
        // unread and the list is empty or already showing its last row.
        val scrollToEnd =
            messages.unread && (containers.isEmpty() || _viewTable.getLastVisiblePosition() == containers.size - 1)
        super.reloadContent()
        if (scrollToEnd) {
            _containers.flatten().takeIf { it.isNotEmpty() }?.let {
                // Posted so the scroll runs after the table has handled the reload.
                _viewTable.post {
                    _viewTable.setSelection(it.lastIndex)
                }
            }
        }
    }

    fun updateFileImage() {
        // Shown only after loading and when the attachment has a cached file; otherwise it is
        // hidden and takes no space.
        val bitmap: Bitmap? = if (loaded && messages.attachment?.cacheFile != null) {
            BitmapLoader.loadBitmap(context, messages.attachment!!.cacheFile!!, fileImage.bounds.size)
        } else {
            null
        }
        if (bitmap != null) {
            fileImage.setImageBitmap(bitmap)
            fileImage.visibility = View.VISIBLE
        } else {
            fileImage.setImageDrawable(null)
            fileImage.visibility = View.GONE
        }
    }

    // pins the compose panel to the bottom and shrinks the scroll area above it
    override fun computeScrollBounds(): FrameParams {
        val rv = super.computeScrollBounds()
        // Guards calls made before initViews has assigned newPanel; a hidden panel (archived
        // messages) leaves the full scroll area.
        if (::newPanel.isInitialized && newPanel.visibility == View.VISIBLE) {
            val r2 = newPanel.bounds
            newPanel.frame = r2.offset(
                newPanel.frame.leftMargin, rv.topMargin + rv.height -
                    newPanel.frame.height
            )
            // Example: rv top 0, height 1000, panel height 120 puts the panel top at 880; with
            // paddingLarge 16 the scroll height becomes 864.
            rv.height = newPanel.frame.topMargin - Theme.paddingLarge - rv.topMargin
        }
        return rv
    }

    override fun hasScrollView(): Boolean {
        return true
    }

    override fun onShowEvent() {
        super.onShowEvent()
        updateFileImage()
    }


    /**
     * Listening is paused while firing "newText", so propertyChange does not write the trimmed
     * filter back into the field being typed in and drop spaces the user just entered.
     */
    override fun afterTextChanged(s: Editable) {
        if (_textFieldCurrent === newTextView) {
            messages.removeChangeListener(this)
            val text = s.toString()
            // A blank entry clears the filter to null rather than storing whitespace.
            messages.filter = if (StringUtils.isBlank(text)) null else StringUtils.trim(text)
            messages.fireChange(null, null, "newText")
            messages.addChangeListener(this)
            onLoaded()
        }
    }

    /**
     * With checkOnly it only reports whether an attachment file exists.
     */
    override fun clearFile(checkOnly: Boolean): Boolean {
        if (messages.attachment?.cacheFile == null) {
            return false
        }

        if (!checkOnly) {
            messages.attachment = null
            messages.fireChange(null, null, "newfile")
            updateFileImage()
            onLoaded()
        }
        return true
    }

    override fun onDetach() {}

    override fun setFile(file: File?) {
        // The change fires before cacheFile is set, so updateFileImage runs again once the file is
        // in place.
        messages.attachment = ContainerFile()
        messages.fireChange(null, null, "newfile")
        messages.attachment!!.cacheFile = file
        updateFileImage()
        onLoaded()
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === saveButton) {
            messages.header?.dispatch(null, false)
        } else if (button === filePickerButton) {
            ImagePicker.showPickerDialog(context, this)
        }
    }

    override fun onLoaded() {
        filePickerButton.visibility = if (clearFile(true) ||
            listOf(ImagePicker.PickSource.Camera, ImagePicker.PickSource.PhotoLibrary).isNotEmpty()
        ) View.VISIBLE else View.GONE
        // A null header leaves the send button disabled.
        saveButton.isEnabled = messages.header?.dispatch(null, true) == true
    }

    override fun load() {
        super.load()
        updateFileImage()
    }

    /**
     * the object model is changing
     */
    override fun propertyChange(evt: PropertyChangeEvent?) {
        super.propertyChange(evt)
        val source = evt?.source
        if (source === messages && evt != null) {
            if (evt.propertyName == "newText") {
                setTextIfChanged(messages.filter, newTextView)
                onLoaded();
            } else if (evt.propertyName == "newfile") {
                updateFileImage()
                onLoaded();
            }
        }
    }

    /**
     * initViews and the listeners read messages, so this must run first; any other object type
     * throws ClassCastException.
     */
    override fun setData(`object`: Any?) {
        super.setData(`object`)
        messages = `object` as ContainerMessages
    }
}
