package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.model.Container
import app.widget.CustomButton
import app.widget.FrameParams
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerFeed

@SuppressLint("ViewConstructor")
class FeedPostTemplate(container: Container, frame: FrameParams, context: Context) : ContainerListView(container, frame, context) {
    private lateinit var _buttonPost: CustomButton

    override fun initViews() {
        super.initViews()
        _buttonPost = createNavButton(this, null, context.resources.getString(R.string.feed_button_post))
        // The post button fills the navigation's share slot, with its i parameter as the share
        // icon.
        itemNavigation.shareButton = _buttonPost
        itemNavigation.shareIconId = _buttonPost.getParameters().margin
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === _buttonPost) {
            // Needs a ContainerFeed. With no createPost the tap does nothing, and false runs the
            // command rather than only testing it.
            val command = (container as ContainerFeed).createPost
            command?.dispatch(null, false)
        }
    }
}
