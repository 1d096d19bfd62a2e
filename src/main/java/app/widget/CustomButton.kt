/*
 * A configurable button that builds one of six layouts from a Parameters object, chosen by its
 * type code. setData stores the Parameters, and initViews then creates the child views, sizes the
 * button for that type, offsets it by marginX and marginY, and adds it to the container.
 * onViewEvent re-fits the children to the current bounds. onLoaded applies the enabled fade and
 * the Shortcut selection styling, and setEnabled and setSelected both re-run it. parameters is
 * lateinit, so setData must run before any of these methods read it.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import app.ui.theme.IconFont
import app.ui.theme.IconFont.IconType
import app.ui.theme.Theme
import kotlin.math.max

@SuppressLint("ViewConstructor")
class CustomButton : BaseView
{
    // Settings read once by initViews; changing them afterwards does not re-lay out the button.
    class Parameters
    {
        var container: ViewGroup? = null
        var margin = 0
        var marginY = 0
        var marginX = 0
        var icon: IconType = IconType.Unknown
        var textSize: Float? = null
        var textColor: Int? = null
        var text: String? = null
        // The initial value does not run the setter, so marginX only becomes paddingLarge when
        // type is assigned explicitly. The type is given as its code, the ButtonType's ordinal + 1.
        var type: Int = ButtonType.Highlight.ordinal + 1
            set(value)
            {
                field = value
                // The check reads the new code, so type = 3 gives Highlight and overwrites marginX
                // with Theme.paddingLarge; a marginX set before the type is lost for Highlight.
                if (buttonType == ButtonType.Highlight)
                    marginX = Theme.paddingLarge
            }
        // Valid codes are 1 to 6; a code of 0 or above 6 throws when indexed.
        val buttonType: ButtonType
            get() = ButtonType.entries[type - 1]

        // These method-style setters go through the properties, so the type setter's marginX rule
        // still applies.
        @JvmName("setTypeCode") fun setType(value: Int) { type = value }
        @JvmName("setMarginXValue") fun setMarginX(value: Int) { marginX = value }
        @JvmName("setMarginYValue") fun setMarginY(value: Int) { marginY = value }
    }

    /**
     * Neutral: an invisible tap area of the container's size. Accent: an image. Highlight: a
     * full-width accent button with a centred title. Destruction: a text button. Shortcut: a chip
     * that toggles between + and a check. Action: an icon, with an optional label.
     */
    enum class ButtonType { Neutral, Accent, Highlight, Destruction, Shortcut, Action }

    // Only an Accent button creates imageView; Shortcut and Action create iconView; Highlight,
    // Destruction, Shortcut and Action-with-text create titleView. The other views stay null.
    private var imageView: ImageView? = null
    private var titleView: LinkTextView? = null
    private var iconView: LinkTextView? = null
    lateinit var parameters: Parameters
    @JvmName("parametersValue") fun getParameters() = parameters
    var item: Any? = null

    constructor(context: Context, parameters: Parameters) : super(context, null, parameters)

    override fun setData(data: Any?)
    {
        parameters = data as Parameters
    }

    override fun initViews()
    {
        super.initViews()

        when (parameters.buttonType)
        {
            ButtonType.Neutral ->
            {
                // Without a container, the button takes a default FrameParams.
                frame = parameters.container?.bounds ?: FrameParams()
            }

            ButtonType.Accent ->
            {
                addView(ImageView(context).also { imageView = it })
            }

            ButtonType.Highlight ->
            {
                // The button fills the container minus marginX on each side: a 360-wide container
                // with marginX 16 gives 328. Without a container the width is 0.
                val width = parameters.container?.let { it.bounds.width - parameters.marginX * 2 } ?: 0
                frame = FrameParams(0, 0, width, Theme.dpToPx(context, 50f))
                applyBackground(this, Theme.getIconColor(12), Theme.dpToPx(context, 1f),
                                Theme.getShadowColor(12), Theme.radiusLarge)

                LinkTextView.Params().apply {
                    container = this@CustomButton
                    gravity = Gravity.CENTER
                    typeface = Theme.getTypeface(12)
                    textSize = Theme.getTextSize(12)
                    textColor = Theme.getTextColor(12)
                    text = parameters.text
                }.let { LinkTextView(context, it) }.also { titleView = it }
            }

            ButtonType.Destruction ->
            {
                LinkTextView.Params().apply {
                    container = this@CustomButton
                    val width = parameters.container?.let {
                        it.bounds.width - parameters.marginX * 2 - parameters.margin * 2
                    } ?: 0
                    // 99999 serves as an unbounded height, so the text can lay out within the
                    // given width.
                    layout = FrameParams(0, 0, width, 99999)
                    typeface = Theme.getTypeface(13)
                    textSize = Theme.getTextSize(13)
                    textColor = parameters.textColor ?: Theme.getTextColor(13)
                    text = parameters.text
                    gravity = Gravity.CENTER
                }.let { LinkTextView(context, it) }.also { titleView = it }

                // The title's bounds are inset by the negated margin, so the button's frame
                // extends margin beyond the text on every side.
                frame = titleView!!.bounds.inset(-parameters.margin, -parameters.margin)
            }

            ButtonType.Shortcut ->
            {
                LinkTextView.Params().apply {
                    container = this@CustomButton
                    typeface = Theme.getTypeface(14)
                    textSize = Theme.getTextSize(14)
                    textColor = Theme.getTextColor(14)
                    text = parameters.text
                }.let { LinkTextView(context, it) }.also { titleView = it }

                // The icon area is sized to fit both toggle states; only the first icon view is added
                val iconFrame = FrameParams()
                // Measuring both glyphs makes the icon area large enough for whichever one
                // onLoaded shows later.
                for (icon in listOf(IconType.Plus, IconType.Check))
                {
                    val view = LinkTextView.Params().apply {
                        fontFamily = icon
                        textSize = Theme.iconTextSize
                        gravity = Gravity.CENTER
                    }.let { LinkTextView(context, it) }
                    iconFrame.width = max(iconFrame.width, view.frame.width)
                    iconFrame.height = max(iconFrame.height, view.frame.height)
                    if (iconView == null)
                    {
                        iconView = view
                        addView(view)
                    }
                }
                // The icon is placed paddingLarge from the left edge.
                iconView!!.setFrame(iconFrame.offset(Theme.paddingLarge, 0))

                val iconLayout = iconView!!.frame
                // With paddingLarge 16 and an icon 24 wide at x 16, the title starts at 16 + 24 +
                // 16 = 56.
                val titleLeft = iconLayout.leftMargin + iconLayout.width + Theme.paddingLarge
                // The title may use what is left of the container after both marginX gaps, the
                // title's start and a trailing paddingLarge; it then shrinks to its text.
                val titleWidth = (parameters.container?.bounds?.width ?: 99999) -
                                 parameters.marginX * 2 - titleLeft - Theme.paddingLarge
                titleView!!.setFrame(FrameParams(0, 0, titleWidth, 99999))
                titleView!!.fitWidthToText()

                val width = titleView!!.frame.width + titleLeft + Theme.paddingLarge
                // The height is the taller of icon and title plus paddingLarge above and below.
                val height = max(iconView!!.frame.height, titleView!!.frame.height) + Theme.paddingLarge * 2
                frame = FrameParams(0, 0, width, height)

                // Center both views vertically within the button
                val iconCenter = FrameParams.centerOf(iconView!!)!!
                val iconParams = FrameParams.getFrame(iconView!!)
                // The horizontal centre is kept and only the top is moved, so each view's vertical
                // centre matches the button's.
                iconParams.leftMargin = iconCenter.x - iconParams.width / 2
                iconParams.topMargin = bounds.center.y - iconParams.height / 2
                iconView!!.layoutParams = iconParams

                val titleCenterX = titleView!!.frame.width / 2 + titleLeft
                val titleParams = FrameParams.getFrame(titleView!!)
                titleParams.leftMargin = titleCenterX - titleParams.width / 2
                titleParams.topMargin = bounds.center.y - titleParams.height / 2
                titleView!!.layoutParams = titleParams
            }

            ButtonType.Action ->
            {
                // Icon size falls back in order: parameters.textSize, then the small icon size
                // when a label is given, then Theme.getTextSize(15).
                var iconSize = parameters.textSize
                if (iconSize == null && parameters.text != null)
                    iconSize = Theme.iconTextSizeSmall
                if (iconSize == null)
                    iconSize = Theme.getTextSize(15)

                LinkTextView.Params().apply {
                    container = this@CustomButton
                    fontFamily = parameters.icon
                    textSize = iconSize
                    textColor = parameters.textColor ?: Theme.getTextColor(15)
                }.let { LinkTextView(context, it) }.also { iconView = it }

                val maxWidth = parameters.container?.let {
                    it.bounds.width - parameters.marginX * 2 - parameters.margin * 2
                } ?: 0
                // The icon starts margin from the left and may be as wide as the container minus
                // both marginX and both margins before it shrinks to its glyph.
                iconView!!.setFrame(FrameParams(parameters.margin, 0, maxWidth, 99999))
                iconView!!.fitWidthToText()
                // Without a label the width is the icon plus margin on each side; the height is
                // padded after the label branch.
                val buttonFrame = FrameParams(0, 0, parameters.margin * 2 + iconView!!.frame.width,
                                              iconView!!.frame.height)

                if (parameters.text != null)
                {
                    LinkTextView.Params().apply {
                        container = this@CustomButton
                        layout = FrameParams(0, 0, 99999, 99999)
                        typeface = Theme.getTypeface(8)
                        textSize = Theme.getTextSize(8)
                        textColor = Theme.getTextColor(8)
                        text = parameters.text
                    }.let { LinkTextView(context, it) }.also { titleView = it }

                    val iconLayout = iconView!!.frame
                    val titleLeft = iconLayout.leftMargin + iconLayout.width + Theme.paddingLarge
                    val margin = parameters.margin
                    titleView!!.setFrame(titleView!!.frame.offset(titleLeft, 0))
                    // With margin 8, an icon 20 wide and paddingLarge 16, titleLeft is 8 + 20 + 16
                    // = 44, and a title 60 wide gives a width of 44 + 60 + 8 = 112.
                    buttonFrame.width = titleLeft + titleView!!.frame.width + margin
                    buttonFrame.height = max(buttonFrame.height, titleView!!.frame.height)
                }
                // Vertical margin is added once here, for both the icon-only and the labelled
                // case.
                buttonFrame.height = parameters.margin * 2 + buttonFrame.height
                frame = buttonFrame

                // Center the icon vertically within the button
                val iconCenter = FrameParams.centerOf(iconView!!)!!
                val iconParams = FrameParams.getFrame(iconView!!)
                iconParams.leftMargin = iconCenter.x - iconParams.width / 2
                iconParams.topMargin = bounds.center.y - iconParams.height / 2
                iconView!!.layoutParams = iconParams
            }
        }

        // This runs for every type after its size is set, so marginX and marginY always shift the
        // button's position within its container.
        frame = bounds.offset(parameters.marginX, parameters.marginY)
        parameters.container?.addView(this)
    }

    override fun onViewEvent(event: ViewEvent)
    {
        // Shortcut and Neutral fall to the else branch, so they keep the layout that initViews
        // gave them.
        when (parameters.buttonType)
        {
            ButtonType.Accent ->
            {
                imageView?.setFrame(bounds)
            }

            ButtonType.Highlight, ButtonType.Destruction ->
            {
                titleView?.setFrame(bounds)
            }

            ButtonType.Action ->
            {
                // Each view keeps its horizontal centre and is moved so that its vertical centre
                // matches the button's current bounds.
                iconView?.let {
                    val center = FrameParams.centerOf(it)!!
                    val params = FrameParams.getFrame(it)
                    params.leftMargin = center.x - params.width / 2
                    params.topMargin = bounds.center.y - params.height / 2
                    it.layoutParams = params
                }

                titleView?.let {
                    val center = FrameParams.centerOf(it)!!
                    val params = FrameParams.getFrame(it)
                    params.leftMargin = center.x - params.width / 2
                    params.topMargin = bounds.center.y - params.height / 2
                    it.layoutParams = params
                }
            }

            else ->
            {
            }
        }
    }

    override fun onLoaded()
    {
        // A disabled button of any type is drawn at 30% opacity.
        alpha = if (isEnabled) 1.0f else 0.3f

        if (parameters.buttonType == ButtonType.Shortcut)
        {
            // Selected shortcuts take the icon colour and unselected ones the border colour, both
            // at half alpha.
            applyBackground(
                Theme.withAlpha(if (isSelected) Theme.getIconColor(14) else Theme.colorBorder, 0.5f),
                radius = Theme.radiusLarge
            )

            // iconView is set for every Shortcut in initViews, so the assertion holds there.
            iconView!!.text = IconFont.getGlyph(if (isSelected) IconType.Check else IconType.Plus)
        }
    }

    // For types without a titleView, reading gives null and setting does nothing.
    var title: String?
        get() = titleView?.text?.toString()
        set(value)
        {
            titleView?.text = value
        }

    @JvmName("setTitleText") fun setTitle(value: String?) { title = value }

    var image: Any?
        get() = imageView?.drawable
        set(value)
        {
            // Only null or a Bitmap changes the image; values of any other type are ignored.
            if (value == null) imageView?.setImageDrawable(null)
            else if (value is Bitmap) imageView?.setImageBitmap(value)
        }

    var iconColor: Int?
        get() = iconView?.currentTextColor
        set(value)
        {
            // Null is passed as colour 0, which Android treats as fully transparent.
            iconView?.setTextColor(value ?: 0)
        }

    // Both overrides call onLoaded so that opacity and shortcut styling follow the new state at
    // once.
    override fun setEnabled(value: Boolean)
    {
        super.setEnabled(value)
        onLoaded()
    }

    override fun setSelected(value: Boolean)
    {
        super.setSelected(value)
        onLoaded()
    }
}
