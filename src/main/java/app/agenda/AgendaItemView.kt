/*
 * Shows one session as a card, with a time range, title, speakers, a location row and two agenda
 * buttons, all placed inside viewBox. initViews builds the labels and buttons once. onLoaded shows
 * each button only when its header or footer command, dispatched with true, returns true.
 * onContainerChanged then lays the visible labels out from top to bottom, keeping text to the left
 * of the buttons until it passes below them. A click dispatches the matching command with false
 * and calls onLoaded again so the button visibility follows the new result.
 */
package app.agenda

import android.content.Context
import android.text.TextUtils
import android.view.View
import app.collections.SessionFormatter
import app.collections.StringUtils
import app.model.Container
import app.inbox.text.UserFields
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.StackContainer
import app.widget.ViewFactory
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSpeaker

class AgendaItemView(context: Context) : BaseCardView(context) {
    lateinit var labelStarts: LinkTextView
    lateinit var labelTitle: LinkTextView
    lateinit var labelSpeakers: LinkTextView
    lateinit var labelLocationIcon: LinkTextView
    lateinit var labelLocationText: LinkTextView
    lateinit var buttonAgendaAdd: CustomButton
    lateinit var buttonAgendaRemove: CustomButton

    override fun initViews() {
        super.initViews()
        this.labelStarts = LinkTextView(context, ViewFactory.createParams(context).apply {
            container = viewBox
            textColor = Theme.colorPrimaryDefault
        })
        this.labelTitle = LinkTextView(context, ViewFactory.createParams(context).apply {
            container = viewBox
            typeface = Theme.ThemeHelper.getBoldTypeface()
        })
        this.labelSpeakers = LinkTextView(context, ViewFactory.createParams(context).apply {
            container = viewBox
            maxLines = 1
            textColor = Theme.colorTextMuted
        })
        this.labelLocationIcon = LinkTextView(context, ViewFactory.createParams(context).apply {
            container = viewBox
            fontFamily = IconFont.IconType.LocationCheck
            textColor = Theme.colorAccentDefault
        })
        this.labelLocationText = LinkTextView(context, ViewFactory.createParams(context).apply {
            container = viewBox
        })
        // Both buttons share type 6 and a margin of StackContainer.PADDING, and they send clicks
        // to this view, where onButtonClick tells them apart by identity.
        this.buttonAgendaAdd = CustomButton(context, CustomButton.Parameters().apply {
            container = viewBox
            type = 6
            icon = IconFont.IconType.CalendarPlus
            margin = StackContainer.PADDING
        }).apply { setOnClickListener(this@AgendaItemView) }
        this.buttonAgendaRemove = CustomButton(context, CustomButton.Parameters().apply {
            container = viewBox
            type = 6
            icon = IconFont.IconType.CalendarMinusFull
            margin = StackContainer.PADDING
        }).apply { setOnClickListener(this@AgendaItemView) }
    }

    override fun onLoaded() {
        val containerSession = container as? ContainerSession
        // A non-session container, or a null header or footer, gives a null result, which is not
        // true, so that button stays gone.
        buttonAgendaAdd.visibility = if (containerSession?.header?.dispatch(null, true) == true) View.VISIBLE else View.GONE
        buttonAgendaRemove.visibility = if (containerSession?.footer?.dispatch(null, true) == true) View.VISIBLE else View.GONE
    }

    override fun onContainerChanged(container: Container?) {
        val containerSession = this.container as? ContainerSession ?: return
        // right is the rightmost x that text may reach. With a width of 400, PADDING 16 and a
        // 40-wide add button, right is 384, addLeft is 344 and the button is offset by 16 + 344.
        // right then becomes the smaller left margin of the two buttons.
        var right = viewBox.bounds.width - StackContainer.PADDING
        if (containerSession.isLive) {
            val addBounds = buttonAgendaAdd.bounds
            val addLeft = right - buttonAgendaAdd.frame.width
            buttonAgendaAdd.frame = addBounds.offset(buttonAgendaAdd.parameters.margin + addLeft, 0)
            val removeBounds = buttonAgendaRemove.bounds
            val removeLeft = right - buttonAgendaRemove.frame.width
            buttonAgendaRemove.frame = removeBounds.offset(buttonAgendaRemove.parameters.margin + removeLeft, 0)
            right = minOf(buttonAgendaAdd.frame.leftMargin, buttonAgendaRemove.frame.leftMargin)
        }
        // The label is hidden first so a null time range leaves it gone, and the title then starts
        // at top 0.
        labelStarts.visibility = View.GONE
        val formatted = SessionFormatter.formatTimeRange(containerSession)
        var top = if (formatted != null) {
            fitLabelText(labelStarts, formatted, right - StackContainer.PADDING)
            val bounds = labelStarts.bounds
            labelStarts.frame = bounds.offset(StackContainer.PADDING, 0)
            labelStarts.visibility = View.VISIBLE
            // The next row starts one paddingLarge below the bottom of the time label.
            labelStarts.frame.topMargin + labelStarts.frame.height + Theme.paddingLarge
        } else 0
        // Each label is fitted to the width between PADDING and right, then placed at x = PADDING
        // and the current top.
        fitLabelText(labelTitle, containerSession.title, right - StackContainer.PADDING)
        labelTitle.frame = labelTitle.bounds.offset(StackContainer.PADDING, top)
        top = labelTitle.frame.topMargin + labelTitle.frame.height
        // Once the text has moved below both agenda buttons it may use the full width again
        if (containerSession.isLive && (
                top >= buttonAgendaAdd.frame.topMargin + buttonAgendaAdd.frame.height &&
                top >= buttonAgendaRemove.frame.topMargin + buttonAgendaRemove.frame.height)) {
            right = viewBox.bounds.width - StackContainer.PADDING
        }
        val userTexts = mutableListOf<CharSequence>()
        for (speaker in containerSession.speakers as ArrayList<ContainerSpeaker>) {
            // Each speaker is loaded before its name is formatted.
            speaker.enqueueCommand?.dispatch(null, false)
            val text = UserFields.NameFormatter.format(speaker)
            // Speakers whose name formats to null are left out, so they add no stray separator to
            // the joined list.
            if (text != null) userTexts.add(text)
        }
        labelSpeakers.visibility = if (userTexts.isEmpty()) View.GONE else View.VISIBLE
        if (labelSpeakers.visibility == View.VISIBLE) {
            // Speakers sit half a paddingLarge below the title, while the location row uses a full
            // paddingLarge.
            top += Theme.paddingLarge / 2
            val speakersText = TextUtils.join(", ", userTexts)
            fitLabelText(labelSpeakers, speakersText, right - StackContainer.PADDING)
            labelSpeakers.frame = labelSpeakers.bounds.offset(StackContainer.PADDING, top)
            top = labelSpeakers.frame.topMargin + labelSpeakers.frame.height
        }
        // The check runs again after the speaker row, because that row may be what first carries
        // top below both buttons. Only after that does the location row get the full width.
        if (containerSession.isLive && (
                top >= buttonAgendaAdd.frame.topMargin + buttonAgendaAdd.frame.height &&
                top >= buttonAgendaRemove.frame.topMargin + buttonAgendaRemove.frame.height)) {
            right = viewBox.bounds.width - StackContainer.PADDING
        }
        // Both location views share one visibility, so the icon never shows without text.
        val locationText = StringUtils.nullIfEmpty(containerSession.getAttribute("Location"))
        val hasLocation = !locationText.isNullOrEmpty()
        labelLocationIcon.visibility = if (hasLocation) View.VISIBLE else View.GONE
        labelLocationText.visibility = labelLocationIcon.visibility
        if (labelLocationIcon.visibility == View.VISIBLE) {
            top += Theme.paddingLarge
            // The icon is placed at x = PADDING first, so its right edge fixes where the text
            // starts and how wide it may be: right minus the icon's right edge minus paddingLarge.
            labelLocationIcon.frame = labelLocationIcon.bounds.offset(StackContainer.PADDING, 0)
            val locText = containerSession.getAttribute("Location")
            val iconFrame = labelLocationIcon.frame
            fitLabelText(labelLocationText, locText, right - (iconFrame.leftMargin + iconFrame.width) - Theme.paddingLarge)
            val textBounds = labelLocationText.bounds
            val iconFrameAfterFit = labelLocationIcon.frame
            labelLocationText.frame = textBounds.offset(iconFrameAfterFit.leftMargin + iconFrameAfterFit.width + Theme.paddingLarge, 0)
            // The row is as tall as its taller view, and both views are centred on top + rowHeight
            // / 2. With an icon 24 high and text 40 high, centerY is top + 20, the icon's top
            // becomes top + 8 and the text's top stays at top.
            val rowHeight = maxOf(labelLocationIcon.frame.height, labelLocationText.frame.height)
            val iconCenterX = FrameParams.centerOf(labelLocationIcon)!!.x
            val centerY = rowHeight / 2 + top
            val centeredIconFrame = FrameParams.getFrame(labelLocationIcon)
            // Recomputing leftMargin from the centre keeps each view's horizontal position, so
            // only its vertical position changes.
            centeredIconFrame.leftMargin = iconCenterX - centeredIconFrame.width / 2
            centeredIconFrame.topMargin = centerY - centeredIconFrame.height / 2
            labelLocationIcon.setLayoutParams(centeredIconFrame)
            val textCenterX = FrameParams.centerOf(labelLocationText)!!.x
            val centeredTextFrame = FrameParams.getFrame(labelLocationText)
            centeredTextFrame.leftMargin = textCenterX - centeredTextFrame.width / 2
            centeredTextFrame.topMargin = centerY - centeredTextFrame.height / 2
            labelLocationText.setLayoutParams(centeredTextFrame)
        }
    }

    override fun updateFrameHeight() {
        super.updateFrameHeight()
        // After the base class sets the frame height, each button is moved up by its own margin.
        buttonAgendaAdd.frame = buttonAgendaAdd.frame.offset(0, -buttonAgendaAdd.parameters.margin)
        buttonAgendaRemove.frame = buttonAgendaRemove.frame.offset(0, -buttonAgendaRemove.parameters.margin)
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        // After the command runs with false, onLoaded dispatches with true again, so both buttons
        // take whatever visibility the commands now report.
        if (button === buttonAgendaAdd) {
            (container as? ContainerSession)?.header?.dispatch(null, false)
            onLoaded()
        } else if (button === buttonAgendaRemove) {
            (container as? ContainerSession)?.footer?.dispatch(null, false)
            onLoaded()
        }
    }
}
