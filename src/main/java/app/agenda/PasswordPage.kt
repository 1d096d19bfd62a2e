/*
 * Builds a password reset screen that shows a centered icon, a title, an explanation, an
 * identifier field and a reset button, stacked vertically in scroll content. Each element's top
 * margin is derived from the bottom of the element above it, so the build order fixes the layout.
 * `setData` supplies the ContainerPassword that the screen reads and writes. Each text change
 * copies the trimmed identifier into that model and re-enables or disables the button based on its
 * submit command. A click on the button dispatches that command for real.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.view.View
import app.collections.ResourceUtil
import app.model.Container
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LabeledEditText
import app.widget.LinkTextView
import app.widget.StackContainer
import app.widget.ViewFactory
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerPassword

@SuppressLint("ViewConstructor")
class PasswordPage(container: Container, frame: FrameParams, context: Context) :
    TemplateScreen(container, frame, context) {

    /**
     * Lateinit, so setData must run before onLoaded, afterTextChanged or a reset click.
     */
    private lateinit var _passwordContainer: ContainerPassword
    private lateinit var _textFieldIdentifier: LabeledEditText
    private lateinit var _buttonReset: CustomButton

    override fun initViews() {
        super.initViews()

        val contentView = _viewScrollContent!!
        val stackView = StackContainer(contentView)
        val imageView = createIcon(R.mipmap.wizard_login)
        run {
            stackView.addView(imageView)

            // Center the icon horizontally inside the stack
            val centerX = stackView.bounds.center.x
            // The top margin works out to three large paddings when both heights match. For
            // example, padding 16 and height 64 give a center of 80 and a top margin of 48.
            val centerY = Theme.paddingLarge * 3 + imageView.frame.height / 2
            val frame = FrameParams.getFrame(imageView)
            // Centering subtracts half the width from the stack's center, so a center x of 180
            // with width 64 gives a left margin of 148.
            frame.leftMargin = centerX - frame.width / 2
            frame.topMargin = centerY - frame.height / 2
            imageView.layoutParams = frame
        }

        val titleView = run {
            val params = ViewFactory.createParams(context)
            params.container = stackView
            params.fontStyle = 3
            params.typeface = Theme.boldTypeface
            params.textColor = Theme.colorPrimaryDefault
            params.text = ResourceUtil.getString(context, R.string.password_title)

            // The title starts three large paddings below the icon's bottom.
            params.topMargin = imageView.frame.run { this.topMargin + this.height } + Theme.paddingLarge * 3
            params.horizontalMargin = StackContainer.PADDING

            LinkTextView(context, params)
        }

        val textView = run {
            val params = ViewFactory.createParams(context)
            params.container = stackView
            params.text = ResourceUtil.getString(context, R.string.password_text)

            params.topMargin = titleView.frame.run { this.topMargin + this.height } + Theme.paddingLarge
            params.horizontalMargin = StackContainer.PADDING

            LinkTextView(context, params)
        }

        run {
            val params = LabeledEditText.EditParameters()
            params.container = stackView
            params.style = 9
            params.labelText = ResourceUtil.getString(context, R.string.password_identifier)

            params.topMargin = textView.frame.run { this.topMargin + this.height } + Theme.paddingLarge * 2
            params.horizontalMargin = StackContainer.PADDING

            _textFieldIdentifier = createEditText(params)
        }

        run {
            val params = CustomButton.Parameters()
            params.container = stackView
            params.type = 3
            params.text = ResourceUtil.getString(context, R.string.password_button_reset)

            // The button is placed two large paddings below the identifier field.
            params.marginY = _textFieldIdentifier.frame.run { this.topMargin + this.height } + Theme.paddingLarge * 2
            params.marginX = StackContainer.PADDING

            _buttonReset = createButton(params)
        }
        // The stack is laid out before its frame is read below.
        stackView.layoutChildren(bottomMargin = StackContainer.PADDING * 2)

        run {
            val width = _viewScroll!!.frame.width
            // The scroll content is exactly as tall as the stack's bottom and as wide as the
            // scroll view.
            val height = stackView.frame.run { this.topMargin + this.height }
            contentView.frame = FrameParams(0, 0, width, height)
        }
    }

    override fun onLoaded() {
        // The submit command is dispatched with true as the second argument, and its result
        // enables the button. A missing command or a null result leaves the button disabled.
        _buttonReset.setEnabled(_passwordContainer.submitCommand?.dispatch(null, true) ?: false)
    }

    override fun getLabelText(): String = context.resources.getString(R.string.password_navigation_title)

    override fun hasScrollView(): Boolean = true

    override fun afterTextChanged(s: Editable) {
        val textField = _textFieldCurrent
        // Only the identifier field writes to the model, but every text change refreshes the
        // button state.
        if (textField == _textFieldIdentifier) {
            _passwordContainer.identifier = s.toString().trim()
        }

        onLoaded()
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)

        when (view) {
            // Here the submit command is dispatched with false as the second argument, unlike the
            // state check in onLoaded.
            _buttonReset -> _passwordContainer.submitCommand?.dispatch(null, false)
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)

        _passwordContainer = data as ContainerPassword
    }
}
