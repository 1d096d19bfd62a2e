/*
 * Shows a ContainerPictures as a scrolling gallery. The pictures are sorted by date and grouped
 * into titled sections, with four square thumbnails per row. Any BoundsChanged event rebuilds the
 * layout; load, dispose and a "pictures" property change each send one. The rebuild reuses section
 * containers and detached picture buttons from the previous pass. updateVisiblePictures loads only
 * the thumbnails that overlap the scrolled viewport and unloads the rest, dispatching the
 * picture's enqueue or cancel command for each. setData must run before load, since the layout
 * reads the lists it creates.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.Size2
import app.widget.StackContainer
import app.widget.VerticalScrollWatcher
import app.collections.AppUtils
import com.alsator.template.valueObjects.ContainerPicture
import com.alsator.template.valueObjects.ContainerPictures
import java.beans.PropertyChangeEvent
import java.text.DateFormat
import java.util.Locale
import app.model.Container

@SuppressLint("ViewConstructor")
class PictureGalleryView(container: Container,
                         frame: FrameParams,
                         context: Context) : TemplateScreen(container, frame, context) {
    /**
     * Section containers, indexed like the date groups; extra ones are hidden rather than removed.
     */
    lateinit var dateViews: ArrayList<StackContainer>
    /**
     * Pool of picture buttons; a button with no parent is free for reuse.
     */
    lateinit var pictureButtons: ArrayList<CustomButton>
    lateinit var picturesContainer: ContainerPictures

    override fun setData(data: Any?) {
        super.setData(data)

        // Any data other than a ContainerPictures fails this cast.
        picturesContainer = data as ContainerPictures
        dateViews = ArrayList()
        pictureButtons = ArrayList()
    }

    override fun load() {
        super.load()

        // Lays out first, then starts listening to scroll.
        onViewEvent(BaseView.ViewEvent.BoundsChanged)
        _viewScroll!!.listener = this
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        super.onViewEvent(event)

        when (event) {
            BaseView.ViewEvent.BoundsChanged -> {
                // Passing true unloads every thumbnail before the buttons are detached, so no
                // image stays loaded while it is being reassigned.
                updateVisiblePictures(true)

                pictureButtons.forEach { it.removeFromParent() }
                dateViews.forEach { it.visibility = GONE }

                // When not loaded or empty, stops with every section hidden and every button
                // detached.
                if (!loaded || picturesContainer.pictures.isEmpty()) return

                val datesList = ArrayList<String>()

                val sortedPictures = picturesContainer
                    .pictures
                    .sortedWith(DateComparator<ContainerPicture>())

                val picturesList = ArrayList<ArrayList<ContainerPicture>>()

                // Groups the sorted pictures by their full date text in the default locale, so
                // datesList and picturesList share indices. Pictures without a date come first,
                // under an empty label.
                sortedPictures.forEach { pic ->
                    val dateText = pic.takenAt?.let { DateFormat.getDateInstance(DateFormat.FULL).format(it) } ?: ""
                    val dateIndex = datesList.indexOf(dateText)

                    if (dateIndex >= 0) {
                        picturesList[dateIndex].add(pic)
                    } else {
                        datesList.add(dateText)
                        picturesList.add(arrayListOf(pic))
                    }
                }

                // Gap between thumbnails.
                val margin = Theme.ThemeHelper.dpToPx(context, 2f)

                // Running top of the next section inside the scroll content.
                var y = 0
                val n = datesList.count()

                for (i in 0 until n) {
                    val dateContainer: StackContainer

                    if (dateViews.count() > i) {
                        dateContainer = dateViews[i]
                        dateContainer.visibility = VISIBLE
                    } else {
                        // A new section gets a single label as child 0, which the lookup below
                        // depends on.
                        dateContainer = StackContainer(_viewScrollContent!!)
                        LinkTextView(context,
                            LinkTextView.Parameters().apply {
                                container = dateContainer
                                fontStyle = 7
                            })
                        dateViews.add(dateContainer)
                    }

                    // Adds a gap above each section except the first.
                    if (i > 0) y += Theme.paddingLarge
                    // Keeps the section's left margin and sets its top.
                    dateContainer.frame = dateContainer.bounds.offset(dateContainer.frame.leftMargin, y)

                    val label = dateContainer.getChildAt(0) as LinkTextView
                    label.text = datesList[i].uppercase(Locale.ROOT)

                    // Gives the label the full inner width and an effectively unbounded height
                    // before fitting its width to the text.
                    BaseView.setViewFrame(label, FrameParams(
                        StackContainer.PADDING, 0, dateContainer.bounds.width - StackContainer.PADDING * 2,
                        99999))
                    label.fitWidthToText()

                    // Four columns with three gaps between them. For example, a width of 360,
                    // padding 20 and margin 4 give (360 − 40 − 12) / 4 = 77.
                    val photoSize = (dateContainer.bounds.width - StackContainer.PADDING * 2 - margin * 3) / 4

                    var x = StackContainer.PADDING
                    // Thumbnails start two paddingLarge below the label.
                    var localY = BaseView.getViewFrame(label).let { it.topMargin + it.height } + Theme.paddingLarge * 2

                    val datePictures = picturesList[i]

                    for (picture in datePictures) {
                        var button = pictureButtons.firstOrNull { it.parent == null }

                        if (button == null) {
                            button = createButton(CustomButton.Parameters().apply {
                                setType(1)
                            })

                            pictureButtons.add(button)

                            // A new button holds one thumbnail as child 0; its frame is reset to
                            // the button bounds on each use.
                            button.addView(FileThumbnailView(context,
                                FrameParams(Point2(), Size2(photoSize, photoSize)),
                                IconFont.IconType.Image))
                        }

                        dateContainer.addView(button)
                        button.frame = FrameParams(x, localY, photoSize, photoSize)
                        button.item = picture

                        (button.getChildAt(0) as FileThumbnailView).frame = button.bounds

                        // Wraps after the fourth column. After three pictures x + photoSize ends
                        // exactly at the right padding and does not wrap; after four it passes it.
                        x += photoSize + margin

                        if (x + photoSize > dateContainer.bounds.width - StackContainer.PADDING) {
                            localY += photoSize + margin
                            x = StackContainer.PADDING
                        }
                    }

                    dateContainer.layoutChildren(bottomMargin = Theme.paddingLarge * 2)
                    // The section bottom becomes the start of the next section.
                    y = dateContainer.frame.let { it.topMargin + it.height }
                }

                _viewScrollContent!!.apply {
                    // Sizes the scroll content to the last section's bottom.
                    frame = FrameParams(0, 0, BaseView.getViewFrame(_viewScroll!!).width, y)
                }

                // Loads the thumbnails now in view.
                updateVisiblePictures(false)
            }
            else -> {}
        }
    }

    fun updateVisiblePictures(recycleAll: Boolean) {
        for (pictureButton in pictureButtons) {
            // Stops at the first button that is not VISIBLE; buttons after it are not checked.
            if (pictureButton.visibility != VISIBLE) break

            val picture = pictureButton.item as ContainerPicture
            val image = pictureButton.getChildAt(0) as FileThumbnailView

            // Starts from the button's own bounds and converts them into the scroll view's
            // coordinates.
            var frame = pictureButton.bounds
            val origin = Point2()
            var x = origin.x
            var y = origin.y

            val scroll = _viewScroll
            if (scroll != null) {
                var parent: View = pictureButton

                // Sum the offsets of every ancestor up to the scroll view
                while (parent !== scroll && parent.parent is View) {
                    FrameParams.FrameUtils.getFrame(parent).topLeft.let {
                        x += it.x
                        y += it.y
                    }
                    parent = parent.parent as View
                }
            }

            frame = frame.offset(x, y)

            // Unloads when forced, when not loaded, or when the frame misses the viewport, which
            // is the scroll bounds moved down by scrollY.
            if (recycleAll || !loaded
                || !(BaseView.getViewBounds(_viewScroll!!).offset(0, _viewScroll!!.scrollY).intersects(frame))) {
                // Only a loaded thumbnail is cleared and has its cancel command dispatched.
                if (image.loaded) {
                    image.reload()
                    image.file = null
                    picture.cancelCommand?.dispatch(null, false)
                }
            } else if (!image.loaded) {
                // Dispatches the enqueue command, then sets the file and loads the thumbnail.
                picture.enqueueCommand?.dispatch(null, false)
                image.file = picture.file
                image.load()
            }
        }
    }

    /**
     * Only a button carrying a ContainerPicture dispatches it to the container's command.
     */
    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        ((button as? CustomButton)?.item as? ContainerPicture)
            ?.let { picturesContainer.dispatchCommand?.dispatch(it, false) }
    }

    override fun onDisposeEvent() {
        super.onDisposeEvent()

        // Detaches the scroll listener before the final layout pass.
        _viewScroll!!.listener = null
        onViewEvent(BaseView.ViewEvent.BoundsChanged)
    }

    /**
     * The handler replaces the pictures when the server's list arrives; the gallery is laid out again.
     */
    override fun propertyChange(event: PropertyChangeEvent?) {
        if (event?.propertyName == "pictures") onViewEvent(BaseView.ViewEvent.BoundsChanged)
    }

    override fun onScrolled(view: VerticalScrollWatcher?) {
        // Ignores scroll events from other views.
        if (view === _viewScroll) updateVisiblePictures(false)
    }

    /**
     * Casts each side to ContainerPicture and orders by takenAt, a null date first. Any other type
     * throws.
     */
    class DateComparator<T> : Comparator<T> {
        override fun compare(lhs: T, rhs: T): Int {
            val lDate = (lhs as ContainerPicture).takenAt
            val rDate = (rhs as ContainerPicture).takenAt

            return AppUtils.compare(lDate, rDate)
        }
    }
}
