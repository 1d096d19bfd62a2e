package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.widget.CustomButton
import app.widget.FrameParams
import com.alsator.template.valueObjects.ContainerInbox

@SuppressLint("ViewConstructor")
class InboxChatTemplate(container: Container, frame: FrameParams, context: Context) : ContainerListView(container, frame, context) {
    private lateinit var _buttonChat: CustomButton

    override fun setData(o: Any?) {
        super.setData(o)
        // Must be a ContainerInbox, or the cast throws.
        _inboxContainer = o as ContainerInbox
    }

    override fun initViews() {
        super.initViews()
        _buttonChat = createNavButton(this, IconFont.IconType.CommentPlus, null)
        // The chat button fills the navigation's share slot.
        itemNavigation.shareButton = _buttonChat
        itemNavigation.shareIconId = _buttonChat.getParameters().margin
    }

    private lateinit var _inboxContainer: ContainerInbox

    override fun onLoaded() {
        // The button is shown only while its command can run
        _buttonChat.visibility = if (_inboxContainer.header?.dispatch(null, true) == true) View.VISIBLE else View.GONE
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === _buttonChat) {
            // false runs the command instead of only testing it. With no header the tap does
            // nothing.
            _inboxContainer.header?.dispatch(null, false)
        }
    }
}
