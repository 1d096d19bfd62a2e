/*
 * Container list screen for a ContainerHome that puts a bell button, wrapped in a view with a
 * badge, into the navigation's back slot. onLoaded shows or hides the wrapper after checking the
 * header command and refreshes the badge. It runs again whenever this container reports a
 * countNotificationsUnread change, and a tap runs the header command. setData must run before
 * onLoaded or a click, because both read the lateinit container.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BadgeView
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.Point2
import com.alsator.template.valueObjects.ContainerHome
import java.beans.PropertyChangeEvent
import kotlin.math.min

@SuppressLint("ViewConstructor")
class HomeNotificationsTemplate(container: Container, frame: FrameParams, context: Context) : ContainerListTemplate(container, frame, context) {
    private lateinit var _buttonNotifications: CustomButton
    private lateinit var _viewNotifications: BaseView
    private lateinit var _badgeNotifications: BadgeView

    override fun setData(data: Any?) {
        super.setData(data)
        _homeContainer = data as ContainerHome
    }

    override fun initViews() {
        super.initViews()
        _buttonNotifications = createNavButton(this, IconFont.IconType.Bell, null)
        _viewNotifications = BaseView(context)
        // The wrapper is as wide as the button and as tall as the smaller of the button's height
        // and marginMedium, so 44 and 32 give 32.
        _viewNotifications.setFrame(FrameParams(0, 0, _buttonNotifications.getFrame().width, min(_buttonNotifications.getFrame().height, Theme.marginMedium)))
        _viewNotifications.addView(_buttonNotifications)
        _buttonNotifications.setCenter(Point2(_buttonNotifications.getFrame().width / 2, _viewNotifications.getBounds().height / 2))
        _badgeNotifications = BadgeView(context)
        _viewNotifications.addView(_badgeNotifications)
        // Because the wrapper is the back button, one visibility switch hides the bell and the
        // badge together.
        itemNavigation.backButton = _viewNotifications
        itemNavigation.backOffset = _buttonNotifications.parameters.margin
    }

    private lateinit var _homeContainer: ContainerHome

    override fun onLoaded() {
        // The button is shown only while its command can run
        _viewNotifications.visibility = if (_homeContainer.header?.dispatch(null, true) == true) View.VISIBLE else View.GONE
        // A selectedTab of 3 shows "3", while 0 or less passes null.
        _badgeNotifications.setValue(if (_homeContainer.selectedTab > 0) _homeContainer.selectedTab.toString() else null)
        // Place the badge at the upper right corner of the button's icon
        _badgeNotifications.setCenter(Point2(_buttonNotifications.getFrame().leftMargin + _buttonNotifications.getFrame().width - _buttonNotifications.parameters.margin, _badgeNotifications.getFrame().height / 2))
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === _buttonNotifications) {
            _homeContainer.header?.dispatch(null, false)
        }
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)
        if (event?.source === _homeContainer && event?.propertyName == "countNotificationsUnread") {
            onLoaded()
        }
    }
}
