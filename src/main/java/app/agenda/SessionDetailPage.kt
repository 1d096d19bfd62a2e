/*
 * Builds a session detail screen inside a scroll view by placing every view at absolute frames:
 * the title, rows of icon plus info text, wrapped topic captions, two agenda buttons, and then
 * cells for the session's child containers and speakers stacked below the content stack. A running
 * bottom edge (baseY, later baseH) carries the layout from one section to the next. setData
 * assigns session and cells, which initViews, load and the handlers all read, so it must run
 * first. The cells map ties each cell to its container, so load can reattach containers and
 * onDisposeEvent can detach them. onLoaded sets button visibility from the header and footer
 * dispatch results, and onButtonClick calls it again after each dispatch.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.collections.SessionFormatter
import app.view.factory.ContainerViewFactory
import app.widget.BaseView
import app.widget.Bounds
import app.widget.CaptionView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerSession
import java.text.DateFormat
import kotlin.math.max

@SuppressLint("ViewConstructor")
public class SessionDetailPage(container: Container, frame: FrameParams, context: Context) :
    TemplateScreen(container, frame, context) {

    lateinit var session: ContainerSession
    /**
     * Keys are the cell views made in initViews and values the containers they show. The
     * LinkedHashMap keeps insertion order, so load and onDisposeEvent walk the cells from top to
     * bottom.
     */
    lateinit var cells: LinkedHashMap<BaseCardView, Container>
    /**
     * Both buttons are created at the same Y and are removed from the stack when the session is
     * not live.
     */
    lateinit var buttonAgendaAdd: CustomButton
    lateinit var buttonAgendaRemove: CustomButton

    override fun initViews() {
        super.initViews()

        val contentStack = StackContainer(_viewScrollContent!!)

        // Session Title
        val titleParams = LinkTextView.Parameters()
        titleParams.container = contentStack
        titleParams.fontStyle = 5
        titleParams.typeface = Theme.getBoldTypeface()
        titleParams.horizontalMargin = StackContainer.PADDING
        titleParams.text = session.title
        val titleFrame = BaseView.getViewFrame(LinkTextView(context, titleParams))
        // baseY is the running bottom edge of placed content and starts one large padding below
        // the title.
        var baseY = titleFrame.topMargin + titleFrame.height + Theme.paddingLarge

        // Information
        val infoIcons = mutableListOf<IconFont.IconType>()
        val infoStrings = mutableListOf<String>()

        SessionFormatter.formatTimeRange(session)?.apply {
            infoIcons.add(IconFont.IconType.Clock)
            infoStrings.add(this)
        }
        // The date is formatted in the default locale's full date style, and only when startsOn is
        // set.
        val dateText = if (session.startsOn == null) {
            null
        } else {
            DateFormat.getDateInstance(DateFormat.FULL).format(session.startsOn!!.date)
        }
        dateText?.apply {
            infoIcons.add(IconFont.IconType.CalendarDays)
            infoStrings.add(this)
        }
        session.getAttribute("Location")?.apply {
            infoIcons.add(IconFont.IconType.LocationCheck)
            infoStrings.add(this)
        }

        // Icons and strings are added in pairs, so index i in both lists describes the same row,
        // with at most three rows.
        if (infoIcons.isNotEmpty()) {
            baseY += Theme.paddingLarge

            // Create all icons first so the text column can start after the widest one
            val icons = mutableListOf<LinkTextView>()
            // Every text column starts after the widest icon. With icons 20 and 28 wide, each
            // row's text starts at PADDING + 28 + paddingLarge.
            var iconWidth = 0
            for (type in infoIcons) {
                val iconParams = LinkTextView.Parameters()
                iconParams.container = contentStack
                iconParams.textColor = Theme.accentColor
                iconParams.fontFamily = type
                val iconView = LinkTextView(context, iconParams)
                icons.add(iconView)
                BaseView.setViewFrame(iconView, BaseView.getViewBounds(iconView).offset(StackContainer.PADDING, 0))
                iconWidth = max(iconWidth, BaseView.getViewFrame(iconView).width)
            }

            for (i in 0 until infoIcons.size) {
                if (i > 0) {
                    baseY += Theme.paddingLarge
                }
                val icon: View = icons[i]
                val baseX = BaseView.getViewFrame(icon).leftMargin + iconWidth + Theme.paddingLarge

                val textParams = LinkTextView.Parameters()
                textParams.container = contentStack
                // The text width runs from baseX to the right padding.
                textParams.layout = FrameParams(baseX, 0, contentStack.getBounds().width - baseX - StackContainer.PADDING, 99999)
                textParams.text = infoStrings[i]
                if (infoIcons[i] == IconFont.IconType.Clock) {
                    textParams.typeface = Theme.getBoldTypeface()
                }
                val text: View = LinkTextView(context, textParams)

                // Each row is as tall as its taller view, and both views are centred on its
                // midline. With baseY 100, an icon 24 high and text 40 high give centerY 120, icon
                // top 108 and text top 100.
                val baseH = max(BaseView.getViewFrame(icon).height, BaseView.getViewFrame(text).height)
                val iconCenterX = iconWidth / 2 + BaseView.getViewFrame(icon).leftMargin
                val centerY = baseH / 2 + baseY

                // Center the icon in its column and the text vertically on the row
                val iconLayout = FrameParams.getFrame(icon)
                iconLayout.leftMargin = iconCenterX - iconLayout.width / 2
                iconLayout.topMargin = centerY - iconLayout.height / 2
                icon.layoutParams = iconLayout

                // The text keeps its horizontal centre, so only its vertical position moves.
                val textCenterX = FrameParams.centerOf(text)!!.x
                val textLayout = FrameParams.getFrame(text)
                textLayout.leftMargin = textCenterX - textLayout.width / 2
                textLayout.topMargin = centerY - textLayout.height / 2
                text.layoutParams = textLayout

                baseY += baseH
            }
        }

        if (session.topics.isNotEmpty()) {
            // rowY is the top of the current caption row, and baseY becomes the bottom of the last
            // placed caption.
            var rowY = Theme.paddingLarge * 2 + baseY
            var baseX = StackContainer.PADDING
            baseY = rowY

            // Lay out the captions in rows, wrapping when one does not fit
            for (topic in session.topics) {
                val caption = CaptionView(context, topic)
                contentStack.addView(caption)
                val padding = StackContainer.PADDING
                // The caption is first framed to the inner width so updateSize can measure it, and
                // is then offset to the current row position.
                caption.setFrame(contentStack.getBounds().inset(padding, 0))
                caption.updateSize()
                caption.setFrame(caption.getBounds().offset(baseX, rowY))
                val frame = caption.getFrame()
                // A caption whose right edge passes the right padding wraps to a new row. With
                // width 360 and padding 16, a caption at 250 that is 120 wide ends at 370, which
                // is past 344, so it moves to the left padding one gap below baseY. A caption
                // wider than the row still gets a row of its own.
                if (frame.leftMargin + frame.width > contentStack.getBounds().width - padding) {
                    rowY = baseY + Theme.paddingLarge
                    caption.setFrame(caption.getBounds().offset(padding, rowY))
                }
                val placed = caption.getFrame()
                // The next caption starts one large padding after this caption's right edge.
                baseX = placed.leftMargin + placed.width + Theme.paddingLarge
                baseY = caption.getFrame().topMargin + caption.getFrame().height
            }
        }

        // Both buttons share this Y, two large paddings below the last section.
        val buttonY = Theme.paddingLarge * 2 + baseY

        CustomButton.Parameters().apply {
            container = contentStack
            type = 3
            marginY = buttonY
            text = context.resources.getString(R.string.session_button_agenda_add)

            buttonAgendaAdd = createButton(this)
        }

        CustomButton.Parameters().apply {
            container = contentStack
            type = 3
            marginY = buttonY
            text = context.resources.getString(R.string.session_button_agenda_remove)

            buttonAgendaRemove = createButton(this)
        }

        // Non-live sessions lose both buttons before the stack is measured, so the buttons add no
        // height.
        if (!session.isLive) {
            buttonAgendaAdd.removeSelf()
            buttonAgendaRemove.removeSelf()
        }

        // Cells go under the measured stack's bottom edge.
        contentStack.updateSize()
        var baseH = contentStack.getFrame().topMargin + contentStack.getFrame().height

        // Cells
        if (!session.children.isNullOrEmpty()) {
            baseH += Theme.paddingLarge

            val count = session.children.size
            for (i in 0 until count) {
                // Each child is cast to Container, and a child of any other type throws
                // ClassCastException.
                val component = session.children[i] as Container
                val cell = ContainerViewFactory.createView(context, component)
                _viewScrollContent!!.addView(cell)
                cells[cell] = component
                cell.setPadding(Bounds(Theme.paddingLarge, Theme.paddingSmall, Theme.paddingLarge, Theme.paddingMedium))
                // Children and speakers each form their own group with first and last flags.
                cell.setFirst( i == 0 )
                cell.setLast( i == session.children.size - 1)
                // The cell starts with zero height. Its frame is read after setContainer, so the
                // next cell starts at this cell's bottom.
                cell.setFrame(FrameParams( 0, baseH, _viewScrollContent!!.getBounds().width, 0))
                cell.setContainer(component)

                baseH = cell.getFrame().topMargin + cell.getFrame().height
            }
        }

        if (session.speakers.isNotEmpty()) {
            baseH += Theme.paddingLarge

            val count = session.speakers.size
            for (i in 0 until count) {
                val component = session.speakers[i]
                val cell = ContainerViewFactory.createView(context, component)
                _viewScrollContent!!.addView(cell)
                cells[cell] = component
                cell.setPadding(Bounds(Theme.paddingLarge, Theme.paddingSmall, Theme.paddingLarge, Theme.paddingMedium))
                cell.setFirst( i == 0 )
                cell.setLast( i == session.speakers.size - 1)
                cell.setFrame(FrameParams( 0, baseH, _viewScrollContent!!.getBounds().width, 0))
                cell.setContainer(component)

                baseH = cell.getFrame().topMargin + cell.getFrame().height
            }
        }

        val content = _viewScrollContent!!
        // The content spans the scroll view's width and the total height baseH, so every section
        // can be scrolled to.
        val width = BaseView.getViewFrame(_viewScroll!!).width
        content.setFrame(FrameParams(0, 0, width, baseH))
    }

    override fun onLoaded() {
        // Agenda Items
        buttonAgendaAdd.visibility = if (session.header?.dispatch(null, true) == true) View.VISIBLE else View.GONE
        buttonAgendaRemove.visibility = if (session.footer?.dispatch(null, true) == true) View.VISIBLE else View.GONE
    }

    /**
     * Detaches the container from every cell that still holds one. load can put them back from the
     * map.
     */
    override fun onDisposeEvent() {
        super.onDisposeEvent()

        cells.forEach {
            if (it.key.getContainer() != null) {
                it.key.setContainer(null)
            }
        }
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        // After dispatching with false, onLoaded re-evaluates both buttons' visibility.
        if (button == buttonAgendaAdd) {
            session.header?.dispatch(null, false)
            onLoaded()
        }
        else if (button == buttonAgendaRemove) {
            session.footer?.dispatch(null, false)
            onLoaded()
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)

        session = data as ContainerSession
        // A fresh map for each new session, which initViews fills.
        cells = LinkedHashMap()
    }

    /**
     * Reattaches each cell's stored container, but only to cells whose container was cleared, for
     * example by onDisposeEvent.
     */
    override fun load() {
        super.load()

        cells.forEach {
            if (it.key.getContainer() == null) {
                it.key.setContainer(it.value)
            }
        }
    }
}
