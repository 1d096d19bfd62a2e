/*
 * Lays out one inbox row for a user container: a round photo on the left, the name and
 * last-message text to its right, a date in the right column and an unread badge at the top right.
 * initViews builds the views once. onContainerChanged fills and positions them in a set order,
 * because each step reads frames set by the step before. The steps run photo, badge, name,
 * timestamp, message text, then a final vertical centering.
 */
package app.agenda

import android.content.Context
import app.collections.DateFormatHelper
import app.inbox.text.UserFields
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BadgeView
import app.widget.BaseView
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerInboxUser
import app.model.Container

class InboxUserCellView(context: Context) : BaseCardView(context) {

    // Template variables
    lateinit var photoView: FileThumbnailView
    lateinit var nameLabel: LinkTextView
    lateinit var textLabel: LinkTextView
    lateinit var timestampLabel: LinkTextView
    lateinit var badgeView: BadgeView

    override fun initViews() {
        super.initViews()

        // User photo
        photoView = FileThumbnailView(context,
            FrameParams(0, 0, Theme.radiusSmall, Theme.radiusSmall),
            IconFont.IconType.User)

        _viewBox.addView(photoView)
        // Half the width as corner radius makes the square photo frame round.
        photoView.applyBackground(Theme.colorSurface, cornerRadius = photoView.frame.width / 2)

        // Name label
        nameLabel = LinkTextView(context, LinkTextView.Parameters().apply {
            container = _viewBox
            typeface = Theme.ThemeHelper.getBoldTypeface()
        })

        // Text label
        textLabel = LinkTextView(context, LinkTextView.Parameters().apply {
            container = _viewBox
            maxLines = 1
        })

        // Timestamp
        timestampLabel = LinkTextView(context, LinkTextView.Parameters().apply {
            container = _viewBox
            fontStyle = 6
            textSize = Theme.textSizeCaption
            textColor = Theme.colorTextMuted
        })

        // Unread badge
        badgeView = BadgeView(context)
        _viewBox.addView(badgeView)
    }

    /**
     * Clears the old photo first, so a reused cell shows no stale picture, even when the new
     * container is not a user.
     */
    override fun onContainerChanged(container: Container?) {
        // Update photo
        photoView.file = null
        photoView.reload()

        // Reads this.container rather than the parameter; any other container type leaves the cell
        // with the photo cleared.
        val user = this.container as? ContainerInboxUser ?: return

        // Process photo
        photoView.file = user.photoFile
        photoView.frame = photoView.bounds.offset(StackContainer.PADDING, 0)
        photoView.load()

        // The text column starts at the photo's right edge plus paddingLarge; the name and message
        // labels share this start.
        val labelsLeft = photoView.frame.let { it.leftMargin + it.width } + Theme.paddingLarge

        // Process badge
        badgeView.visibility = if (user.unreadCount != 0) VISIBLE else GONE
        // Resets the badge frame so a hidden badge keeps no position from an earlier user.
        badgeView.frame = FrameParams()
        if (badgeView.visibility == VISIBLE) {
            badgeView.value = "${user.unreadCount}"
            // Right-aligns the badge inside the padding, at top 0.
            badgeView.frame = badgeView.bounds.offset(
                _viewBox.bounds.width - StackContainer.PADDING - badgeView.frame.width, 0)
        }

        // Process name label
        run {
            // The name runs to the right padding, or stops paddingLarge short of a visible badge.
            val maxWidth =
                if (badgeView.visibility != VISIBLE)
                    _viewBox.bounds.width - StackContainer.PADDING - labelsLeft
                else
                    badgeView.frame.leftMargin - Theme.paddingLarge - labelsLeft

            fitLabelText(nameLabel,
                UserFields.NameFormatter.format(user),
                maxWidth)

        }

        // Moves the fitted name to the text column at top 0.
        BaseView.setViewFrame(nameLabel, BaseView.getViewBounds(nameLabel).offset(labelsLeft, 0))

        // Process timestamp label
        fitLabelText(timestampLabel, DateFormatHelper.formatDate(context, user.lastMessage?.sentAt),
            _viewBox.bounds.width - labelsLeft - StackContainer.PADDING)
        // Right-aligns the date and places it below whichever is lower, the name or the badge.
        BaseView.setViewFrame(timestampLabel, BaseView.getViewBounds(timestampLabel).offset(
            _viewBox.bounds.width - StackContainer.PADDING - BaseView.getViewFrame(timestampLabel).width,
            maxOf(BaseView.getViewFrame(nameLabel).let { it.topMargin + it.height },
                badgeView.frame.topMargin + badgeView.frame.height)))

        // Process last message label
        fitLabelText(textLabel,
            user.lastMessage?.text
                ?: if (user.lastMessage?.file != null) context.resources.getString(R.string.inbox_user_sent_image)
                else " ",
            BaseView.getViewFrame(timestampLabel).leftMargin - labelsLeft - Theme.paddingLarge)
        // The message label shows the message text, or the sent-image string when only a file was
        // sent, or a single space. It is limited to the area left of the date and placed half a
        // paddingLarge below the name.
        BaseView.setViewFrame(textLabel, BaseView.getViewBounds(textLabel).offset(labelsLeft,
            BaseView.getViewFrame(nameLabel).let { it.topMargin + it.height } + Theme.paddingLarge / 2))

        // Position all elements
        val contentHeight = maxOf(
            BaseView.getViewFrame(textLabel).let { it.topMargin + it.height },
            BaseView.getViewFrame(timestampLabel).let { it.topMargin + it.height })

        // The row is as tall as the taller of the photo and the text block.
        val maxHeight = maxOf(photoView.frame.height, contentHeight)
        // Centers the photo vertically in the row and keeps its horizontal center.
        photoView.center = Point2(photoView.center.x, maxHeight / 2)

        // Moves the text block down to center it. For example, a 48 px photo and 40 px of content
        // give maxHeight 48 and a 4 px shift.
        val spaceBetween = (maxHeight - contentHeight) / 2
        BaseView.setViewFrame(nameLabel, BaseView.getViewFrame(nameLabel).offset(0, spaceBetween))
        BaseView.setViewFrame(textLabel, BaseView.getViewFrame(textLabel).offset(0, spaceBetween))

        // Center the timestamp horizontally on itself and vertically on the text label
        val centerX = FrameParams.FrameUtils.centerOf(timestampLabel)!!.x
        // The text label has already moved by spaceBetween, so centering on it also moves the
        // date, which was not shifted directly.
        val centerY = FrameParams.FrameUtils.centerOf(textLabel)!!.y
        val timestampParams = FrameParams.FrameUtils.getFrame(timestampLabel)
        timestampParams.leftMargin = centerX - timestampParams.width / 2
        timestampParams.topMargin = centerY - timestampParams.height / 2
        timestampLabel.layoutParams = timestampParams
    }
}
