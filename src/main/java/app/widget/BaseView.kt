/*
 * Provides a FrameLayout base whose subclasses build their children through a fixed construction
 * sequence and get clicks, focus changes and text changes through overridable hooks. The
 * constructor runs setData, then setFrame, then initViews, then finishCreate, so a subclass has
 * its data before it creates child views, and ViewCreated is sent only after all of that. After
 * creation, a size change made through setFrame is reported to onViewEvent as BoundsChanged.
 * Companion helpers and View extensions place views by their layout parameters, measure them and
 * build GradientDrawable backgrounds.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat

@SuppressLint("ViewConstructor")
open class BaseView : FrameLayout, View.OnClickListener, View.OnFocusChangeListener, TextWatcher,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Set by finishCreate. Until then setFrame raises no BoundsChanged, so frames set during
     * construction stay silent.
     */
    var _isCreated = false
    /**
     * Set by load before onLoaded runs; subclasses may clear it again.
     */
    @JvmField var loaded = false
    @JvmField var visible = false
    var customViewListener: ViewListener? = null
    /**
     * The EditText that has focus, as tracked by onFocusChange; it becomes null when focus is
     * lost.
     */
    var _textFieldCurrent: EditText? = null

    interface ViewListener

    companion object {
        const val ZERO = 0

        /**
         * Does nothing when the view has no parent or its parent is not a ViewGroup.
         */
        fun removeFromParent(view: View) {
            val group = view.parent as? ViewGroup
            group?.removeView(view)
        }

        fun setViewCenter(view: View, point: Point2) {
            val params = FrameParams.getFrame(view)
            // Margins put the frame's midpoint on the point: a frame 100 wide centered at x 300
            // gets leftMargin 250. Integer division drops the half pixel of an odd size.
            params.leftMargin = point.x - params.width / 2
            params.topMargin = point.y - params.height / 2
            view.setLayoutParams(params)
        }

        fun setViewFrame(view: View, value: FrameParams) {
            FrameParams.setFrame(view, value)
        }

        fun getViewBounds(view: View): FrameParams {
            return FrameParams.frameFromLayoutParams(view)
        }

        fun getViewFrame(view: View): FrameParams {
            return FrameParams.getFrame(view)
        }

        fun measureView(view: View, constrainWidth: Int): Size2 {
            // A positive width caps the measured width with AT_MOST, while zero or less leaves it
            // unbounded. Height is always UNSPECIFIED, so the result is the natural height for
            // that width.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(constrainWidth, if (constrainWidth > 0) View.MeasureSpec.AT_MOST else View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(BaseView.ZERO, View.MeasureSpec.UNSPECIFIED)
            )
            return Size2(view.measuredWidth, view.measuredHeight)
        }

        fun applyBackground(view: View, color: Int = ZERO, strokeWidth: Int = ZERO, strokeColor: Int = ZERO, cornerRadius: Int = ZERO, cornerRadii: ArrayList<Float>? = null): Unit {
            val shapeDrawable = GradientDrawable()
            // Radii count only when exactly four are given; a null list or any other size falls
            // back to cornerRadius.
            val radiiValid = cornerRadii?.size == 4
            // one radius for all corners, otherwise one radius per corner
            if ((cornerRadius > 0 && !radiiValid) || (radiiValid && cornerRadii!![0] == cornerRadii[1] && (cornerRadii[0] == cornerRadii[2] && cornerRadii[0] == cornerRadii[3]))) {
                // Four equal radii collapse to one uniform radius. A cornerRadius of 0 with no
                // valid list reaches neither branch, so the corners stay square and the outline is
                // not clipped.
                shapeDrawable.setCornerRadius(if (radiiValid) cornerRadii!![0] else cornerRadius.toFloat())
                view.setClipToOutline(true)
            } else if (radiiValid) {
                // setCornerRadii takes an x and y radius for each corner, in the order top-left,
                // top-right, bottom-right, bottom-left, so each value is doubled to make circular
                // corners.
                val rad = listOf(
                        cornerRadii!![0], cornerRadii[0],
                        cornerRadii[1], cornerRadii[1],
                        cornerRadii[2], cornerRadii[2],
                        cornerRadii[3], cornerRadii[3])

                shapeDrawable.setShape(GradientDrawable.RECTANGLE)
                shapeDrawable.setCornerRadii(rad.toFloatArray())
                view.setClipToOutline(true)
            }
            // Fill and stroke are applied in every case; with the defaults the fill is color 0 and
            // the stroke has width 0.
            shapeDrawable.setColor(color)
            shapeDrawable.setStroke(strokeWidth, strokeColor)

            view.setBackground(shapeDrawable)
        }

        // A rounded background with no stroke.
        fun setRoundedBackground(view: View, color: Int, corners: Int) = applyBackground(view, color, cornerRadius = corners)

        /**
         * These extension properties let Kotlin code read and write any View's frame and center
         * through FrameParams.
         */
        var View.frame: FrameParams
            get() = FrameParams.getFrame(this)
            set(value) = FrameParams.setFrame(this, value)
        val View.bounds: FrameParams
            get() = FrameParams.frameFromLayoutParams(this)
        var View.center: Point2
            get() = frame.center
            set(value) = setViewCenter(this, value)

        /**
         * JvmName gives each function its own JVM name, because the extension properties above
         * compile to getFrame, setFrame and similar methods with the same signatures.
         */
        @JvmName("frameOfView") fun View.getFrame() = frame
        @JvmName("setFrameOfView") fun View.setFrame(value: FrameParams) { frame = value }
        @JvmName("boundsOfView") fun View.getBounds() = bounds
        @JvmName("centerOfView") fun View.getCenter() = center
        @JvmName("setCenterOfView") fun View.setCenter(value: Point2) { center = value }
        @JvmName("removeFromParentOfView") fun View.removeFromParent() = removeFromParent(this)

        // A background setter, whose corner radius callers also name radius.
        fun View.applyBackground(color: Int = ZERO, strokeWidth: Int = ZERO, strokeColor: Int = ZERO,
                                 cornerRadius: Int = ZERO, radius: Int = cornerRadius) =
            applyBackground(this, color, strokeWidth, strokeColor, radius)
    }

    // Applies a background: the color, the stroke width and color, and the corner radius
    fun applyBackground(
        color: Int = ZERO,
        strokeWidth: Int = ZERO,
        strokeColor: Int = ZERO,
        cornerRadius: Int = ZERO
    ) {
        // Resolves to the companion helper with this view as its target, so no per-corner radii
        // list can be passed from here.
        applyBackground(this, color, strokeWidth, strokeColor, cornerRadius)
    }

    /**
     * A null frame skips setFrame and leaves the layout params unset; the default is a new
     * FrameParams.
     */
    constructor(context: Context, frame: FrameParams? = FrameParams(), data: Any? = null) : super(context) {
        // setData runs first so that the fields it fills are ready when initViews builds the
        // children.
        setData(data)
        if (frame != null) setFrame(frame)
        initViews()
        finishCreate()
    }

    open fun setData(data: Any?) {}

    open fun initViews() {
        clipChildren = true
        // The view starts not clickable; setOnClickListener turns this on only when a non-null
        // listener is given.
        isClickable = false
    }

    open fun finishCreate() {
        _isCreated = true
        onViewEvent(ViewEvent.ViewCreated)
    }

    open fun onViewEvent(event: ViewEvent) {}

    // Keyboard closed (reported with its last height) and keyboard opened to the given height.
    open fun onKeyboardHidden(keyboardHeight: Int) {}
    open fun onKeyboardShown(keyboardHeight: Int) {}

    open fun load() {
        loaded = true
        onLoaded()
    }

    open fun onLoaded() {}

    open fun onCommand(command: Int) {}

    open fun onIndexSelected(index: Int) {}

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        isClickable = listener != null
    }

    fun createButton(parameters: CustomButton.Parameters): CustomButton
    {
        // Clicks on created buttons come to onClick, which passes them on to onButtonClick.
        return CustomButton(context, parameters).also { it.setOnClickListener(this) }
    }

    fun createEditText(parameters: LabeledEditText.EditParameters): LabeledEditText
    {
        return LabeledEditText(context, parameters).also {
            // This view watches the field's focus and text, so onFocusChange keeps
            // _textFieldCurrent pointing at it while it has focus.
            it.onFocusChangeListener = this
            it.addTextChangedListener(this)
        }
    }

    fun createIcon(drawableId: Int): ImageView {
        // The cast needs a bitmap resource. The icon's frame sits at the origin and takes the
        // drawable's intrinsic size.
        val drawable = ContextCompat.getDrawable(context, drawableId) as BitmapDrawable
        return ImageView(context)
                .also { imageView ->
                imageView.setImageDrawable(drawable)
                FrameParams.setFrame(imageView, FrameParams(ZERO, ZERO, drawable.intrinsicWidth, drawable.intrinsicHeight))
            }
    }

    fun setFrame(frame: FrameParams) {
        // The old bounds are read before the new params are applied, so the sizes can be compared
        // afterwards.
        val boundsPrevious = FrameParams.frameFromLayoutParams(this)

        layoutParams = frame
        // The minimum sizes follow the frame, so measuring cannot report the view smaller than its
        // frame.
        minimumHeight = frame.height
        minimumWidth = frame.width

        if (_isCreated) {
            // Only a change of width or height raises BoundsChanged; moving the view without
            // resizing it does not.
            if (boundsPrevious.width != frame.width || boundsPrevious.height != frame.height) {
                onViewEvent(ViewEvent.BoundsChanged)
            }
        }
    }

    /**
     * Final, so every click goes through onButtonClick.
     */
    final override fun onClick(v: View) {
        onButtonClick(v)
    }

    open fun onButtonClick(button: View) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {}

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {}
    /**
     * Gaining focus is recorded only for an EditText; if any other view gains focus, the stored
     * field stays as it was.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus)
        {
            _textFieldCurrent = null
        }
        else if (v is EditText)
        {
            _textFieldCurrent = v
        }
    }

    enum class ViewEvent { ViewCreated, BoundsChanged, KeyboardChanged }

    // Replaces the text without notifying this watcher, only when the trimmed texts differ
    fun setTextIfChanged(value: String?, text: EditText?) {
        if (text == null) return

        // An empty string becomes null on both sides, so "" and null compare as equal. Trimming
        // then treats texts that differ only in outer whitespace as unchanged.
        val current = text.text.toString().let { if (it != "") it else null }
        val target = if (value != "") value else null
        val textsChanged = current?.trim() != target?.trim()
        if (textsChanged) {
            // The watcher is detached around setText so this view's TextWatcher callbacks do not
            // fire for the change made in code.
            text.removeTextChangedListener(this)
            text.setText(target)
            text.addTextChangedListener(this)
        }
    }

    fun removeSelf() {
        parentView?.removeView(this)
    }

    val parentView: ViewGroup?
        get() {
            // Null when there is no parent or the parent is not a ViewGroup.
            if (parent == null) return null
            return if (parent is ViewGroup) parent as ViewGroup else null
        }

    fun getFrame(): FrameParams {
        return FrameParams.getFrame(this)
    }

    val bounds: FrameParams
        get() = FrameParams.frameFromLayoutParams(this)

    var center: Point2
        get() = getFrame().center
        set(point) {
            val frame = FrameParams.getFrame(this)
            val width = frame.width
            val height = frame.height
            // Keeps the current size and moves the frame so its midpoint is the point. Because the
            // size is unchanged, setFrame raises no BoundsChanged.
            val frameNew = FrameParams(point.x - width / 2, point.y - height / 2, width, height)
            setFrame(frameNew)
        }
}
