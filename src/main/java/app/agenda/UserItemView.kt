/*
 * Shows a user card with a round photo thumbnail at the left and a bold name beside it, plus an
 * optional muted company line. initViews builds the views once. onContainerChanged clears the old
 * photo, then lays out photo, name and company in that order, because the labels' x position and
 * the company's y position come from frames set just before. Last, it centers the shorter of the
 * photo and the label column vertically against the taller one.
 */
package app.agenda

import android.content.Context
import android.view.View
import app.inbox.text.UserFields
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer
import app.widget.ViewFactory
import app.model.Container
import com.alsator.template.valueObjects.ContainerUser
import kotlin.math.max

class UserItemView(context: Context) : BaseCardView(context) {

    lateinit var viewPhoto: FileThumbnailView
    lateinit var labelName: LinkTextView
    lateinit var labelCompany: LinkTextView

    override fun initViews() {
        super.initViews()

        viewPhoto = FileThumbnailView(
            this.context,
            FrameParams(0, 0, Theme.radiusSmall, Theme.radiusSmall),
            IconFont.IconType.User
        )
        viewBox.addView(viewPhoto)
        // The photo frame is square (radiusSmall by radiusSmall), so a corner radius of half its
        // width draws a circular background.
        BaseView.applyBackground(viewPhoto, Theme.colorSurface, 0, 0, viewPhoto.frame.width / 2)

        val nameParams = ViewFactory.createParams(this.context)
        nameParams.container = viewBox
        nameParams.typeface = Theme.boldTypeface
        nameParams.lineSpacing = 1.0f
        labelName = LinkTextView(this.context, nameParams)

        val companyParams = ViewFactory.createParams(this.context)
        companyParams.container = viewBox
        companyParams.textColor = Theme.colorTextMuted
        companyParams.lineSpacing = 1.0f
        labelCompany = LinkTextView(this.context, companyParams)
    }

    override fun onContainerChanged(newContainer: Container?) {
        // The photo is cleared and reloaded before the type check, so a view rebound to a non-user
        // container shows no stale photo.
        viewPhoto.file = null
        viewPhoto.reload()

        val user = container as? ContainerUser ?: return

        viewPhoto.file = user.photoFile
        viewPhoto.frame = viewPhoto.bounds.offset(StackContainer.PADDING, 0)
        viewPhoto.load()

        // Example: with the photo at x 16, 40 wide, and paddingLarge 12, both labels start at x
        // 68.
        val canvasX = viewPhoto.frame.leftMargin + viewPhoto.frame.width + Theme.paddingLarge

        val nameText = UserFields.NameFormatter.format(user)
        // The available width is the viewBox width minus canvasX minus the right padding.
        BaseCardView.fitLabelText(labelName, nameText, viewBox.bounds.width - canvasX - StackContainer.PADDING)
        labelName.frame = labelName.bounds.offset(canvasX, 0)

        labelCompany.visibility = View.GONE
        // The company line is shown only when this metadata value is non-null.
        val company = user.getMetadataValue(UserFields.UserField.Company.code)
        if (company != null) {
            BaseCardView.fitLabelText(labelCompany, company, viewBox.bounds.width - canvasX - StackContainer.PADDING)
            // Places the company line directly below the name's bottom edge.
            labelCompany.frame = labelCompany.bounds.offset(canvasX, labelName.frame.topMargin + labelName.frame.height)
            labelCompany.visibility = View.VISIBLE
        }

        // Vertically center the photo and the labels against each other.
        val bottom = if (labelCompany.visibility == View.GONE) labelName else labelCompany
        val labelsHeight = bottom.frame.topMargin + bottom.frame.height
        // Example: a 40-tall photo with labels ending at 30 gives maxHeight 40, so the photo is
        // centered at y 20 and the labels move down by 5. With labels ending at 50, the photo is
        // centered at 25 and the offset is 0.
        val maxHeight = max(viewPhoto.frame.height, labelsHeight)

        viewPhoto.center = Point2(viewPhoto.center.x, maxHeight / 2)
        val offset = (maxHeight - labelsHeight) / 2
        labelName.frame = labelName.frame.offset(0, offset)
        labelCompany.frame = labelCompany.frame.offset(0, offset)
    }
}
