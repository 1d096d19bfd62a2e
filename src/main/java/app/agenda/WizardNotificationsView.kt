/*
 * Fills the onboarding step layout of WizardStepView with the notifications texts and icon by
 * overriding its getters. Each getter reads its string resource from the context every time it is
 * called rather than keeping it, so it follows the context's current resources.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import app.model.Container
import app.widget.FrameParams
import com.dgtl.obermark.R

/**
 * The notifications step of the onboarding: icon, title and body, the allow button and skip.
 */
@SuppressLint("ViewConstructor")
class WizardNotificationsView(container: Container, frame: FrameParams, context: Context) : WizardStepView(container, frame, context) {

    override fun getLabelText() = getContext().resources.getString(R.string.wizard_notifications_navigation_title)

    override fun getButtonHandleText() = getContext().resources.getString(R.string.wizard_notifications_button_handle)

    /**
     * The icon comes from the mipmap resource through the inherited createIcon.
     */
    override fun getIconView() = createIcon(R.mipmap.wizard_notifications)

    override fun getBodyText() = getContext().resources.getString(R.string.wizard_notifications_text)

    override fun getTitleText() = getContext().resources.getString(R.string.wizard_notifications_title)
}
