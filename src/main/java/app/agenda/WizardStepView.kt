/*
 * Builds a wizard step as a vertical column inside the scroll content: an optional icon, title,
 * body, handle button and skip button, each placed below the previous one through a running bottom
 * offset. Subclasses supply content only through the open getters, whose null defaults drop that
 * piece, while layout, clicks and setData are final. A button exists only when its command's
 * dispatch(null, true) returns true, and a click dispatches it with false. setData must assign
 * _wizardContainer before initViews reads it.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import app.model.Container
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerWizardBase

@SuppressLint("ViewConstructor")
open class WizardStepView(container: Container, frame: FrameParams, context: Context) : TemplateScreen(container, frame, context) {

    lateinit var _wizardContainer: ContainerWizardBase
    lateinit var _viewBox: StackContainer
    /**
     * Stay null when the matching command is absent or dispatch(null, true) returns false;
     * onButtonClick then never matches them.
     */
    var _wizardButtonHandle: CustomButton? = null
    var _wizardButtonSkip: CustomButton? = null

    final override fun initViews() {
        super.initViews()
        val context = getContext()
        _viewBox = StackContainer(_viewScrollContent!!)
        var lastYBottom = 0
        val iconView = getIconView()
        if (iconView != null) {
            // The icon's top lands at five paddingLarge with its center on the box's center x:
            // paddingLarge 8, a 100 by 100 icon and center x 180 put it at left 130, top 40, and
            // lastYBottom becomes 180.
            val offsetY = Theme.paddingLarge * 5
            _viewBox.addView(iconView)
            val centerScreenX = _viewBox.bounds.center.x
            val centerY = offsetY + BaseView.getViewFrame(iconView).height / 2
            val frame = FrameParams.getFrame(iconView)
            frame.leftMargin = centerScreenX - frame.width / 2
            frame.topMargin = centerY - frame.height / 2
            iconView.layoutParams = frame

            val iconFrame = BaseView.getViewFrame(iconView)
            lastYBottom = iconFrame.topMargin + iconFrame.height + Theme.paddingLarge * 5
        }
        val titleText = getTitleText()
        if (titleText != null) {
            val titleParams = LinkTextView.Parameters()
            titleParams.container = _viewBox
            titleParams.text = titleText
            titleParams.typeface = Theme.boldTypeface
            titleParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            titleParams.horizontalMargin = StackContainer.PADDING
            titleParams.topMargin = lastYBottom
            val labelPrimary = LinkTextView(context, titleParams)
            val labelFrame = BaseView.getViewFrame(labelPrimary)
            lastYBottom = labelFrame.topMargin + labelFrame.height
            // Only the title adds a trailing gap; the body adds none, so each button adds its own
            // gap above.
            lastYBottom += Theme.paddingLarge
        }
        val bodyText = getBodyText()
        if (bodyText != null) {
            val bodyParams = LinkTextView.Parameters()
            bodyParams.container = _viewBox
            bodyParams.text = bodyText
            bodyParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            bodyParams.horizontalMargin = StackContainer.PADDING
            bodyParams.topMargin = lastYBottom
            val labelBody = LinkTextView(context, bodyParams)
            val labelFrame = BaseView.getViewFrame(labelBody)
            lastYBottom = labelFrame.topMargin + labelFrame.height
        }
        val wizardHeader = _wizardContainer.header
        if (wizardHeader != null && wizardHeader.dispatch(null, true)) {
            val handleParams = CustomButton.Parameters().apply {
                container = _viewBox
                setType(3)
                text = getButtonHandleText()
                marginX = StackContainer.PADDING
                marginY = lastYBottom + Theme.paddingLarge * 3
            }
            _wizardButtonHandle = createButton(handleParams)
            val frame = _wizardButtonHandle!!.frame
            lastYBottom = frame.topMargin + frame.height
        }
        val wizardBack = _wizardContainer.skipCommand
        if (wizardBack != null && wizardBack.dispatch(null, true)) {
            val buttonParams = CustomButton.Parameters().apply {
                container = _viewBox
                setType(4)
                text = context.resources.getString(R.string.wizard_button_skip)
                marginX = StackContainer.PADDING
                // If the handle button is absent, this gap is measured from the body or whatever
                // piece was placed last.
                marginY = lastYBottom + Theme.paddingLarge * 2
            }
            _wizardButtonSkip = createButton(buttonParams)
            // keep the button's vertical position, center it horizontally in the box
            val skipButton = _wizardButtonSkip!!
            skipButton.center = Point2(_viewBox.bounds.center.x, skipButton.center.y)
        }
        // The content height is the box's bottom, taken after layoutChildren has laid out the
        // children with a bottom margin of twice the padding, and the width follows the scroll
        // view.
        _viewBox.layoutChildren(bottomMargin = StackContainer.PADDING * 2)
        val viewScrollContent = _viewScrollContent!!
        val width = BaseView.getViewFrame(_viewScroll!!).width
        val frame = _viewBox.frame
        val height = frame.topMargin + frame.height
        viewScrollContent.frame = FrameParams(0, 0, width, height)
        // The skip button's frame is inset by a negative paddingLarge only after the content size
        // is fixed, so the change does not enter the height computation.
        if (_wizardButtonSkip != null) {
            val frame = _wizardButtonSkip!!.frame
            val spread = -Theme.paddingLarge
            _wizardButtonSkip!!.frame = frame.inset(spread, spread)
        }
    }

    /**
     * Each getter returns null by default, which skips that piece in initViews; the handle text is
     * read only when the handle button is built.
     */
    open fun getIconView(): View? = null

    open fun getButtonHandleText(): String? = null

    open fun getBodyText(): String? = null

    open fun getTitleText(): String? = null

    final override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === _wizardButtonHandle) {
            _wizardContainer.header?.dispatch(null, false)
        } else if (button === _wizardButtonSkip) {
            _wizardContainer.skipCommand?.dispatch(null, false)
        }
    }

    final override fun setData(data: Any?) {
        super.setData(data)
        // Throws if data is null or not a ContainerWizardBase.
        _wizardContainer = data as ContainerWizardBase
    }

}
