/*
 * Shows a container's attendees as a scrolling list grouped into sections by the first letter of a
 * name field, with a search field on top and a sort button in the navigation bar. setData stores
 * the ContainerAttendees that buildSectionData, afterTextChanged and load read later, so it must
 * run before them. Typing in the search field writes a trimmed filter into the container and
 * dispatches its enqueue command. The sort button opens a dialog whose picks go to
 * SortDialogListener.
 */
package app.agenda

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.view.View
import app.collections.StringUtils
import app.inbox.text.UserFields
import app.model.Container
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LabeledEditText
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerList
import java.util.Locale

@SuppressLint("ViewConstructor")
class AttendeesListView(container: Container, frame: FrameParams, context: Context) : ContainerListTemplate(container, frame, context) {
    /**
     * Assigned only by setData; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var _attendeesContainer: ContainerAttendees
    private lateinit var _textFieldSearch: LabeledEditText
    private lateinit var _buttonSort: CustomButton

    public override fun hasScrollView() = true

    override fun initViews() {
        super.initViews()
        val context = getContext()
        _textFieldSearch = createEditText(LabeledEditText.EditParameters().apply {
            container = this@AttendeesListView
            hint = context.resources.getString(R.string.attendees_search_placeholder)
        })
        val margin = Theme.paddingSmall
        val horizontalMargins = margin + Theme.paddingMedium
        // The field starts at paddingSmall from the left and leaves paddingMedium on the right;
        // its height stays as created.
        val width = bounds.width - horizontalMargins
        val height = BaseView.getViewFrame(_textFieldSearch).height
        BaseView.setViewFrame(_textFieldSearch, FrameParams(margin, 0, width, height))
        _buttonSort = createNavButton(screen = this, label = context.resources.getString(R.string.attendees_button_sort))
        itemNavigation.shareButton = _buttonSort
        itemNavigation.shareOffset = _buttonSort.parameters.margin
    }

    override fun buildSectionData(): Pair<List<String?>, List<List<Container>>> {
        val list: ContainerList = _attendeesContainer
        val entries: List<Container> = list.entries
        val sectionTitles = mutableListOf<String?>()
        val sections = mutableListOf<MutableList<Container>>()
        for (entry in entries) {
            entry.displayName = ""
            // the section key is taken from the metadata value matching the current sort order
            val text = when (_attendeesContainer.count - 1) {
                // A count of 1 picks the first-name field and 2 the last-name field; any other
                // count throws, and entries that are not ContainerAttendee give null.
                0 -> (entry as? ContainerAttendee)?.getMetadataValue(UserFields.UserField.FirstName.code)
                1 -> (entry as? ContainerAttendee)?.getMetadataValue(UserFields.UserField.LastName.code)
                else -> throw NoWhenBranchMatchedException()
            }
            // The title is the first character lowercased with Locale.ROOT, or null when the value
            // is missing or empty; all such entries share one null section.
            val currentTitle = text?.let {
                val firstChar = if (it.isNotEmpty()) {
                    it[0]
                } else {
                    null
                }
                firstChar?.toString()?.lowercase(Locale.ROOT)
            }
            // Titles and sections are parallel lists kept in first-seen order, so "Anna", "bob",
            // "alex" give titles [a, b] and sections [[Anna, alex], [bob]].
            if (sectionTitles.contains(currentTitle)) {
                sections[sectionTitles.indexOf(currentTitle)].add(entry)
            } else {
                sectionTitles.add(currentTitle)
                sections.add(mutableListOf(entry))
            }
        }
        return Pair(sectionTitles, sections)
    }

    override fun computeScrollBounds(): FrameParams {
        val scrollBounds = super.computeScrollBounds()
        // The check lets this run before initViews assigns the search field; then the base bounds
        // are returned unchanged.
        if (::_textFieldSearch.isInitialized) {
            val searchFrame = BaseView.getViewFrame(_textFieldSearch)
            val searchBottom = searchFrame.topMargin + searchFrame.height
            val newTop = Theme.paddingLarge * 2 + searchBottom
            val topMargin = scrollBounds.topMargin
            // Top moves to newTop and height shrinks by the same offset, so the bottom edge stays
            // put: a field at top 0, height 40, paddingLarge 8 gives newTop 56, turning top 20,
            // height 500 into top 56, height 464.
            val offset = newTop - topMargin
            val topPadding = scrollBounds.topMargin + offset
            scrollBounds.topMargin = topPadding
            scrollBounds.height = scrollBounds.height - offset
        }
        return scrollBounds
    }

    public override fun afterTextChanged(s: Editable) {
        if (_textFieldCurrent === this._textFieldSearch) {
            var title: String? = s.toString()
            // Blank input clears the filter to null rather than storing whitespace.
            title = if (StringUtils.isBlank(title)) null else StringUtils.trim(title)
            _attendeesContainer.filter = title
            _attendeesContainer.enqueueCommand?.dispatch(null, false)
        }
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (button === _buttonSort) {
            val context = getContext()
            val dialog = AlertDialog.Builder(context)
            val options = arrayOf<CharSequence>(
                context.resources.getString(R.string.attendees_sort_name_first),
                context.resources.getString(R.string.attendees_sort_name_last),
                context.resources.getString(R.string.dialog_button_cancel)
            )
            val listener = SortDialogListener(this)
            dialog.setItems(options, listener)
            dialog.setCancelable(true)
            dialog.show()
        }
    }

    public override fun setData(data: Any?) {
        super.setData(data)
        // Throws if data is null or not a ContainerAttendees.
        _attendeesContainer = data as ContainerAttendees
    }

    public override fun load() {
        super.load()
        // Puts the container's stored filter back into the search field after the base load.
        setTextIfChanged(_attendeesContainer.filter, _textFieldSearch)
    }

}
