package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import app.collections.StringUtils
import app.model.Container
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.ViewFactory
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("ViewConstructor")
class SessionDaysView(container: Container, frame: FrameParams, context: Context) :
    ContainerListTemplate(container, frame, context)
{
    /**
     * Set only by setData through an unchecked cast, so passing any other data type throws
     * ClassCastException there; load reads it and needs setData to have run first.
     */
    lateinit var sessions: ContainerSessions

    lateinit var scrollDays: HorizontalScrollView
    lateinit var scrollDaysContent: BaseView
    /**
     * In insertion order, which is ascending calendar date, each day button maps to the sessions
     * of every date folded into it; exactly one key is selected after a non-empty load.
     */
    lateinit var scrollDaysButtons: LinkedHashMap<CustomButton, MutableList<Container>>

    /**
     * Label text of the last selected button. It outlives load, so a reload re-selects the button
     * whose text still matches.
     */
    var selectedLabel: String? = null

    override fun initViews()
    {
        super.initViews()

        scrollDays = HorizontalScrollView(context)
        addView(scrollDays)

        scrollDaysContent = BaseView(context, null, 6)
        scrollDays.addView(scrollDaysContent)
    }

    override fun computeScrollBounds(): FrameParams
    {
        val result = super.computeScrollBounds()

        // When the strip is GONE (no dated sessions), the list keeps the bounds from super
        // unchanged.
        if (scrollDays.visibility == View.VISIBLE)
        {
            val stripFrame = BaseView.getViewFrame(scrollDays)

            // Moves the list top to just below the day strip plus two large paddings, shrinking
            // the height by the same amount so the bottom stays put. With strip top 10, height 40,
            // paddingLarge 8 and list top 20, offset is 10+40+16-20 = 46.
            val offset = stripFrame.topMargin + stripFrame.height + (Theme.paddingLarge * 2) - result.topMargin

            result.topMargin += offset
            result.height -= offset
        }

        return result
    }

    override fun getLabelText(): String
    {
        return "MEASURE"
    }

    override fun getItems(): List<Container>
    {
        // Returns the selected button's session list, or an empty list when no button is selected.
        // It reads scrollDaysButtons, so it needs setData to have run first.
        scrollDaysButtons.entries.forEach { (button, sessions) ->
            if (button.isSelected) {
                return sessions
            }
        }
        return emptyList()
    }

    override fun onButtonClick(button: View)
    {
        super.onButtonClick(button)

        if (button is CustomButton)
        {
            val daySessions = scrollDaysButtons[button]
            if (daySessions != null)
            {
                // Tapping the already selected day returns before any restyling or reloading.
                if (button.isSelected) return
                // The button's last child is the LinkTextView added in load, so its text is the
                // same string used as the button's text there.
                val linkText = button.getChildAt(button.childCount - 1) as? LinkTextView
                selectedLabel = linkText?.text?.toString()

                // Every day button, including the clicked one, is reset to the -1 background
                // first, so only one accent background remains.
                scrollDaysButtons.keys.forEach { otherButton ->
                    otherButton.isSelected = false
                    BaseView.applyBackground(otherButton, -1, 0, 0, Theme.radiusLarge)
                }

                button.isSelected = true
                BaseView.applyBackground(
                    button,
                    Theme.colorAccentDefault,
                    0,
                    0,
                    Theme.radiusLarge
                )

                // The title shows the first session's start date in the full date style; it
                // becomes null if the group is empty or that session has no start.
                _itemNavigationLabelTitle?.text = daySessions.firstOrNull()?.let {
                    ((it as ContainerSession).startsOn?.date)?.let { date ->
                        DateFormat.getDateInstance(DateFormat.FULL).format(date)
                    }
                }

                reloadContent()
            }
        }
    }

    override fun setData(data: Any?)
    {
        super.setData(data)

        sessions = data as ContainerSessions
        // Buttons already made stay in the map, so the next load removes them.
        if (!::scrollDaysButtons.isInitialized) scrollDaysButtons = LinkedHashMap()
    }

    override fun load()
    {
        super.load()

        scrollDaysButtons.entries.forEach { (button) ->
            button.removeSelf()
        }
        scrollDaysButtons.clear()
        _itemNavigationLabelTitle?.text = null

        if (sessions.entries.isNotEmpty())
        {
            // This single formatter is reused with other patterns from the dates loop on, so all
            // grouping by yyyyMMdd must finish before that loop starts.
            val format = SimpleDateFormat("yyyyMMdd", Locale.US)
            // Entries that are not ContainerSession, or have no start, are dropped and get no
            // button.
            val datedSessions = sessions.entries.mapNotNull { it as? ContainerSession }.filter { it.startsOn != null }
            val sessionsByDate = LinkedHashMap<Date, MutableList<ContainerSession>>()

            datedSessions.forEach { session ->
                val start = session.startsOn!!.date
                // Drop the time of day so sessions are grouped by calendar day
                val date = format.parse(format.format(start)) ?: start
                sessionsByDate.getOrPut(date) { mutableListOf() }.add(session)
            }

            // Sorting the day keys makes buttons run left to right from the earliest date.
            val dates = sessionsByDate.keys.sorted()
            var positionX = 0
            var lastButton: CustomButton? = null
            var selectedButton: CustomButton? = null

            dates.forEach { date ->
                format.applyPattern("EEE")
                // In Locale.US a Monday gives "Mon", cut to "Mo"; with day 5 the text becomes
                // "Mo\n5".
                val day = format.format(date).subSequence(0, 2).toString()
                format.applyPattern("d")
                val dayOfMonth = format.format(date)
                val labels = arrayOf(day, dayOfMonth)

                var builder: StringBuilder? = null

                // Blank parts are skipped; if both are blank the text stays null.
                labels.forEach { label ->
                    if (!StringUtils.nullIfBlank(label).isNullOrEmpty())
                    {
                        if (builder == null)
                        {
                            builder = StringBuilder()
                        }
                        builder?.also {
                            if (it.isNotEmpty()) it.append("\n")
                            it.append(label)
                        }
                    }
                }
                val text = builder?.toString()

                // A new button is made only when the text differs from the previous button's
                // title; otherwise this date's sessions are added to the previous button.
                if (lastButton == null || lastButton?.title != text)
                {
                    val button = createButton(CustomButton.Parameters().apply {
                        container = scrollDaysContent
                        setType(1)
                    })
                    lastButton = button

                    val linkTextParameters = ViewFactory.createLinkParams(context).apply {
                        this.container = button
                        this.layout = FrameParams(0, 0, 99999, 99999)
                        this.typeface = Theme.ThemeHelper.getBoldTypeface()
                        this.textSize = Theme.ThemeHelper.getTextSize(5)
                        this.gravity = Gravity.CENTER
                        this.text = text
                    }
                    val linkTextView = LinkTextView(context, linkTextParameters)

                    // The button frame comes from the text view's frame, inset by negative
                    // multiples of paddingLarge, then moved to positionX.
                    button.frame = BaseView.getViewFrame(linkTextView).inset((Theme.paddingLarge * -1.5).toInt(), -Theme.paddingLarge)
                    button.frame = button.bounds.offset(positionX, 0)
                    BaseView.setViewFrame(linkTextView, button.bounds)

                    // The next button starts one paddingLarge after this one's right edge, e.g.
                    // left 0, width 50, padding 8 gives 58.
                    positionX = button.frame.leftMargin + button.frame.width + (Theme.paddingLarge)

                    // The first button is the default; a later button whose text equals
                    // selectedLabel replaces it, and the last match wins.
                    if (selectedButton == null || (text == selectedLabel))
                    {
                        selectedButton = button
                    }
                }

                // Safe because date comes from sessionsByDate's own keys.
                val dateSessions = sessionsByDate[date]!!
                scrollDaysButtons.getOrPut(lastButton!!) { mutableListOf() }.addAll(dateSessions)
            }

            if (lastButton != null)
            {
                BaseView.setViewFrame(
                    scrollDays,
                    FrameParams(
                        Theme.paddingSmall,
                        Theme.paddingLarge,
                        bounds.width - Theme.paddingSmall - Theme.paddingMedium,
                        lastButton!!.frame.height
                    )
                )
                // Content width ends at the last button's right edge, so scrolling reaches every
                // button.
                scrollDaysContent.frame = FrameParams(
                    0,
                    0,
                    lastButton!!.frame.leftMargin + lastButton!!.frame.width,
                    BaseView.getViewFrame(scrollDays).height
                )
            }

            if (selectedButton != null)
            {
                // All buttons are new and unselected at this point, so the early return in
                // onButtonClick is skipped and the selection, styling and title are applied.
                onButtonClick(selectedButton!!)
            }
        }

        // Hiding the strip when there are no buttons makes computeScrollBounds leave the list
        // bounds unchanged.
        scrollDays.visibility = if (scrollDaysButtons.isEmpty()) View.GONE else View.VISIBLE
        onViewEvent(BaseView.ViewEvent.BoundsChanged)
        // This runs even when the simulated click already reloaded; with no buttons, getItems
        // returns an empty list.
        reloadContent()
    }
}
