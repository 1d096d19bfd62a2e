/*
 * Builds a message thread screen: the list from ContainerListTemplate plus a bottom compose panel
 * with a multiline text field, a send button, an attachment button and a thumbnail of the picked
 * image. The draft text and the attachment are kept on the ContainerMessages object given to
 * setData. setData must run before initViews, because initViews reads messages.archived. Edits and
 * picks write into messages and fire "newText" or "newfile" change events, which propertyChange
 * uses to resync the field and thumbnail. onLoaded then recomputes the button states, and
 * computeScrollBounds keeps the panel below the list.
 */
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
import app.imaging.BitmapLoader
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
    container: Container,
    frame: FrameParams,
    context: Context
) : ContainerListTemplate(container, frame, context), ImagePicker.PickerListener {

    lateinit var messages: ContainerMessages
    lateinit var newTextView: LabeledEditText
    lateinit var newPanel: StackContainer
    lateinit var saveButton: CustomButton
    lateinit var filePickerButton: CustomButton
    lateinit var fileImage: ImageView


    override fun initViews() {
        super.initViews()
        newPanel = StackContainer(this)
        // Archived threads get no compose panel, and computeScrollBounds then leaves the scroll
        // area at its full height.
        newPanel.visibility = if (messages.archived) View.GONE else View.VISIBLE

        val sendButtonParams = CustomButton.Parameters().also {
            it.container = newPanel
            it.type = 6
            it.icon = IconFont.IconType.PaperPlaneTop
            it.margin = Theme.paddingLarge
        }
        saveButton = createButton(sendButtonParams).also {
            val buttonBounds = it.bounds
            val panelBounds = newPanel.bounds
            // Right-aligns the send button inside the panel. Example: panel width 400, PADDING 8,
            // paddingLarge 16, button width 48 and margin 16 give an offset of 400 - 8 - 16 - 48 +
            // 16 = 344.
            val offset = panelBounds.width - StackContainer.PADDING - Theme.paddingLarge - it.frame.width + it.parameters.margin
            it.frame = buttonBounds.offset(offset, 0)
        }
        val editParams = LabeledEditText.EditParameters().also {
            it.container = newPanel
            it.layoutType = LabeledEditText.EditParameters.EditableType.Multiline
            it.hint = context.resources.getString(R.string.messages_new_placeholder)
        }
        newTextView = createEditText(editParams).also {
            // The text field starts at PADDING and is made wide enough to stop two large paddings
            // short of the send button's outer margin.
            val offset = saveButton.frame.leftMargin + saveButton.parameters.margin -
                Theme.paddingLarge * 2 - StackContainer.PADDING
            val textFrame = it.frame
            it.frame = FrameParams(
                leftMargin = StackContainer.PADDING,
                topMargin = 0,
                width = offset,
                height = textFrame.height
            )
            it.setBackgroundColor(Theme.colorSurface)
        }

        val pickerButtonParams = CustomButton.Parameters().also {
            it.container = newPanel
            it.type = 6
            it.icon = IconFont.IconType.PaperClipVertical
            it.margin = Theme.paddingLarge
            it.textColor = Theme.getTextColor(Theme.TextColor.Background1)
        }
        filePickerButton = createButton(pickerButtonParams)


        // Children are laid out first so that the panel bounds used for vertical centering below
        // are final.
        newPanel.layoutAtOrigin()
        newTextView.center =
            Point2(newTextView.center!!.x, newPanel.bounds.center.y)
        saveButton.center =
            Point2(saveButton.center.x, newPanel.bounds.center.y)
        filePickerButton.center =
            Point2(
                newTextView.frame.let { it.leftMargin + it.width } - filePickerButton.frame.width / 2,
                newTextView.center!!.y
            )
        filePickerButton.bringToFront()

        fileImage = ImageView(context).also {
            newPanel.addView(it)
            // The thumbnail is a square as high as the attachment button, placed on the button's
            // right edge and inset by the button margin so it covers the icon.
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
        // This is captured before super.reloadContent changes the list. The view only follows new
        // content to the end if the thread is unread and the list was empty or already showing its
        // last row.
        val scrollToEnd =
            messages.unread && (containers.isEmpty() || _viewTable.getLastVisiblePosition() == containers.size - 1)
        super.reloadContent()
        if (scrollToEnd) {
            _containers.flatten().takeIf { it.isNotEmpty() }?.let {
                // Posted so the selection is applied after the list has taken in the reloaded
                // rows.
                _viewTable.post {
                    _viewTable.setSelection(it.lastIndex)
                }
            }
        }
    }

    fun updateFileImage() {
        // The thumbnail is decoded at the image view's current size. Before loading, or with no
        // cached file, the view is cleared and hidden.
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
        val scrollBounds = super.computeScrollBounds()
        // This can be called before initViews has created the panel. The isInitialized check
        // avoids the exception that the lateinit property would throw.
        if (::newPanel.isInitialized && newPanel.visibility == View.VISIBLE) {
            val panelBounds = newPanel.bounds
            newPanel.frame = panelBounds.offset(
                newPanel.frame.leftMargin, scrollBounds.topMargin + scrollBounds.height -
                    newPanel.frame.height
            )
            // Example: scrollBounds top 0, height 1000, panel height 120 puts the panel top at 880; with
            // paddingLarge 16 the scroll height becomes 864.
            scrollBounds.height = newPanel.frame.topMargin - Theme.paddingLarge - scrollBounds.topMargin
        }
        return scrollBounds
    }

    override fun hasScrollView(): Boolean {
        return true
    }

    override fun onShowEvent() {
        super.onShowEvent()
        updateFileImage()
    }


    override fun afterTextChanged(s: Editable) {
        if (_textFieldCurrent === newTextView) {
            // This view is detached while it fires the change, so its own propertyChange does not
            // write the text straight back into the field being typed in.
            messages.removeChangeListener(this)
            val text = s.toString()
            // Whitespace-only input is stored as null, and any other input is stored trimmed.
            messages.filter = if (StringUtils.isBlank(text)) null else StringUtils.trim(text)
            messages.fireChange(null, null, "newText")
            messages.addChangeListener(this)
            onLoaded()
        }
    }

    override fun clearFile(checkOnly: Boolean): Boolean {
        // With checkOnly true this only reports whether a cached attachment file exists, and
        // nothing is cleared.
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

    override fun onPickerDismissed() {}

    override fun onFileSelected(file: File?) {
        messages.attachment = ContainerFile()
        messages.fireChange(null, null, "newfile")
        messages.attachment!!.cacheFile = file
        updateFileImage()
        onLoaded()
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === saveButton) {
            // Sends through the header with false. onLoaded makes the same call with true and uses
            // only the Boolean result to decide whether sending is enabled.
            messages.header?.dispatch(null, false)
        } else if (button === filePickerButton) {
            ImagePicker.showPickerDialog(context, this)
        }
    }

    override fun onLoaded() {
        filePickerButton.visibility = if (clearFile(true) ||
            listOf(ImagePicker.PickSource.Camera, ImagePicker.PickSource.PhotoLibrary).isNotEmpty()
        ) View.VISIBLE else View.GONE
        // A null header, or any result other than true, disables the send button.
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
        // Events from other sources only reach the super implementation. Both handled property
        // names end in onLoaded, so the button states track every draft change.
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

    override fun setData(data: Any?) {
        super.setData(data)
        // The cast throws for anything that is not ContainerMessages. That includes null, because
        // the target type is non-null.
        messages = data as ContainerMessages
    }
}
