/*
 * Shows a user's round photo, formatted name and up to two metadata lines, stacked and centered
 * horizontally, and then shrinks its own height to fit. The layout happens in onViewEvent: once
 * the card has a size, it centers the photo at the top, places each label below the one before
 * with large padding, and sets the card's height to the bottom of the info label. The last
 * laid-out size is kept in boundsOld, so a later BoundsChanged at the same width only reapplies
 * that size. load clears boundsOld to force a full layout and then starts the photo load.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import app.collections.StringUtils
import app.inbox.text.UserFields.NameFormatter
import app.ui.theme.IconFont
import app.ui.theme.Theme
import com.alsator.template.valueObjects.ContainerUser

@SuppressLint("ViewConstructor")
class UserCard(context: Context, user: ContainerUser) : BaseView(context, null, user) {

    lateinit var user: ContainerUser
    lateinit var photoView: FileThumbnailView
    lateinit var nameLabel: LinkTextView
    lateinit var infoLabel: LinkTextView
    lateinit var boundsOld: FrameParams

    override fun setData(data: Any?) {
        // Runs inside the base constructor before initViews, so the lateinit fields are set before
        // any layout. Data of any other type fails the cast.
        user = data as ContainerUser
        // An empty frame has width 0, so the next event cannot match it and does a full layout.
        boundsOld = FrameParams()
    }

    override fun initViews() {
        super.initViews()

        photoView = FileThumbnailView(
                context,
                FrameParams(ZERO, ZERO, Theme.dpToPx(context, 90f), Theme.dpToPx(context, 90f)),
                IconFont.IconType.User)
        addView(photoView)

        // background color -1 with a corner radius of half the photo width
        photoView.applyBackground(color = -1, cornerRadius = photoView.getFrame().width / 2)

        nameLabel = LinkTextView(context, LinkTextView.Parameters(context).apply {
            container = this@UserCard
            fontStyle = 5
            typeface = Theme.getBoldTypeface()
            gravity = Gravity.CENTER
        })

        infoLabel = LinkTextView(context, LinkTextView.Parameters(context).apply {
            container = this@UserCard
            gravity = Gravity.CENTER
        })
    }

    override fun onViewEvent(event: ViewEvent) {
        // nothing to lay out while the view has no size
        if (this.bounds.size == Size2())
            return

        // unchanged width: keep the previous layout at the current position
        if (event == ViewEvent.BoundsChanged && boundsOld.width == this.bounds.width)
            // The stored size is moved to the current margins. Because its width matches, the
            // nested BoundsChanged that setFrame may raise takes this branch again rather than
            // running a full layout.
            setFrame(boundsOld.offset(getFrame().leftMargin, getFrame().topMargin))
        else {
            // The photo's y center is half its height, so its top edge sits at 0.
            photoView.center = Point2(bounds.center.x, photoView.getFrame().height / 2)

            nameLabel.setText(NameFormatter.format(user))
            val photoFrame = photoView.getFrame()
            // The label starts full card width and 99999 tall, below the photo. After
            // fitWidthToText it is centered horizontally again while keeping its vertical center.
            setViewFrame(nameLabel, FrameParams(ZERO, photoFrame.topMargin + photoFrame.height + Theme.paddingLarge, this.bounds.width, 99999))
            nameLabel.fitWidthToText()
            setViewCenter(nameLabel, Point2(this.bounds.center.x, FrameParams.centerOf(nameLabel)!!.y))

            // Two metadata values go in this order, one per line. Empty ones are dropped, and if
            // both are empty the label gets null.
            val location = listOf(user.getMetadataValue(7), user.getMetadataValue(6))
            val dataText = location.filter { !StringUtils.isEmpty(it) }
                    .let { if (it.isEmpty()) null else it.joinToString(separator = "\n") }
            infoLabel.setText(dataText)
            val nameFrame = getViewFrame(nameLabel)
            setViewFrame(infoLabel, FrameParams(ZERO, nameFrame.topMargin + nameFrame.height + Theme.paddingLarge, this.bounds.width, 99999))
            infoLabel.fitWidthToText()
            setViewCenter(infoLabel, Point2(this.bounds.center.x, FrameParams.centerOf(infoLabel)!!.y))

            val frame = getFrame()
            val infoFrame = getViewFrame(infoLabel)
            frame.height = infoFrame.topMargin + infoFrame.height //adjust height to bottom of info

            // Only the size is stored, at the origin, so the same-width branch can move it to
            // wherever the card sits.
            boundsOld = FrameParams(Point2(), frame.size)
            // If the height changed, setFrame raises BoundsChanged, which then takes the
            // same-width branch.
            setFrame(frame)
        }
    }

    override fun load() {
        super.load()
        // Clearing boundsOld before the event forces the full layout even when the width is
        // unchanged.
        boundsOld = FrameParams()
        onViewEvent(ViewEvent.BoundsChanged)
        photoView.file = user.photoFile
        photoView.load()
    }

    fun unloadPhoto() {
        // Marks the card as not loaded and has the photo view reload.
        loaded = false
        photoView.reload()
    }
}
