/*
 * Builds a themed text field from EditParameters and places it in the given container. When label
 * text is given, it adds a label and shifts the field below it. It keeps its own list of text
 * watchers so that setInputType and setSingleLine can detach them around the superclass call and
 * re-add them in the same order. Colors follow the enabled state through updateColors.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import app.ui.theme.Theme

import java.util.ArrayList

@SuppressLint("ViewConstructor")
class LabeledEditText(context: Context, params: EditParameters) : AppCompatEditText(context, null) {

    var label: LinkTextView? = null
    /**
     * Lets setInputType and setSingleLine detach and restore the watchers; the two listener
     * overrides keep it in step.
     */
    val watchers = arrayListOf<TextWatcher>()

    override fun addTextChangedListener(watcher: TextWatcher) {
        super.addTextChangedListener(watcher)
        // Can be called from the superclass constructor before the list exists
        watchers?.add(watcher)
    }

    fun updateColors() {
        BaseView.applyBackground(
            this,
            when {
                // The fill color depends on isEnabled, and setEnabled calls this so the look
                // follows the state.
                isEnabled -> Theme.getIconColor(9)
                else -> Theme.getShadowColor(9)
            },
            Theme.dpToPx(context, 1f),
            Theme.getShadowColor(9)
        )
    }

    override fun removeTextChangedListener(watcher: TextWatcher) {
        super.removeTextChangedListener(watcher)
        watchers.remove(watcher)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateColors()
    }

    override fun setInputType(type: Int) {
        // A copy is iterated because removeTextChangedListener shrinks watchers; removing while
        // iterating the live list would throw ConcurrentModificationException.
        val originalWatchers = ArrayList(watchers)
        for (watcher in originalWatchers) {
            removeTextChangedListener(watcher)
        }
        // super.setInputType can replace the typeface, so the current one is kept and put back.
        val font = typeface
        super.setInputType(type)
        typeface = font
        for (watcher in originalWatchers) {
            addTextChangedListener(watcher)
        }
    }

    override fun setSingleLine(singleLine: Boolean) {
        val originalWatchers = ArrayList(watchers)
        for (watcher in originalWatchers) {
            removeTextChangedListener(watcher)
        }
        super.setSingleLine(singleLine)
        for (watcher in originalWatchers) {
            addTextChangedListener(watcher)
        }
    }

    class EditParameters {
        var hint: String? = null
        var labelText: String? = null
        var container: ViewGroup? = null
        var topMargin: Int? = null
        var horizontalMargin: Int? = null
        /**
         * style is handed to FieldInputType.setByKind at the end of init. layoutType 1 means
         * single line, and any other value takes the multiline path.
         */
        var style: Int = 2
        var layoutType: Int = 1
        var labelType: Int
            get() = layoutType
            set(value) { layoutType = value }

        // The layout types by name: 1 is a single line.
        object EditableType {
            val Multiline = 2
        }
    }

    init {
        setTextColor(Theme.getTextColor(9))
        typeface = Theme.getTypeface(9)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.getTextSize(9))
        hint = params.hint
        setHintTextColor(Theme.getTextColor(11))
        // Runs the overridden setInputType. watchers is already initialized here because its
        // initializer comes before this init block.
        inputType = InputType.TYPE_CLASS_TEXT
        if (params.layoutType == 1) {
            setPadding(Theme.paddingStandard, 0, Theme.paddingStandard, 0)
            gravity = Gravity.CENTER_VERTICAL
        } else {
            setPadding(Theme.paddingStandard, Theme.paddingStandard, Theme.paddingStandard, Theme.paddingStandard)
            gravity = Gravity.TOP
        }

        val x = params.horizontalMargin ?: Theme.paddingStandard
        val y = params.topMargin ?: 0
        val w = params.container?.let {
            // Width is the container width minus the horizontal margin on both sides, e.g. 360
            // with margin 16 gives 328. Without a container it is 0.
            FrameParams.frameFromLayoutParams(it).width - (params.horizontalMargin ?: Theme.paddingStandard) * 2
        } ?: 0
        val h = when {
            // A single-line field is 40 dp tall; a multiline field is two lines plus top and
            // bottom padding.
            params.layoutType == 1 -> Theme.dpToPx(context, 40f)
            else -> lineHeight * 2 + Theme.paddingStandard * 2
        }
        FrameParams.setFrame(this, FrameParams(x, y, w, h))

        params.container?.addView(this)

        if (params.labelText != null) {
            val labelParams = LinkTextView.Params().apply {
                container = params.container
                text = params.labelText
                topMargin = params.topMargin
                horizontalMargin = params.horizontalMargin
                fontStyle = 10
            }
            label = LinkTextView(context, labelParams)
            // Move the field below the label
            val frame = FrameParams.frameFromLayoutParams(this)
            val leftMargin = FrameParams.getFrame(this).leftMargin
            val labelLayoutParams = FrameParams.getFrame(label!!)
            // Example: a label at top 20 with height 24 and paddingStandard 16 moves the field to
            // top 20 + 24 + 8 = 52, keeping its left margin.
            val labelBottom = labelLayoutParams.topMargin + labelLayoutParams.height
            FrameParams.setFrame(this, frame.offsetTo(leftMargin, Theme.paddingStandard / 2 + labelBottom))
        }
        FieldInputType.setByKind(this, params.style)
        updateColors()
    }
}
