/*
 * Fills the wizard step layout with the welcome icon, title, body text and handle-button label,
 * all read from app resources, while the base class decides placement and whether the button
 * appears.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import app.model.Container
import app.widget.FrameParams
import com.dgtl.obermark.R

@SuppressLint("ViewConstructor")
class WelcomeStepView(container: Container, frame: FrameParams, context: Context) : WizardStepView(container, frame, context) {

    override fun getLabelText() = getContext().resources.getString(R.string.wizard_welcome_navigation_title)

    /**
     * Read only if the header command allows the handle button.
     */
    override fun getButtonHandleText() = getContext().resources.getString(R.string.wizard_welcome_button_handle)

    override fun getIconView() = createIcon(R.mipmap.wizard_welcome)

    override fun getBodyText() = getContext().resources.getString(R.string.wizard_welcome_text)

    override fun getTitleText() = getContext().resources.getString(R.string.wizard_welcome_title)
}
