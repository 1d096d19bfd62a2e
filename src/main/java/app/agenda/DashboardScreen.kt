/*
 * Dashboard screen that shows a card for the container's user above the list scroll area, plus a
 * text nav button that dispatches the container's header command. setData supplies the
 * ContainerDashboard that initViews reads. load then loads the card and raises BoundsChanged,
 * which lays out the card frame and, through computeScrollBounds, the scroll area below it.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.UserCard
import com.dgtl.obermark.R
import app.model.Container
import com.alsator.template.valueObjects.ContainerDashboard
import kotlin.math.max

@SuppressLint("ViewConstructor")
class DashboardScreen(
    container: Container,
    frame: FrameParams,
    context: Context
) : ContainerListTemplate(container, frame, context) {
    lateinit var _dashboardContainer: ContainerDashboard

    lateinit var _viewUser: UserCard
        private set
    lateinit var _buttonProfile: CustomButton
    override fun initViews() {
        super.initViews()
        val resources = context.resources
        _viewUser = UserCard(context, _dashboardContainer.user).apply {
            this@DashboardScreen.addView(this)
        }
        _buttonProfile = createNavButton(
            screen = this,
            label = resources.getString(R.string.dashboard_button_edit)
        ).apply {
            // Claims the right nav slot; TemplateScreen.finishCreate adds its own share button
            // only while this slot is null.
            itemNavigation.shareButton = this
            itemNavigation.shareOffset = parameters.margin
        }
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        // Set before super so that any scroll bounds computed there already read the new card
        // frame.
        _viewUser.setFrame(bounds.inset(
            max(Theme.paddingSmall, Theme.paddingMedium),
            Theme.paddingLarge * 2
        ))
        super.onViewEvent(event)
    }

    override fun computeScrollBounds(): FrameParams {
        return super.computeScrollBounds().also {
            // The user card may not exist yet while the base class lays out its views
            if (this::_viewUser.isInitialized) {
                val userFrame = _viewUser.getFrame()
                val top = userFrame.topMargin + userFrame.height
                // Moves the top to the card's bottom plus paddingLarge and cuts the height by the
                // same amount, keeping the bottom edge. Example: card 32 + 120 = 152, plus 16 =
                // 168, so base top 0 and height 524 become 168 and 356.
                val offset = (top + Theme.paddingLarge) - it.topMargin
                it.topMargin += offset
                it.height -= offset
            }
        }
    }

    override fun onDisposeEvent() {
        super.onDisposeEvent()
        _viewUser.unloadPhoto()
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if(button === _buttonProfile) {
            _dashboardContainer.header?.dispatch(null, false)
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)
        _dashboardContainer = data as ContainerDashboard
    }

    override fun load() {
        super.load()
        _viewUser.load()
        onViewEvent(BaseView.ViewEvent.BoundsChanged)
    }
}
