/*
 * Binds a Container model to a card-shaped view and sizes the card from its children. Assigning
 * `container` tears down the previous model by dispatching its disappear, hide and dispose
 * commands and dropping this view as its listener. It then dispatches load, show and appear on the
 * new model, frames and rounds `_viewBox`, calls `onContainerChanged`, starts listening and
 * recomputes the height. Detaching from the window sets `container` to null, which runs the same
 * teardown. `initViews` must create `_viewBox` before any container is assigned.
 */
package app.agenda

import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.Bounds
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.StackContainer
import app.widget.ViewFactory
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

open class BaseCardView(context: Context) : BaseView(context), PropertyChangeListener {
    var container: Container? = null
        set(container) {
            // Keep the old model so it can still be torn down after the field already holds the
            // new one.
            val currentContainer = field
            field = container

            // Notify the previous container that it is leaving this view, and stop listening to it
            currentContainer?.disappearCommand?.dispatch(true, false)
            currentContainer?.hideCommand?.dispatch(true, false)
            currentContainer?.disposeCommand?.dispatch(true, false)
            currentContainer?.removeChangeListener(this)

            // Notify the new container that it is being shown
            field?.loadCommand?.dispatch(true, false)
            field?.showCommand?.dispatch(true, false)
            field?.appearCommand?.dispatch(true, false)

            val inListView = layoutParams is AbsListView.LayoutParams
            // Inside a list the box width comes from the list layout params; otherwise it is the
            // own width less horizontal padding. For example, bounds width 360 with 16 padding on
            // each side gives x 16 and width 328.
            _viewBox.setFrame(FrameParams(padding.left, 0, if (inListView) {
                layoutParams.width
            } else {
                bounds.width - padding.left - padding.right
            }, 0))

            run {
                // The first two radii are rounded only for the first card and the last two only
                // for the last card, so a single card that is both gets four rounded corners.
                // `first` and `last` are read only here, so they must be set before `container`.
                val radii = arrayListOf(0f, 0f, 0f, 0f)
                if (first) {
                    radii[0] = Theme.radiusLarge.toFloat()
                    radii[1] = Theme.radiusLarge.toFloat()
                }
                if (last) {
                    radii[2] = Theme.radiusLarge.toFloat()
                    radii[3] = Theme.radiusLarge.toFloat()
                }
                applyBackground(_viewBox,
                    -1,
                    cornerRadii = radii)
            }

            // Subclasses get the previous model, which is null on the first assignment, after the
            // background is set but before listening starts and the height is computed.
            onContainerChanged(currentContainer)

            field?.let { container ->
                container.addChangeListener(this)

                updateFrameHeight()

                // Set layout params for view inside Adapter View
                if (inListView) {
                    // A child of an adapter view needs AbsListView params, so they are rebuilt
                    // from the height that was just computed.
                    layoutParams = AbsListView.LayoutParams(frame.width, frame.height)
                }

                onLoaded()
            }
        }

    var first = false
    var last = false

    var padding: Bounds = Bounds()
    var margin: Bounds = Bounds()

    // The setters and getter of the fields above under their Java names.
    @JvmName("setPaddingBounds") fun setPadding(value: Bounds) { padding = value }
    @JvmName("setFirstValue") fun setFirst(value: Boolean) { first = value }
    @JvmName("setLastValue") fun setLast(value: Boolean) { last = value }
    @JvmName("setContainerValue") fun setContainer(value: Container?) { container = value }
    @JvmName("containerValue") fun getContainer() = container

    /**
     * Assigned in initViews, so reading it any earlier throws.
     */
    lateinit var _viewBox: StackContainer
    val viewBox: StackContainer
        get() = _viewBox

    override fun initViews() {
        super.initViews()

        setBackgroundColor(Theme.colorSurface)

        _viewBox = StackContainer(this)
    }

    open fun onContainerChanged(previousContainer: Container?) = Unit

    fun createChevronLabel(): LinkTextView = LinkTextView(context, ViewFactory.createParams(context).apply {
        container = _viewBox
        fontFamily = IconFont.IconType.ChevronRight
        textSize = Theme.textSizeMedium
    })

    /**
     * Only these views count toward the card height; subclasses extend the list to add theirs.
     */
    open fun getChildViews(): List<View> {
        return listOf(_viewBox)
    }

    open fun applyPadding() {
        _viewBox.layoutChildren(padding.top, padding.bottom)
    }

    open fun updateFrameHeight() {
        val container = container
        // A missing or hidden model collapses the card to an empty frame.
        if (container == null || container.hidden) {
            frame = FrameParams()
            return
        }

        // Apply top margin to every child view
        if (margin.top != 0) {
            for (index in 0 until childCount) {
                val childView = getChildAt(index)
                childView.frame = childView.frame.offset(0, margin.top)
            }
        }

        val frame = frame
        frame.height = 0

        // The height is the largest child bottom (topMargin plus height) among the listed views.
        // For example, bottoms of 40 and 72 with a bottom margin of 8 give a height of 80.
        getChildViews().forEach { childView ->
            if (childView.parent != this || childView.visibility != View.VISIBLE) {
                return@forEach
            }

            if (childView == _viewBox) {
                // The box lays out its own children first, so its height is current before it is
                // read.
                applyPadding()
            }

            // Children that have no height yet are skipped.
            if (childView.frame.height == 0) {
                return@forEach
            }

            frame.height = maxOf(frame.height, childView.frame.run { topMargin + height })
        }

        this.frame = frame

        if (margin.bottom != 0) {
            this.frame = this.frame.apply {
                height += margin.bottom
            }
        }
    }

    override fun onButtonClick(view: View) {
        when (view) {
            this -> {
                // Only a click on the card itself dispatches, and it passes the model as the first
                // argument.
                container?.clickCommand?.dispatch(container, false)
            }
        }
    }

    /**
     * Add click listener when attached to window if no list view is set as a
     * parent.
     */
    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Cards inside a ListView get no click listener here, so onButtonClick is not wired to
        // them.
        if (parent != null && parent !is ListView) {
            setOnClickListener(this)
        }
    }

    /**
     * Clear container when view is removed from view hierarchy.
     */
    final override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Assigning null runs the setter, which disposes of the old model and stops listening to
        // it.
        container = null
    }

    override fun propertyChange(event: PropertyChangeEvent?) = Unit

    companion object {
        /**
         * Sets the text, frames the label at the given width with a very tall height, and lets it
         * fit its width to the text. The width is then clamped so it never exceeds the given
         * width.
         */
        fun fitLabelText(label: LinkTextView, text: String?, width: Int) {
            label.text = text
            label.frame = FrameParams(0, 0, width, 999999)
            label.fitWidthToText()
            if (label.frame.width > width) {
                label.frame = label.frame.also {
                    it.width = width
                }
            }
        }
    }
}
