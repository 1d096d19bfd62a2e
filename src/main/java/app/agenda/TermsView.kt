/*
 * Shows a terms or privacy screen: a scrolling stack holding a linkified label whose content comes
 * from an HTML file chosen by the container's type. For the privacy type only, agree and disagree
 * buttons are stacked below the text. Clicking one of them dispatches the container's accept or
 * decline command. setData must run before initViews, because initViews reads the lateinit
 * _termsContainer, which throws if it is unset.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.model.Container
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.CustomLabel
import app.widget.FrameParams
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerTerms

@SuppressLint("ViewConstructor")
class TermsView(container: Container, frame: FrameParams, context: Context) :
    TemplateScreen(container, frame, context) {
    /**
     * Assigned only in setData, and read by initViews, getLabelText and onButtonClick.
     */
    lateinit var _termsContainer: ContainerTerms
    /**
     * Both buttons stay null for the terms type, because they are created only for privacy.
     */
    var agreeButton: CustomButton? = null
    var disagreeButton: CustomButton? = null

    override fun initViews() {
        super.initViews()

        // Initialize views:
        val scrollContent: BaseView = _viewScrollContent!!
        val stack = StackContainer(scrollContent)
        // The when covers both TermsType values, so every type maps to a file.
        val link: String = when (_termsContainer.type) {
            TermsType.PRIVACY -> "privacy.html"
            TermsType.TERMS -> "terms.html"
        }
        val contentView = CustomLabel(context, CustomLabel.Parameters().apply {
            container = stack
            linkify = true
            filePath = link
            setMarginX(StackContainer.PADDING)
        })
        if (_termsContainer.type == TermsType.PRIVACY) {
            agreeButton = createButton(CustomButton.Parameters().apply {
                this.container = stack
                type = 3
                text = context.resources.getString(R.string.terms_button_agree)
                setMarginX(StackContainer.PADDING)
                // The agree button starts two large paddings below the bottom edge of the text.
                // The disagree button starts one large padding below the agree button.
                setMarginY(BaseView.getViewFrame(contentView).let { it.topMargin + it.height } + 2 * Theme.paddingLarge)
            })
            disagreeButton = createButton(CustomButton.Parameters().apply {
                this.container = stack
                type = 4
                text = context.resources.getString(R.string.terms_button_disagree)
                setMarginX(StackContainer.PADDING)
                setMarginY(agreeButton!!.getFrame().let { it.topMargin + it.height } + Theme.paddingLarge)
                margin = StackContainer.PADDING
            })
        }
        // The stack is laid out first so that its frame is final. The scroll content is then sized
        // to the pager's width and the stack's bottom edge, and the disagree button is centred
        // horizontally on the stack.
        stack.layoutAtOrigin()
        _viewScrollContent!!.setFrame(
            FrameParams(
                0, 0, BaseView.getViewFrame(_viewScroll!!).width,
                stack.getFrame().let { it.topMargin + it.height })
        )

        // Position disagree button:
        disagreeButton?.setCenter(
            Point2(
                stack.getBounds().center.x,
                disagreeButton!!.getCenter().y
            )
        )
    }

    override fun getLabelText(): String? {
        return when (_termsContainer.type) {
            TermsType.TERMS -> context.resources.getString(R.string.terms_navigation_title_terms)
            TermsType.PRIVACY -> context.resources.getString(R.string.terms_navigation_title_privacy)
        }
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        // For the terms type both buttons are null, so neither branch matches a clicked view. A
        // missing command is skipped through the safe call.
        when (button) {
            agreeButton -> {
                // Agree dispatches the container's acceptCommand, and disagree dispatches its declineCommand.
                _termsContainer.acceptCommand?.dispatch(null, false)
            }
            disagreeButton -> {
                _termsContainer.declineCommand?.dispatch(null, false)
            }
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)
        // Any data that is not a ContainerTerms makes this cast throw.
        _termsContainer = data as ContainerTerms
    }
}
