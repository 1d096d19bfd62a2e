/*
 * Builds a message editing screen: an image thumbnail with camera, library and remove buttons
 * beneath it, a multiline text field with a send button to its right, and a red delete button
 * under them. setData must store the ContainerMessageEdit before initViews or load run, because
 * both read it. Text edits, picked files and removals write into messageContainer.message, then
 * call onLoaded to refresh which buttons are enabled. Send and delete call dispatch with false on
 * the container's subject and body. onLoaded calls the subject's dispatch with true, and enables
 * sending only if that returns true.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.view.View
import app.collections.StringUtils
import app.collections.getResourceString
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.ImagePicker
import app.widget.LabeledButton
import app.widget.LabeledEditText
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerMessageEdit
import java.io.File

@SuppressLint("ViewConstructor")
class MessageEditView(container: Container, frame: FrameParams, context: Context) : TemplateScreen(container, frame, context),
    ImagePicker.PickerListener {

    /**
     * Set only in setData by casting the data, so passing null or another type to setData throws,
     * and reading it before setData throws for an uninitialised lateinit.
     */
    lateinit var messageContainer: ContainerMessageEdit

    lateinit var viewFile: FileThumbnailView
    lateinit var buttonFileCamera: CustomButton
    lateinit var buttonFileLibrary: CustomButton
    lateinit var buttonFileDelete: CustomButton
    lateinit var viewText: LabeledEditText

    lateinit var buttonSave: CustomButton
    lateinit var buttonDelete: CustomButton

    override fun initViews() {
        super.initViews()

        // Children are placed relative to the stack's bounds. subFrame starts at the stack padding
        // and spans the width minus padding on both sides.
        val stack = StackContainer(_viewScrollContent!!)
        var subFrame = FrameParams(
            StackContainer.PADDING,
            0,
            stack.bounds.width - (StackContainer.PADDING * 2),
            0
        )
        // The thumbnail gets a 4:3 shape, so a width of 300 gives a height of 225.
        subFrame.height = (subFrame.width * 0.75).toInt()

        viewFile = FileThumbnailView(context, subFrame, IconFont.IconType.Image)
        stack.addView(viewFile)
        viewFile.applyBackground(cornerRadius = Theme.radiusLarge)

        viewFile.file = messageContainer.message.file

        CustomButton.Parameters().apply {
            this.container = stack
            type = LabeledButton.Type.Inline
            icon = IconFont.IconType.Camera
            text = context.getResourceString(R.string.message_edit_button_file_camera)
            margin = Theme.paddingLarge
            textColor = Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1)
        }.also {
            buttonFileCamera = createButton(it)
        }
        // Shift left by the button margin so the content lines up with the stack padding
        buttonFileCamera.frame = buttonFileCamera.bounds.offset(
            StackContainer.PADDING - buttonFileCamera.parameters.margin,
            viewFile.frame.topMargin + viewFile.frame.height
        )

        CustomButton.Parameters().apply {
            this.container = stack
            type = LabeledButton.Type.Inline
            icon = IconFont.IconType.Image
            text = context.getResourceString(R.string.message_edit_button_file_library)
            margin = Theme.paddingLarge
            textColor = Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1)
        }.also {
            buttonFileLibrary = createButton(it)
        }
        // Centres the library button horizontally on the thumbnail, with its top edge on the
        // thumbnail's bottom: centerY is that bottom plus half the button's own height.
        viewFile.let {
            val centerX = it.center.x
            val centerY = it.frame.topMargin + it.frame.height + (buttonFileLibrary.frame.height / 2)

            buttonFileLibrary.center = Point2(centerX, centerY)
        }

        CustomButton.Parameters().apply {
            this.container = stack
            type = LabeledButton.Type.Inline
            icon = IconFont.IconType.Trash
            text = context.getResourceString(R.string.message_edit_button_file_delete)
            margin = Theme.paddingLarge
            textColor = Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1)
        }.also {
            buttonFileDelete = createButton(it)
        }
        viewFile.let {
            // Right-aligns the remove button, pushing it out by the margin as the camera button is
            // pulled in. For example, width 400, padding 16, button width 120 and margin 12 give
            // 400 - 16 - 120 + 12 = 276.
            val offsetX = stack.bounds.width - StackContainer.PADDING - buttonFileDelete.frame.width + buttonFileCamera.parameters.margin
            val offsetY = it.frame.topMargin + it.frame.height

            buttonFileDelete.frame = buttonFileDelete.bounds.offset(offsetX, offsetY)
        }

        // The text field's top is the camera button's bottom, less its margin, plus two large
        // paddings. Its height is 100dp. X and width are zero here and set once the send button's
        // position is known.
        subFrame = FrameParams(
            0,
            buttonFileCamera.frame.topMargin + buttonFileCamera.frame.height - buttonFileCamera.parameters.margin + (Theme.paddingLarge * 2),
            0,
            Theme.ThemeHelper.dpToPx(context, 100f)
        )
        viewText = createEditText(
            LabeledEditText.EditParameters().apply {
                this.container = stack
                this.layoutType = LabeledEditText.EditParameters.EditableType.Multiline
                this.hint = context.getResourceString(R.string.messages_new_placeholder)
            }
        )
        setViewFrame(viewText, subFrame)

        buttonSave = createButton(
            CustomButton.Parameters().apply {
                this.container = stack
                type = LabeledButton.Type.Inline
                icon = IconFont.IconType.PaperPlaneTop
                margin = Theme.paddingLarge
            }
        )
        // Puts the send button at the right padding edge, with its bottom aligned to the text
        // field's bottom.
        buttonSave.let {
            val offsetX = stack.bounds.width - StackContainer.PADDING - it.frame.width
            val textViewFrame = getViewFrame(viewText)
            val offsetY = textViewFrame.topMargin + textViewFrame.height - it.frame.height

            it.frame = it.bounds.offset(offsetX, offsetY)
        }
        // Narrows the text field so it ends one large padding before the send button's left edge.
        var textFrame = getViewFrame(viewText).apply {
            leftMargin = StackContainer.PADDING
            width = buttonSave.frame.leftMargin - Theme.paddingLarge - leftMargin
        }
        setViewFrame(viewText, textFrame)
        // The delete button below is placed from stack.frame, so this call comes first.
        stack.layoutAtOrigin()

        // Added to the scroll content rather than the stack, and centred under the stack with a
        // large padding gap.
        buttonDelete = createButton(
            CustomButton.Parameters().apply {
                this.container = _viewScrollContent
                type = LabeledButton.Type.ButtonRed
                margin = Theme.paddingLarge
                text = context.getResourceString(R.string.message_edit_button_delete)
            }
        )
        buttonDelete.center = Point2(
            stack.center.x,
            stack.frame.topMargin + stack.frame.height + Theme.paddingLarge + (buttonDelete.frame.height / 2)
        )
        // Sizes the scroll content to the scroll view's width, with its height ending at the
        // delete button's bottom.
        _viewScrollContent!!.frame = FrameParams(
            0,
            0,
            getViewFrame(_viewScroll!!).width,
            buttonDelete.frame.topMargin + (buttonDelete.frame.height)
        )
    }

    /**
     * Called after every change to the message. Remove is enabled only while a file is attached.
     * Send is disabled when subject is null or its check does not return true.
     */
    override fun onLoaded() {
        buttonFileCamera.isEnabled = true
        buttonFileLibrary.isEnabled = true
        buttonFileDelete.isEnabled = messageContainer.message.file != null
        buttonSave.isEnabled = messageContainer.subject?.dispatch(null, true) == true
    }

    override fun getLabelText(): String? {
        return R.string.message_edit_navigation_title.let { context.resources.getString(it) }
    }

    override fun hasScrollView(): Boolean {
        return true
    }

    override fun onDisposeEvent() {
        super.onDisposeEvent()

        viewFile.reload()
    }

    /**
     * Reacts only while viewText is the focused field. Empty text is stored as null and anything
     * else is trimmed, and the button states are then refreshed.
     */
    override fun afterTextChanged(s: Editable) {
        if (_textFieldCurrent == viewText) {
            val text = s.toString()
            messageContainer.message.text = if (!StringUtils.isEmpty(text)) StringUtils.trim(text) else null

            onLoaded()
        }
    }

    /**
     * Returns false for both checkOnly values.
     */
    override fun clearFile(checkOnly: Boolean): Boolean {
        return false
    }

    override fun onPickerDismissed() {

    }

    /**
     * A null file still produces a ContainerFile, with a null cacheFile, so the remove button
     * becomes enabled.
     */
    override fun onFileSelected(file: File?) {
        messageContainer.message.file = ContainerFile().apply {
            cacheFile = file
        }
        viewFile.file = messageContainer.message.file

        onLoaded()
    }

    /**
     * The base handler runs first, then the clicked view is matched against each button.
     */
    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        if(button == buttonFileCamera) {
            ImagePicker.startPick(context, ImagePicker.PickSource.Camera, this)
        }
        else if(button == buttonFileLibrary) {
            ImagePicker.startPick(context, ImagePicker.PickSource.PhotoLibrary, this)
        }
        else if(button == buttonFileDelete) {
            // Clears the model and the thumbnail together, then disables the remove button through
            // onLoaded.
            messageContainer.message.file = null
            viewFile.file = null

            onLoaded()
        }
        else if(button == buttonSave) {
            // Does nothing when subject is null. The false argument differs from the true used by
            // the enablement check in onLoaded.
            messageContainer.subject?.dispatch(null, false)
        }
        else if(button == buttonDelete) {
            messageContainer.body?.dispatch(null, false)
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)

        messageContainer = data as ContainerMessageEdit
    }

    /**
     * Reads messageContainer, so setData must have run before this.
     */
    override fun load() {
        super.load()

        setTextIfChanged(
            messageContainer.message.text,
            viewText
        )
        viewFile.load()
    }

}
