/*
 * Builds a scrolling profile page for one user container: a user card, up to two action buttons,
 * an info box of contact fields, a profile box of answered questions, and card lists for child
 * containers and, for speakers, sessions. setData must run first, because it assigns the lateinit
 * user and the card collections that initViews reads. initViews creates every view and fills both
 * boxes. onViewEvent then stacks the visible pieces top to bottom and sizes the scroll content to
 * the total height. onDisposeEvent detaches each card's container and load reattaches it from
 * _cells, then lays the page out again.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import app.collections.StringUtils
import app.inbox.text.UserFields
import app.model.Container
import app.ui.theme.Theme
import app.view.factory.ContainerViewFactory
import app.widget.BaseView
import app.widget.Bounds
import app.widget.CaptionView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer
import app.widget.UserCard
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.math.max

@SuppressLint("ViewConstructor")
class UserNavigationPage(container: Container, frame: FrameParams, context: Context) :
    TemplateScreen(container, frame, context) {

    /**
     * Creates all views once from _userContainer. Vertical positions are only final inside the two
     * boxes; the page-level stacking of card, buttons, boxes and cards happens later in
     * onViewEvent.
     */
    override fun initViews() {
        super.initViews()
        val contactParams = CustomButton.Parameters()
        contactParams.container = _viewScrollContent
        contactParams.type = 3
        contactParams.text = context.resources.getString(R.string.user_button_contact)
        _buttonContact = createButton(contactParams)
        val chatParams = CustomButton.Parameters()
        chatParams.container = _viewScrollContent
        chatParams.type = 3
        chatParams.text = context.resources.getString(R.string.user_button_chat)
        _buttonChat = createButton(chatParams)
        _viewUser = UserCard(context, _userContainer)
        _viewScrollContent!!.addView(_viewUser)
        // The card takes the scroll content bounds, inset horizontally by the larger of the small
        // and medium paddings and vertically by twice the large padding.
        _viewUser.setFrame(
            _viewScrollContent!!.bounds.inset(
                max(
                    Theme.paddingSmall,
                    Theme.paddingMedium
                ),
                Theme.paddingLarge * 2
            )
        )
        // The info box starts with its title row. Fields are then placed below it by hand, using a
        // running offset taken from each created view's frame.
        _viewBoxInfo = StackContainer(_viewScrollContent!!)
        var paramsText = LinkTextView.Parameters()
        paramsText.container = _viewBoxInfo
        paramsText.fontStyle = 7
        paramsText.horizontalMargin = StackContainer.PADDING
        paramsText.text = context.resources.getString(R.string.user_info_title)
        var textView: LinkTextView = LinkTextView(this.context, paramsText)
        // Rows are added only for a confirmed user. Otherwise the box keeps just its title and is
        // hidden below.
        if (_userContainer.confirmed) {
            val captionFrame: FrameLayout.LayoutParams = BaseView.getViewFrame(textView)
            var offset: Int = captionFrame.topMargin + captionFrame.height
            for (metadata in _userContainer.options) {
                // Fields with no stored value are skipped, so a field gets a label row and value
                // row only when a value exists.
                val value: String? = _userContainer.getMetadataValue(metadata.code)
                if (value == null) {
                    continue
                }
                // The value is HTML-escaped before any markup is wrapped around it, so its text
                // cannot add tags to the link or bold markup built below.
                var label = TextUtils.htmlEncode(value)
                var valueLinkify = false
                // Mail gets a mailto: link and Website a plain href, both to the lowercased
                // escaped text; only these set linkify on the value row.
                if (metadata.code == UserFields.UserField.Mail.code) {
                    val lowerCase = label.lowercase()
                    label = "<a href=\"mailto:$lowerCase\">$label</a>"
                    valueLinkify = true
                } else if (metadata.code == UserFields.UserField.Website.code) {
                    val lowerCase = label.lowercase()
                    label = "<a href=\"$lowerCase\">$label</a>"
                    valueLinkify = true
                }
                label = "<b>$label</b>"
                // Each field adds two rows: the label at offset plus twice the large padding, then
                // the value one large padding below the label's bottom. With a title ending at 40,
                // a large padding of 16 and a label 20 high, the label sits at 72 and the value at
                // 108.
                offset += 2 * Theme.paddingLarge
                paramsText = LinkTextView.Parameters()
                paramsText.container = _viewBoxInfo
                paramsText.text = metadata.label
                paramsText.topMargin = offset
                paramsText.horizontalMargin = StackContainer.PADDING
                textView = LinkTextView(this.context, paramsText)
                val frame: FrameLayout.LayoutParams = BaseView.getViewFrame(textView)
                offset = frame.topMargin + frame.height + Theme.paddingLarge
                paramsText = LinkTextView.Parameters()
                paramsText.container = _viewBoxInfo
                paramsText.linkify = valueLinkify
                paramsText.text = label
                paramsText.topMargin = offset
                paramsText.horizontalMargin = StackContainer.PADDING
                textView = LinkTextView(this.context, paramsText)
                val valueFrame: FrameLayout.LayoutParams = BaseView.getViewFrame(textView)
                offset = valueFrame.topMargin + valueFrame.height
            }
        }
        // A single child means only the title was created, so the box is hidden; onViewEvent skips
        // boxes that are not visible, so it takes no space.
        if (_viewBoxInfo.childCount == 1) {
            _viewBoxInfo.visibility = View.GONE
        } else {
            // Lays out a box that has rows; onViewEvent later reads its frame height to place it.
            _viewBoxInfo.layoutAtOrigin()
        }
        // Same layout as the info box, but for questionnaire answers: a question row, then either
        // a bold answer row or a wrapped row of badges.
        _viewBoxProfile = StackContainer(_viewScrollContent!!)
        paramsText = LinkTextView.Parameters()
        paramsText.container = _viewBoxProfile
        paramsText.fontStyle = 7
        paramsText.horizontalMargin = StackContainer.PADDING
        paramsText.text = context.resources.getString(R.string.user_profile_title)
        textView = LinkTextView(this.context, paramsText)
        if (_userContainer.confirmed) {
            val captionFrame: FrameLayout.LayoutParams = BaseView.getViewFrame(textView)
            var offset: Int = captionFrame.topMargin + captionFrame.height
            for (question in _userContainer.questions) {
                // Questions without a stored answer are skipped before any view is made.
                val answer: String = _userContainer.getAnswer(question.identifier!!) ?: continue
                var label: String? = null
                val badges = ArrayList<String>()
                // Choice questions store several choices joined by "###"; each part maps to the
                // first option with an equal value. Parts with no match and options whose names
                // are blank are dropped. An input shows the raw answer; any other type yields
                // nothing and is skipped below.
                when (question.type) {
                    ContainerUser.QuestionType.SelectSingle, ContainerUser.QuestionType.SelectMulti -> {
                        val answerValues: List<String> = answer.split("###")
                        for (answerValueText in answerValues) {
                            for (option in question.options) {
                                if (option.value == answerValueText) {
                                    val optionName = option.name
                                    val optionText = StringUtils.normalize(optionName)
                                    var optionLabel: String? = null
                                    if (!optionText.isNullOrEmpty() && optionName != null) {
                                        optionLabel = optionName.trim()
                                    }
                                    if (optionLabel != null) {
                                        badges.add(optionLabel)
                                    }
                                    break
                                }
                            }
                        }
                    }
                    ContainerUser.QuestionType.Input -> label = answer
                    else -> {}
                }
                val trimmedLabel: String? = label?.trim()
                // Skipped when there is nothing to show, including an input answer that is
                // only whitespace.
                if (trimmedLabel.isNullOrEmpty() && badges.isEmpty()) {
                    continue
                }
                // Each shown question starts twice the large padding below the previous entry's
                // bottom.
                offset += 2 * Theme.paddingLarge
                if (question.identifier != null) {
                    paramsText = LinkTextView.Parameters()
                    paramsText.container = _viewBoxProfile
                    paramsText.text = question.text
                    paramsText.topMargin = offset
                    paramsText.horizontalMargin = StackContainer.PADDING
                    textView = LinkTextView(this.context, paramsText)
                    val frame: FrameLayout.LayoutParams = BaseView.getViewFrame(textView)
                    offset = frame.topMargin + frame.height + Theme.paddingLarge
                }
                // Label and badges never both apply: only an input sets label, and then badges
                // stays empty.
                if (label != null) {
                    paramsText = LinkTextView.Parameters()
                    paramsText.container = _viewBoxProfile
                    paramsText.typeface = Theme.ThemeHelper.getBoldTypeface()
                    paramsText.text = label
                    paramsText.topMargin = offset
                    paramsText.horizontalMargin = StackContainer.PADDING
                    textView = LinkTextView(this.context, paramsText)
                    val valueFrame: FrameLayout.LayoutParams = BaseView.getViewFrame(textView)
                    offset = valueFrame.topMargin + valueFrame.height
                } else if (badges.isNotEmpty()) {
                    // Badges are laid out in rows, wrapping when one would pass the box's right edge
                    var x = StackContainer.PADDING
                    var y = offset
                    // Each badge is first given the box width minus padding so updateSize can
                    // measure it, then moved to the current x and y. With a box 300 wide, padding
                    // 10, a large padding of 16 and badges 120 wide, the first spans 10 to 130 and
                    // the second 146 to 266. The third would end at 402, past 290, so it moves
                    // back to x 10 on a new row.
                    for (badgeText in badges) {
                        val view = CaptionView(context, badgeText)
                        _viewBoxProfile.addView(view)
                        view.setFrame(
                            _viewBoxProfile.bounds.inset(
                                StackContainer.PADDING,
                                0
                            )
                        )
                        view.updateSize()
                        view.setFrame(view.bounds.offset(x, y))
                        if ((view.frame.leftMargin + view.frame.width) >
                            (_viewBoxProfile.bounds.width - StackContainer.PADDING)
                        ) {
                            // The new row starts one large padding below the bottom of the badge
                            // placed just before, since offset always holds the last badge's
                            // bottom.
                            y = offset + Theme.paddingLarge
                            view.setFrame(
                                view.bounds
                                    .offset(StackContainer.PADDING, y)
                            )
                        }
                        // The next badge starts one large padding right of this one, and offset
                        // tracks this badge's bottom for the next row or question.
                        x = view.frame.leftMargin + view.frame.width + Theme.paddingLarge
                        offset = view.frame.topMargin + view.frame.height
                    }
                }
            }
        }
        if (_viewBoxProfile.childCount == 1) {
            _viewBoxProfile.visibility = View.GONE
        } else {
            _viewBoxProfile.layoutAtOrigin()
        }
        // Each child container becomes a card added to the scroll content and recorded both in
        // _cells, for detach and reattach, and in _cellsChildren, for layout order.
        val containersChildren = _userContainer.children
        if (containersChildren != null && containersChildren.isNotEmpty()) {
            var i = 0
            val n = containersChildren.size
            while (i < n) {
                // The cast fails with an exception if a child is not a Container.
                val container = _userContainer.children[i] as Container
                val view: BaseCardView = ContainerViewFactory.createView(context, container)
                _viewScrollContent!!.addView(view)
                _cells[view] = container
                _cellsChildren.add(view)
                view.setPadding(
                    Bounds(
                        Theme.paddingLarge,
                        Theme.paddingSmall,
                        Theme.paddingLarge,
                        Theme.paddingMedium
                    )
                )
                // First and last flags are set by position in the list, so a single child is both
                // first and last.
                view.setFirst(i == 0)
                view.setLast(i == _userContainer.children.size - 1)
                // Cards get the full content width and a zero height here; onViewEvent keeps their
                // left edge and only moves them vertically.
                view.setFrame(
                    FrameParams(0, 0, _viewScrollContent!!.bounds.width, 0)
                )
                view.setContainer(container)
                i++
            }
        }
        // Only speaker containers add session cards. These go in a separate list so they are
        // stacked after all child cards, with their own gap.
        if (_userContainer is ContainerSpeaker) {
            val containersSessions: List<ContainerSession> =
                (_userContainer as ContainerSpeaker).sessions
            if (containersSessions.isNotEmpty()) {
                var i = 0
                val n = containersSessions.size
                while (i < n) {
                    val container = containersSessions[i]
                    val view: BaseCardView = ContainerViewFactory.createView(context, container)
                    _viewScrollContent!!.addView(view)
                    _cells[view] = container
                    _cellsSessions.add(view)
                    view.setPadding(
                        Bounds(
                            Theme.paddingLarge,
                            Theme.paddingSmall,
                            Theme.paddingLarge,
                            Theme.paddingMedium
                        )
                    )
                    view.setFirst(i == 0)
                    view.setLast(i == containersSessions.size - 1)
                    view.setFrame(
                        FrameParams(0, 0, _viewScrollContent!!.bounds.width, 0)
                    )
                    view.setContainer(container)
                    i++
                }
            }
        }
    }

    /**
     * Recomputes the page layout from top to bottom. y holds the bottom of the last placed view,
     * and each visible piece is centered horizontally just below it.
     */
    override fun onViewEvent(eventType: BaseView.ViewEvent) {
        super.onViewEvent(eventType)
        var y = Theme.paddingLarge * 2
        _viewUser.setCenter(
            Point2(
                _viewScrollContent!!.bounds.center.x,
                y + _viewUser.frame.height / 2
            )
        )
        y = _viewUser.frame.topMargin + _viewUser.frame.height + Theme.paddingLarge
        // The contact button is shown only when a banner exists and dispatch(null, true) returns
        // true. A click later calls the same dispatch with false.
        _buttonContact.visibility = if (_userContainer.banner != null
            && _userContainer.banner!!.dispatch(null, true)
        ) View.VISIBLE else View.GONE
        if (_buttonContact.visibility == View.VISIBLE) {
            y += Theme.paddingLarge
            _buttonContact.setCenter(
                Point2(
                    _viewScrollContent!!.bounds.center.x,
                    y + _buttonContact.frame.height / 2
                )
            )
            y = _buttonContact.frame.topMargin + _buttonContact.frame.height
        }
        // The chat button follows the same rule using photo instead of banner.
        _buttonChat.visibility = if (_userContainer.photo != null
            && _userContainer.photo!!.dispatch(null, true)
        ) View.VISIBLE else View.GONE
        if (_buttonChat.visibility == View.VISIBLE) {
            y += Theme.paddingLarge
            _buttonChat.setCenter(
                Point2(
                    _viewScrollContent!!.bounds.center.x,
                    y + _buttonChat.frame.height / 2
                )
            )
            y = _buttonChat.frame.topMargin + _buttonChat.frame.height
        }
        // One extra large gap is added once if either button is visible, so buttons are separated
        // from the boxes by two gaps.
        if (_buttonContact.visibility == View.VISIBLE) {
            y += Theme.paddingLarge
        } else if (_buttonChat.visibility == View.VISIBLE) {
            y += Theme.paddingLarge
        }
        if (_viewBoxInfo.visibility == View.VISIBLE) {
            y += Theme.paddingLarge
            _viewBoxInfo.setCenter(
                Point2(
                    _viewScrollContent!!.bounds.center.x,
                    y + _viewBoxInfo.frame.height / 2
                )
            )
            y = _viewBoxInfo.frame.topMargin + _viewBoxInfo.frame.height
        }
        if (_viewBoxProfile.visibility == View.VISIBLE) {
            y += Theme.paddingLarge
            _viewBoxProfile.setCenter(
                Point2(
                    _viewScrollContent!!.bounds.center.x,
                    y + _viewBoxProfile.frame.height / 2
                )
            )
            y = _viewBoxProfile.frame.topMargin + _viewBoxProfile.frame.height
        }
        // Child cards are stacked edge to edge with no gap between them. Each card's top is the
        // previous card's bottom, read back after placing.
        if (!_cellsChildren.isEmpty()) {
            y += Theme.paddingLarge
            for (view in _cellsChildren) {
                view.setFrame(view.bounds.offset(view.frame.leftMargin, y))
                y = view.frame.topMargin + view.frame.height
            }
        }
        if (!_cellsSessions.isEmpty()) {
            y += Theme.paddingLarge
            for (view in _cellsSessions) {
                view.setFrame(view.bounds.offset(view.frame.leftMargin, y))
                y = view.frame.topMargin + view.frame.height
            }
        }
        // The scroll content height becomes the final y, so it covers everything placed above; its
        // width follows the scroll view's frame.
        _viewScrollContent!!.setFrame(
            FrameParams(0, 0, BaseView.getViewFrame(_viewScroll!!).width, y)
        )
    }

    override fun getLabelText(): String? {
        return context.resources.getString(R.string.user_navigation_title)
    }

    /**
     * Releases the user photo and clears the container from each card that still holds one. The
     * map keeps the container so load can restore it.
     */
    override fun onDisposeEvent() {
        super.onDisposeEvent()
        _viewUser.unloadPhoto()
        for (pair in _cells.entries) {
            if (pair.key.container != null) {
                pair.key.setContainer(null)
            }
        }
    }

    /**
     * Each button triggers dispatch(null, false) on its own source: contact uses banner, chat uses
     * photo. Other buttons are handled only by the superclass.
     */
    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === _buttonContact) {
            if (_userContainer.banner != null) {
                _userContainer.banner!!.dispatch(null, false)
            }
        } else if (button === _buttonChat) {
            if (_userContainer.photo != null) {
                _userContainer.photo!!.dispatch(null, false)
            }
        }
    }

    /**
     * The cast throws if data is not a ContainerUser. Each call replaces the card map and lists
     * with empty ones, so cards recorded earlier are no longer tracked here.
     */
    override fun setData(data: Any?) {
        super.setData(data)
        _userContainer = data as ContainerUser
        _cells = LinkedHashMap()
        _cellsChildren = ArrayList()
        _cellsSessions = ArrayList()
    }

    /**
     * Reloads the user card and gives back each card the container it lost in onDisposeEvent. It
     * then runs the full layout, because restored content can change card heights.
     */
    public override fun load() {
        super.load()
        _viewUser.load()
        for (pair in _cells.entries) {
            if (pair.key.container == null) {
                pair.key.setContainer(pair.value)
            }
        }
        onViewEvent(BaseView.ViewEvent.BoundsChanged)
    }

    /**
     * The user whose fields, answers, children and sessions fill the page; it is assigned only in
     * setData.
     */
    lateinit var _userContainer: ContainerUser
    lateinit var _viewUser: UserCard
    lateinit var _buttonContact: CustomButton
    lateinit var _buttonChat: CustomButton
    lateinit var _viewBoxInfo: StackContainer
    lateinit var _viewBoxProfile: StackContainer
    /**
     * Maps every created card to its container in insertion order. load and onDisposeEvent use it
     * to reattach and detach containers.
     */
    lateinit var _cells: LinkedHashMap<BaseCardView, Container?>
    /**
     * Child cards in the order they are stacked by onViewEvent.
     */
    lateinit var _cellsChildren: ArrayList<BaseCardView>
    /**
     * Session cards, stacked after the child cards; this list stays empty for non-speaker users.
     */
    lateinit var _cellsSessions: ArrayList<BaseCardView>
}
