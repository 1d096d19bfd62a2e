/*
 * Shows a container's child items as a ListView of cards, with an icon-and-text placeholder when
 * there is nothing to show. load() calls reloadContent(), which takes sections from
 * buildSectionData() or falls back to one unnamed section from getItems(), and drops hidden items.
 * updateEmptyState() then lays out the placeholder and pushes the flattened items into a
 * ListAdapterContainers, which is created only once. A "containers" change on a ContainerList
 * schedules a reload on the main looper, cancelling any reload still pending. On dispose the
 * scroll position is saved, and it is restored after a later fill if the list is long enough.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.view.factory.ContainerViewFactory
import app.view.factory.ItemViewTypes
import app.widget.BaseView
import app.widget.Bounds
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.StackContainer
import app.widget.ViewFactory
import com.alsator.template.valueObjects.ContainerList
import java.beans.PropertyChangeEvent

@SuppressLint("ViewConstructor")
open class ContainerListTemplate(container: Container, frame: FrameParams, context: Context) : TemplateScreen(container, frame, context), AbsListView.RecyclerListener {

    /**
     * _sections and _containers are parallel: _containers[i] holds the visible items of the
     * section titled _sections[i].
     */
    lateinit var _viewTable: ListView
    lateinit var _sections: List<String?>
    lateinit var _containers: List<List<Container>>
    /**
     * Holds the pending delayed reload. It is replaced on every matching property change.
     */
    private var handler: Handler? = null
    private lateinit var _emptyBox: StackContainer
    private lateinit var _emptyLabelIcon: LinkTextView
    private lateinit var _emptyLabelText: LinkTextView

    /**
     * Subclasses override this to supply section titles and per-section item lists. The second
     * list must have at least as many entries as the first, because reloadContent indexes it by
     * the first list's indices. An empty first list selects the getItems() fallback.
     */
    open fun buildSectionData(): Pair<List<String?>, List<List<Container>>> {
        return Pair(emptyList(), emptyList())
    }

    override fun initViews() {
        super.initViews()

        _viewTable = ListView(context).also {
            addView(it)
            it.apply {
                setBackgroundColor(Theme.colorSurface)
                // No dividers, because the gaps between cards come from the margins set in
                // getView.
                dividerHeight = 0
                setRecyclerListener(this@ContainerListTemplate)
            }
        }
        // Empty box
        _emptyBox = StackContainer(this@ContainerListTemplate)
        // Empty label icon
        _emptyLabelIcon = LinkTextView(context, ViewFactory.createParams(context).also {
            it.container = _emptyBox
            it.fontFamily = IconFont.IconType.Image
            it.textSize = Theme.spToPx(context, 100f)
            it.gravity = Gravity.CENTER
        })
        // Empty label text
        _emptyLabelText = LinkTextView(context, ViewFactory.createParams(context).also {
            it.container = _emptyBox
            it.gravity = Gravity.CENTER
        })
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        super.onViewEvent(event)

        // The list is resized to the scroll bounds on every view event.
        _viewTable.setFrame(computeScrollBounds())
    }

    /**
     * The ListView scrolls by itself, so the template's own scrolling stays off.
     */
    final override fun isScrollEnabled(): Boolean {
        return false
    }

    override fun onDisposeEvent() {
        super.onDisposeEvent()
        // A reload still pending is dropped; the next load reloads anyway.
        handler?.removeCallbacksAndMessages(null)

        // This must run before the adapter is cleared. With no children left, saveScrollPosition
        // returns without saving.
        saveScrollPosition()

        // Clearing the adapter makes updateEmptyState build a fresh one on the next reload.
        _viewTable.adapter = null
    }

    open fun getItems(): List<Container> {
        // Any container that is not a ContainerList yields no items.
        return (container as? ContainerList)?.entries ?: emptyList()
    }

    open fun reloadContent() {
        _sections = emptyList()
        _containers = emptyList()

        val content = buildSectionData()
        if (content.first.isNotEmpty()) {
            _sections = content.first

            // For example, two titles and three lists use only the first two lists, each without
            // its hidden items.
            _containers = _sections.indices
                    .map { index -> content.second[index] }
                    .map { list -> list.filterNot { it.hidden } }
                    .map { list -> list.toList() }
        } else {
            // A single null section, so _containers always holds at least one list here.
            _sections = listOf(null)
            _containers = listOf(getItems().filterNot { it.hidden })
        }

        updateEmptyState()
    }

    fun updateEmptyState() {
        // Empty
        val listContainer = container as? ContainerList
        // True when every section has no visible items.
        val isEmpty = _containers.all { list ->
            list.isEmpty()
        }
        if (listContainer != null && isEmpty) {
            // Icon
            listContainer.loadState.let { type ->
                if (type != IconFont.IconType.Unknown) {
                    _emptyLabelIcon.let {
                        it.setText(IconFont.getGlyph(type))
                        val boxWidth = _emptyBox.bounds.width - StackContainer.PADDING * 2
                        // A very tall frame lets only the box width constrain the measured text.
                        it.setFrame(FrameParams(0, 0, boxWidth, 99999))
                        it.fitWidthToText()
                        // The icon becomes a square whose side is its larger dimension plus
                        // Theme.spacing * 8. For example, 100x120 with spacing 4 gives 152x152,
                        // and radius 76 makes it a circle.
                        val labelSize = Math.max(_emptyLabelIcon.frame.width, _emptyLabelIcon.frame.height) + Theme.spacing * 8
                        _emptyLabelIcon.setFrame(FrameParams(0, 0, labelSize, labelSize))
                        _emptyLabelIcon.applyBackground(color = Theme.colorBackground, radius = _emptyLabelIcon.frame.width / 2)
                        // Center horizontally in the box
                        val centerX = _emptyBox.bounds.center.x
                        // Half the icon height makes the top margin 0, so the icon sits at the top
                        // of the box.
                        val centerY = _emptyLabelIcon.frame.height / 2
                        val params = FrameParams.getFrame(_emptyLabelIcon)
                        params.leftMargin = centerX - params.width / 2
                        params.topMargin = centerY - params.height / 2
                        _emptyLabelIcon.layoutParams = params
                        it.visibility = View.VISIBLE
                    }
                } else {
                    _emptyLabelIcon.visibility = View.GONE
                }
            }
            // Text
            listContainer.emptyText?.let { title ->
                _emptyLabelText.let {
                    it.text = title
                    val boxWidth = _emptyBox.bounds.width - StackContainer.PADDING * 2
                    it.setFrame(FrameParams(0, 0, boxWidth, 99999))
                    it.fitWidthToText()
                    val centerX = _emptyBox.bounds.center.x
                    // Below the icon when it is shown
                    val centerY = if (_emptyLabelIcon.visibility != View.VISIBLE) {
                        0
                    } else {
                        val iconFrame = _emptyLabelIcon.frame
                        // Icon bottom plus spacing * 5 plus half the text height, so the text's
                        // top edge sits spacing * 5 below the icon.
                        iconFrame.topMargin + iconFrame.height + Theme.spacing * 5 + _emptyLabelText.frame.height / 2
                    }
                    val params = FrameParams.getFrame(it)
                    params.leftMargin = centerX - params.width / 2
                    params.topMargin = centerY - params.height / 2
                    it.layoutParams = params
                    it.visibility = View.VISIBLE
                }
            } ?: run {
                _emptyLabelText.visibility = View.GONE
            }
            // Box
            _emptyBox.visibility = View.VISIBLE
            _emptyBox.layoutChildren(Theme.spacing * 2, Theme.spacing * 4)
        } else {
            _emptyBox.visibility = View.GONE
        }

        fun getListItems(): List<Container> {
            return _containers.flatten()
        }

        // The click listener dispatches the list container's own command if it has one, otherwise
        // its dispatchCommand, with the tapped item.
        if (_viewTable.adapter == null) {
            _viewTable.adapter = ListAdapterContainers(context, object : ContainerClickListener {
                override fun onContainerClick(container: Container?) {
                    hideKeyboard()

                    // A list with a command of its own (the slider) takes the tap;
                    // any other list opens the item.
                    this@ContainerListTemplate.container.let { it.command ?: it.dispatchCommand }?.dispatch(container, false)
                }
            })
        }
        val listItems = getListItems()
        (_viewTable.adapter as ListAdapterContainers).let { adapter ->
            adapter.items.let { list ->
                list.clear()
                // Sections are flattened here. In the adapter, section grouping comes only from
                // each item's section field.
                list.addAll(listItems)
            }
            adapter.notifyDataSetChanged()
        }

        // A position of 0 means there is nothing to restore. A saved position of 12 is restored
        // only if there are at least 13 items.
        if (savedPosition > 0) {
            if (listItems.size > savedPosition) {
                _viewTable.setSelectionFromTop(savedPosition, savedOffset)
            }
        }
    }

    private var savedPosition: Int = 0
    private var savedOffset: Int = 0

    fun saveScrollPosition() {
        if (_viewTable.childCount == 0) {
            return
        }

        val childView = _viewTable.getChildAt(0)
        savedPosition = _viewTable.firstVisiblePosition
        // The offset is the first visible row's top relative to the padding, so it is negative
        // when that row is partly scrolled off.
        savedOffset = if (childView != null) childView.top - _viewTable.paddingTop else 0
    }

    interface ContainerClickListener {
        fun onContainerClick(container: Container?)
    }

    /**
     * getCount and getView read only items, not the list given to ArrayAdapter, so callers fill
     * items and then call notifyDataSetChanged.
     */
    class ListAdapterContainers(context: Context, private val listener: ContainerClickListener?) : ArrayAdapter<Container?>(context, -1, ArrayList<Container?>()), View.OnClickListener {
        val items = ArrayList<Container>()

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // The view type is the factory type's ordinal, so recycled views match the item kind.
            // getViewTypeCount must cover every ordinal.
            return ContainerViewFactory.getContainerType(items[position]).ordinal
        }

        override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
            val container = items[position]
            // A recycled view is cast to BaseCardView and reused for an item of the same view
            // type.
            val view = recycledView?.let { recycledView as BaseCardView }
                ?: ContainerViewFactory.createView(context, container)

            // Click event
            if (recycledView == null) {
                // Only new views get the listener. Recycled views keep it, and onClick reads
                // whatever container the view currently holds.
                view.setOnClickListener(this@ListAdapterContainers)
            }

            // Variables
            val margin = Bounds(0, if (position > 0) Theme.spacing else 0, 0, 0)
            val padding = Bounds(Theme.spacing, Theme.cardPaddingTop, Theme.spacing, Theme.cardPaddingBottom)
            var isFirst = true
            var isLast = true

            // List level
            if (container.section != null && items.size > 1) {
                // Top
                if ((if (position > 0) items[position - 1] else null)?.section == container.section) {
                    margin.top = 0
                    isFirst = false
                }
                // Bottom
                if ((if (position < items.size - 1) items[position + 1] else null)?.section == container.section) {
                    isLast = false
                }
            }

            // Apply properties
            view.frame = FrameParams(0, 0, parent.width, 0)
            view.margin = margin
            view.padding = padding
            view.first = isFirst
            view.last = isLast

            // Assigned last, after the frame, margin, padding and first/last flags.
            view.container = container

            return view
        }

        override fun getViewTypeCount(): Int {
            return ItemViewTypes.values().size
        }

        override fun onClick(view: View) {
            listener?.onContainerClick((view as BaseCardView).container)
        }
    }

    /**
     * Clears the scrapped view's container so it no longer references a list item.
     */
    final override fun onMovedToScrapHeap(view: View?) {
        (view as? BaseCardView)?.container = null
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        // Reacts only to a "containers" change raised by this template's own ContainerList,
        // compared by identity.
        if (event != null && event.source === container && container is ContainerList && event.propertyName == "containers") {
            handler?.removeCallbacksAndMessages(null)
            handler = Handler(Looper.getMainLooper()).also {
                // The 10 ms delay merges a burst of changes into one reload.
                it.postDelayed({ reloadContent() }, 10)
            }
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)

        // Both lists are emptied here. load() refills them through reloadContent.
        _sections = emptyList()
        _containers = emptyList()
    }

    override fun load() {
        super.load()

        // Runs after the base load so the container's current entries are used.
        reloadContent()
    }
}
