/*
 * Configures a text view from a Params object. Typeface and size come from the theme or an icon
 * font, and text comes from params, an icon glyph or an asset file; the view is then sized by
 * measuring at the requested width and added to the container. With linkify set, text is parsed as
 * simple HTML and each URL span becomes a clickable span that reports to the nearest ancestor
 * implementing LinkClickListener. Taps outside links go to the nearest clickable ancestor.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dgtl.obermark.R

import androidx.appcompat.widget.AppCompatTextView
import app.ui.theme.IconFont
import app.ui.theme.IconFont.IconType
import app.ui.theme.Theme

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

@SuppressLint("ViewConstructor")
class LinkTextView(context: Context, val params: Params) : AppCompatTextView(context, null), View.OnClickListener {

    init {
        isClickable = false
        gravity = params.gravity ?: Gravity.START
        setLineSpacing(0f, params.lineSpacing)
        // IconType.Unknown means plain text in the theme font of fontStyle. Any other family uses
        // its icon typeface and defaults to the body text size.
        when (params.fontFamily) {
            IconType.Unknown -> {
                typeface = params.typeface ?: Theme.getTypeface(params.fontStyle)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize ?: Theme.getTextSize(params.fontStyle))
            }

            else -> {
                typeface = IconFont.getTypeface(params.fontFamily)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, params.textSize ?: Theme.textSizeBody)
            }
        }

        var text = params.text
        // A glyph is used only when no text is given. Otherwise a named asset file replaces
        // params.text whenever it yields non-empty content.
        if (text == null && params.fontFamily != IconType.Unknown) {
            text = IconFont.getGlyph(params.fontFamily)
        } else {
            params.filePath?.also {
                // The localized asset "<name>_<language>.<extension>" is tried before the plain one
                val file = File(it)
                val language = context.resources.getString(R.string.language_code)
                // Example: "help.html" with language code "fr" tries "help_fr.html" first, then
                // "help.html".
                val name = "${file.nameWithoutExtension}_$language.${file.extension}"
                for (filePath in listOf(name, it)) {
                    val content = buildString {
                        var reader: BufferedReader? = null
                        var lines = 0
                        try {
                            reader = BufferedReader(InputStreamReader(context.assets.open(filePath), "UTF-8"))
                            while (true) {
                                val line = reader.readLine() ?: break
                                // Lines are joined with a newline, with none after the last.
                                if (lines++ > 0) append("\n")
                                append(line)
                            }
                        } catch (exception: Exception) {
                            // A missing or unreadable asset leaves content empty or partial. Empty
                            // content falls through to the next candidate, and if both are empty
                            // the text stays as it was.
                            exception.printStackTrace()
                        } finally {
                            try {
                                reader?.close()
                            } catch (ex: IOException) {
                            }
                        }
                    }
                    if (content.isNotEmpty()) {
                        text = content
                        break
                    }
                }
            }
        }

        if (params.linkify) {
            // LinkMovementMethod delivers touches to the clickable spans built in setText.
            movementMethod = LinkMovementMethod.getInstance()
            isClickable = true
            setOnClickListener(this)
            setLinkTextColor(params.textColor ?: Theme.getTextColor(params.fontStyle))
        }
        setText(text)
        setTextColor(params.textColor ?: Theme.getTextColor(params.fontStyle))
        if (params.maxLines != null) {
            setMaxLines(params.maxLines!!)
        }

        // A zero width or height means unbounded: width falls back to the container's layout
        // width, or to 999999 without one.
        var layout = params.layout ?: FrameParams()
        if (layout.width == 0) {
            layout.width = params.container?.layoutParams?.width ?: 999999
        }
        if (layout.height == 0) {
            layout.height = 999999
        }

        if (params.horizontalMargin != null) {
            // Example: width 360 with horizontalMargin 16 becomes left +16 and width 328.
            layout.leftMargin += params.horizontalMargin!!
            layout.width -= params.horizontalMargin!! * 2
        }
        if (params.topMargin != null) {
            layout.topMargin = params.topMargin!!
        }
        layoutParams = FrameParams(layout.topLeft, BaseView.measureView(this, layout.width))

        // Re-centers the measured frame horizontally on the requested area and keeps its own
        // vertical center; e.g. an area from 0 to 300 with width 100 gives left 100.
        if (params.gravity == Gravity.CENTER) {
            val centerX = layout.center.x
            val centerY = FrameParams.centerOf(this)!!.y
            val centered = FrameParams.getFrame(this)
            centered.leftMargin = centerX - centered.width / 2
            centered.topMargin = centerY - centered.height / 2
            layoutParams = centered
        }
        params.container?.addView(this)
    }

    fun fitWidthToText() {
        // Blank text shrinks the view to zero size at the same top-left. Otherwise it is
        // re-measured with its current width as the limit.
        if (text.isBlank()) {
            FrameParams.setFrame(this, FrameParams(FrameParams.getFrame(this).topLeft, Size2()))
        } else {
            FrameParams.setFrame(
                this,
                FrameParams(FrameParams.getFrame(this).topLeft, BaseView.measureView(this, layoutParams.width))
            )
        }
    }

    override fun onClick(view: View) {
        // A selection of -1 at both ends is taken to mean the tap missed every link, so it goes to
        // the nearest clickable ancestor, such as an enclosing clickable row.
        if (view == this && movementMethod != null && selectionStart == -1 && selectionEnd == -1) {
            var parent: View? = getParent() as? View
            while (parent != null) {
                if (parent.isClickable) {
                    parent.performClick()
                    break
                }
                parent = parent.getParent() as? View
            }
        }
    }

    override fun setLines(lines: Int) {
        super.setLines(lines)
        // Only a positive count turns on end ellipsis; nothing here turns it off.
        if (lines > 0) {
            setEllipsize(TextUtils.TruncateAt.END)
        }
    }

    override fun setMaxLines(maxLines: Int) {
        super.setMaxLines(maxLines)
        if (maxLines > 0) {
            setEllipsize(TextUtils.TruncateAt.END)
        }
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // params.linkify is checked last, so empty text, which the superclass constructor may set
        // before params is assigned, never reads it.
        if (text != null && text.isNotEmpty() && params.linkify) {
            // Plain newlines become <br/> because HTML parsing treats them as spaces. List items
            // become a bullet and a line break.
            val htmlText = text.toString().replace("\n", "<br/>")
                .replace("<li>", "\u2022 ").replace("</li>", "<br/>")
            val data = if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(
                htmlText,
                Html.FROM_HTML_MODE_COMPACT
            ) else Html.fromHtml(htmlText)
            var length = data.length
            // Trailing newlines left by parsing are trimmed, e.g. "• a<br/>" ends as "• a".
            while (length > 0 && data[length - 1] == '\n') {
                length -= 1
            }
            val spannable = SpannableStringBuilder.valueOf(data.subSequence(0, length))
            for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                // The replacement span covers the same range. A click walks up from this view and
                // calls the first LinkClickListener found with the span's URL, or does nothing if
                // there is none.
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        var view: View? = this@LinkTextView
                        while (view != null) {
                            if (view is LinkClickListener) {
                                val listener = view as LinkClickListener
                                listener.onLinkClick(this@LinkTextView, Uri.parse(span.url))
                                break
                            }
                            view = view.parent as? View
                        }
                    }
                }, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannable.removeSpan(span)
            }
            super.setText(spannable, type)
        } else {
            super.setText(text, type)
        }
    }

    interface LinkClickListener {
        fun onLinkClick(view: LinkTextView, uri: Uri?)
    }

    open class Params() {
        constructor(context: Context?) : this()

        var text: String? = null
        var filePath: String? = null
        var linkify: Boolean = false
        var topMargin: Int? = null
        var layout: FrameParams? = null
        var maxLines: Int? = null
        var gravity: Int? = null
        var textSize: Float? = null
        var fontFamily: IconType = IconType.Unknown
        /**
         * Style 8 is the default theme style for font, size and color. lineSpacing is a multiplier
         * with no added spacing.
         */
        var fontStyle: Int = 8
        var textColor: Int? = null
        var lineSpacing: Float = 1.3f
        var typeface: Typeface? = null
        var container: ViewGroup? = null
        var horizontalMargin: Int? = null

        // Other names of the fields above.
        @JvmName("setMarginXValue") fun setMarginX(value: Int) { horizontalMargin = value }
        @JvmName("setGravityValue") fun setGravity(value: Int) { gravity = value }
    }

    /**
     * This subclass ignores its context. The companion factories below return plain Params with
     * defaults and also ignore the context.
     */
    class Parameters(context: Context? = null) : Params()

    companion object {
        // Other names of the parameters' constructor.
        fun Parameters(context: Context? = null): Params = Params()
        fun Builder(context: Context?) = Params()
        fun ViewFactory(context: Context?) = Params()
    }
}
