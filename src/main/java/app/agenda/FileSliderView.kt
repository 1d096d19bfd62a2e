/*
 * Builds a paged image slider card: each slide of a slider container becomes a page holding an
 * image view sized to the image's aspect ratio, with a title label below it. Previous and next
 * buttons sit on either side of the label. On each container change, onContainerChanged hides and
 * clears the existing pages, reuses or creates pages for the new slides, sizes the pager and hands
 * the visible pages to FileSliderAdapter. The adapter loads each image when its page is
 * instantiated and calls reload on it when the page is destroyed. Page changes, from the pager or
 * from the buttons, go through updateButtons, which writes the current position back to the
 * container's index.
 */
package app.agenda

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.model.Container
import app.pager.PagerAdapter
import app.pager.PagerView
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.CustomFile
import app.widget.CustomLabel
import app.widget.FrameParams
import app.widget.Point2
import app.widget.StackContainer
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerSlider
import kotlin.math.max

class FileSliderView(context: Context) : BaseCardView(context),
    PagerView.PageListener {
    lateinit var _viewScroll: PagerView
    lateinit var _buttonPrev: CustomButton
    lateinit var _buttonNext: CustomButton
    /**
     * Pages are pooled across container changes: a page with visibility GONE is free for reuse,
     * and a visible one is in use. Each page holds its CustomFile at child index 0 and its
     * CustomLabel at index 1.
     */
    val pages = ArrayList<BaseView>()

    override fun initViews() {
        super.initViews()

        // Initialize views:
        _viewScroll = PagerView(context)

        // Add views:
        _viewBox.addView(_viewScroll)

        // Add page listener:
        if (_viewScroll.pageListeners == null) {
            // The listener list may be null, so it is created before this view registers itself to
            // receive onSelectionChanged.
            _viewScroll.pageListeners = ArrayList()
        }
        _viewScroll.pageListeners!!.add(this)

        // Initialize buttons:
        _buttonPrev = CustomButton(context, CustomButton.Parameters().apply {
            container = _viewBox
            type = 6
            icon = IconFont.IconType.ChevronLeft
            margin = Theme.paddingLarge
            textColor = Theme.getTextColor(Theme.TextColor.Background1)
        }).also { it.setOnClickListener(this) }

        // Initialize buttons:
        _buttonNext = CustomButton(context, CustomButton.Parameters().apply {
            container = _viewBox
            type = 6
            icon = IconFont.IconType.ChevronRight
            margin = Theme.paddingLarge
            // Reuses the previous button's resolved text color so both chevrons match.
            textColor = _buttonPrev.parameters.textColor
        }).also { it.setOnClickListener(this) }
    }

    override fun applyPadding() {
        // Lays children out at the origin, without adding the padding the base card would apply.
        _viewBox.layoutChildren(0, 0)
    }

    /**
     * Tears down the old state first. If there is no slider container or it has no slides, the
     * method returns with every page hidden and both buttons hidden.
     */
    override fun onContainerChanged(container: Container?) {
        // Reset slider:
        for (page in pages) {
            page.visibility = GONE
            val imageView: CustomFile = page.getChildAt(0) as CustomFile
            if (imageView.isLoaded) {
                // A loaded image is reset before its file is cleared, so a reused page does not
                // keep the previous image.
                imageView.reload()
            }
            imageView.setFile(null)
        }
        _viewScroll.setAdapter(null)
        _buttonPrev.visibility = GONE
        _buttonNext.visibility = GONE

        // Get container:
        val slider: ContainerSlider = this.container as? ContainerSlider ?: return

        // Get slides:
        val slides = slider.slides
        if (slides.isEmpty()) {
            return
        }

        // Layout scroll view:
        BaseView.setViewFrame(
            _viewScroll,
            FrameParams(0, 0, _viewBox.getBounds().width, 0)
        )

        // Layout buttons:
        val margin = StackContainer.PADDING
        // Shifts the previous button right by the stack padding minus its own margin. The next
        // button is mirrored against the right edge of the box in the same way.
        _buttonPrev.setFrame(
            _buttonPrev.getBounds()
                .offset(margin - _buttonPrev.parameters.margin, 0)
        )
        _buttonNext.setFrame(
            _buttonNext.getBounds()
                .offset(
                    (_viewBox.getBounds().width - margin - _buttonNext.getFrame().width + _buttonNext.parameters.margin),
                    0
                )
        )
        // The label spans the gap between the previous button's right edge and the next button's
        // left edge.
        val labelWidth =
            _buttonNext.getFrame().leftMargin - (_buttonPrev.getFrame().leftMargin + _buttonPrev.getFrame().width)

        // Create slides:
        var pageBounds = FrameParams()
        var labelBounds = FrameParams()
        // Every slide is cast to ContainerImage, so any other slide type throws. Slides without a
        // file or without pixel dimensions are skipped and get no page.
        val imageCount = slides.size
        for (i in 0 until imageCount) {
            // Get slide:
            val slide = (slides[i] as ContainerImage)

            // Validate slide:
            val file = slide.file
            if (file == null || file.pixelWidth == null || file.pixelHeight == null) {
                continue
            }

            // Add slide:
            val page: BaseView =
                pages.firstOrNull { it.visibility != VISIBLE }
                    ?: BaseView(context)
            // A page returned from the pool is GONE, so VISIBLE here means it was just created. A
            // new page is added to the pool and given its image and label children.
            if (page.visibility == VISIBLE) {
                pages.add(page)
                page.addView(
                    CustomFile(context, FrameParams(), IconFont.IconType.Image)
                )
                CustomLabel(context, CustomLabel.Parameters().apply {
                    this.container = page
                    setGravity(Gravity.CENTER)
                })
            } else {
                page.visibility = VISIBLE
            }

            // Get image view:
            val imageView: CustomFile = page.getChildAt(0) as CustomFile

            // Layout image:
            imageView.apply {
                // The height keeps the image's aspect ratio at the pager's width. For example, a
                // 1080-wide pager and a 2000x1000 image give 1080 / 2000 * 1000 = 540.
                setFrame(
                    FrameParams(
                        0, 0, BaseView.getViewFrame(_viewScroll).width,
                        (BaseView.getViewFrame(_viewScroll).width.toFloat() / file.pixelWidth!!.toFloat() * file.pixelHeight!!.toFloat()).toInt()
                    )
                )
                setFile(slide.file)
                // The tag holds the slide's index in the slides list. This can differ from the
                // page's pager position when earlier slides were skipped.
                tag = i
            }

            // Layout label:
            val labelView: CustomLabel = page.getChildAt(1) as CustomLabel
            BaseCardView.fitLabelText(labelView, slide.title, labelWidth)
            BaseView.setViewFrame(
                labelView,
                FrameParams(
                    _buttonPrev.getFrame().leftMargin + _buttonPrev.getFrame().width, 0,
                    labelWidth, BaseView.getViewFrame(labelView).height
                )
            )
            // These unions collect the tallest image and label frames, which fix the shared page
            // height.
            pageBounds = pageBounds.union(imageView.getFrame())
            labelBounds = labelBounds.union(BaseView.getViewFrame(labelView))
        }

        // Resize scroll view:
        val buttonHeight = max(
            max(labelBounds.height, _buttonPrev.getFrame().height),
            _buttonNext.getFrame().height
        )
        // The pager's height is the tallest image plus a strip tall enough for the label and both
        // buttons. For example, a 540 image with a 60 label and 48 buttons gives 600.
        BaseView.setViewFrame(
            _viewScroll, FrameParams(
                0, 0, BaseView.getViewFrame(_viewScroll).width,
                pageBounds.height + buttonHeight
            )
        )

        // Layout pages:
        val activePages: List<BaseView> =
            pages.filter { view -> view.visibility == VISIBLE }
        for (page in activePages) {
            page.setFrame(BaseView.getViewBounds(_viewScroll))

            // Layout label:
            val labelView: CustomLabel = page.getChildAt(1) as CustomLabel
            val labelFrame: FrameParams = BaseView.getViewFrame(labelView)
            // Every label sits directly below the tallest image and fills the button strip, so
            // labels line up across pages.
            labelFrame.topMargin = pageBounds.topMargin + pageBounds.height
            labelFrame.height = buttonHeight
            BaseView.setViewFrame(labelView, labelFrame)
        }

        // Center buttons:
        if (activePages.size > 1) {
            // Buttons are shown only when there are at least two pages, and they are centred
            // vertically in the strip below the images.
            _buttonPrev.setCenter(
                Point2(
                    _buttonPrev.getCenter().x,
                    (pageBounds.topMargin + pageBounds.height + buttonHeight / 2)
                )
            )
            _buttonPrev.visibility = VISIBLE
            _buttonNext.setCenter(
                Point2(
                    _buttonNext.getCenter().x,
                    (pageBounds.topMargin + pageBounds.height + buttonHeight / 2)
                )
            )
            _buttonNext.visibility = VISIBLE
        }

        // Initialize adapter:
        _viewScroll.setAdapter(FileSliderAdapter(context, activePages))
        // The saved index is restored only if it is still in range. For example, index 4 with
        // three pages falls back to 0.
        _viewScroll.setCurrentItem(
            if (slider.index < activePages.size) {
                slider.index
            } else {
                0
            }
        )
        updateButtons()
    }

    /**
     * Keeps the container's index in sync with the pager. With no adapter the page count is 0, so
     * the next button's limit is -1 and it is disabled.
     */
    fun updateButtons() {
        // Update container selection:
        (container as? ContainerSlider)?.let {
            it.index = _viewScroll.getCurrentItem()
        }

        // Enable / disable buttons:
        _buttonPrev.isEnabled = _viewScroll.getCurrentItem() > 0
        _buttonNext.isEnabled = _viewScroll.getCurrentItem() < ((_viewScroll.getAdapter() as? FileSliderAdapter)?.pages?.size ?: 0) - 1
    }

    override fun onPageScrollStart() {
        // Left blank intentionally...
    }

    override fun onPageScrollEnd() {
        // Left blank intentionally...
    }

    override fun onSelectionChanged() {
        updateButtons()
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        // Handle button click:
        if (button === _buttonPrev) {
            // The button only moves the pager when a page exists in that direction. isFirstLayout
            // is cleared before setPage, which is called with animation and without snapping.
            if (_viewScroll.getCurrentItem() > 0) {
                _viewScroll.isFirstLayout = false
                _viewScroll.setPage(
                    _viewScroll.getCurrentItem() - 1,
                    0,
                    canAnimate = true,
                    snap = false
                )
            }
        } else if (button === _buttonNext) {
            // The same bound as in updateButtons: the last page is count - 1.
            if (_viewScroll.getCurrentItem() < ((_viewScroll.getAdapter() as? FileSliderAdapter)?.pages?.size ?: 0) - 1) {
                _viewScroll.isFirstLayout = false
                _viewScroll.setPage(
                    _viewScroll.getCurrentItem() + 1,
                    0,
                    canAnimate = true,
                    snap = false
                )
            }
        }
    }

    class FileSliderAdapter(
        context: Context,
        val pages: List<BaseView>
    ) : PagerAdapter() {
        /**
         * Returns the page itself as the item key, which isViewFromObject compares by identity. A
         * page is attached only if it has no parent, so a page that is still attached is not added
         * twice.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page: BaseView = pages.elementAt(position)
            if (page.parent == null) {
                container.addView(page)
            }

            // Load image:
            val view: CustomFile = page.getChildAt(0) as CustomFile
            if (!view.isLoaded) {
                view.load()
            }
            return page
        }

        /**
         * The page view stays attached: only its loaded image is reset, and instantiateItem loads
         * it again when the page returns.
         */
        override fun destroyItem(container: ViewGroup, view: Any) {
            // Reset image:
            val imageView: CustomFile =
                (view as BaseView).getChildAt(0) as CustomFile
            if (imageView.isLoaded) {
                imageView.reload()
            }
        }

        override fun getCount(): Int {
            return pages.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }
}
