/*
 * Renders a text container as up to two labels inside the card's viewBox: a bold headline in the
 * primary color when the container's alignment is 2, and a linkified body label when it is 1.
 * initViews builds both labels once, and onContainerChanged then picks the text and fits each
 * visible label to the box width minus padding on both sides. It also shifts each visible label
 * right by that padding.
 */
package app.agenda

import android.content.Context
import android.view.View
import app.collections.StringUtils
import app.ui.theme.Theme
import app.widget.LinkTextView
import app.widget.StackContainer
import app.widget.ViewFactory
import app.model.Container
import com.alsator.template.valueObjects.ContainerText

class TextItemView(context: Context) : BaseCardView(context) {

    lateinit var labelText: LinkTextView
    lateinit var labelHeadline: LinkTextView

    override fun initViews() {
        super.initViews()

        val labelParams = ViewFactory.createParams(this.context)
        labelParams.container = viewBox
        labelParams.linkify = true
        labelText = LinkTextView(this.context, labelParams)

        val headlineParams = ViewFactory.createParams(this.context)
        headlineParams.container = viewBox
        headlineParams.typeface = Theme.boldTypeface
        labelHeadline = LinkTextView(this.context, headlineParams)
    }

    override fun onContainerChanged(newContainer: Container?) {
        // A container that is not ContainerText returns before any visibility is touched, so both
        // labels keep whatever state the previous bind left.
        val text = container as? ContainerText ?: return

        // Alignment 2 shows only the headline and alignment 1 shows only the body label; any other
        // value hides both.
        labelHeadline.visibility = if (text.alignment != 2) View.GONE else View.VISIBLE
        if (labelHeadline.visibility == View.VISIBLE) {
            // First non-blank of the text field and the caption.
            val headline = arrayOf(text.getAttribute("Text"), text.title)
                .firstOrNull { !StringUtils.isBlank(it) }
                ?.let { StringUtils.normalize(it) }
            // Width example: with a viewBox 300 wide and PADDING 16, the headline gets an
            // available width of 268.
            BaseCardView.fitLabelText(labelHeadline, headline, viewBox.bounds.width - StackContainer.PADDING * 2)
            // Both labels use a vertical offset of 0, since the alignment checks never let them be
            // visible together.
            labelHeadline.frame = labelHeadline.bounds.offset(StackContainer.PADDING, 0)
            labelHeadline.setTextColor(Theme.colorPrimaryDefault)
            labelHeadline.visibility = View.VISIBLE
        }

        labelText.visibility = if (text.alignment == 1) View.VISIBLE else View.GONE
        if (labelText.visibility == View.VISIBLE) {
            // This is the same pick as the headline: the "Text" attribute wins unless it is blank,
            // then the title is used, and if both are blank the caption is null.
            val caption = arrayOf(text.getAttribute("Text"), text.title)
                .firstOrNull { !StringUtils.isBlank(it) }
                ?.let { StringUtils.normalize(it) }
            BaseCardView.fitLabelText(labelText, caption, viewBox.bounds.width - StackContainer.PADDING * 2)
            labelText.frame = labelText.bounds.offset(StackContainer.PADDING, 0)
            labelText.visibility = View.VISIBLE
        }
    }
}
