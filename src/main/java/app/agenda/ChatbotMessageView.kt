/*
 * Extends the chat message card for chatbot messages with a tap-to-answer overlay, a free-text
 * answer field with a send button, an optional icon beside the text, and a thinking animation.
 * Every container change first hides these extras, stops the animation and cancels any pending
 * delayed reveal, then rebuilds the card from the ContainerChatbotMessage. An automatic message
 * shows only the animation for 1500 ms and is then assigned again with automatic cleared, so it
 * takes the normal path. Answers go out through response.dispatch: each edit calls it with true to
 * set the send button's enabled state, and clicks call it with false.
 */
package app.agenda

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.Gravity
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LabeledEditText
import app.widget.LinkTextView
import app.widget.LoadingView
import app.widget.Point2
import app.widget.StackContainer
import com.alsator.template.valueObjects.ContainerChatbot
import com.alsator.template.valueObjects.ContainerChatbotMessage

class ChatbotMessageView(context: Context) : ChatMessageView(context) {
    lateinit var labelIcon: LinkTextView
    lateinit var buttonAnswer: CustomButton
    lateinit var textViewAnswer: LabeledEditText
    lateinit var textViewAnswerButtonSend: CustomButton
    lateinit var viewThinking: LoadingView
    /**
     * Handler of the last scheduled reveal, kept so the next container change can cancel it before
     * it fires.
     */
    private var handler: Handler? = null

    override fun initViews() {
        super.initViews()

        val labelIconParameters: LinkTextView.Parameters = LinkTextView.Parameters()
        labelIconParameters.container = viewBox
        labelIconParameters.fontFamily = IconFont.IconType.Image
        labelIconParameters.textSize = Theme.textSizeDefault
        labelIconParameters.textColor = Theme.colorPrimaryDefault
        labelIconParameters.gravity = Gravity.CENTER
        labelIcon = LinkTextView(context, labelIconParameters)
        // Fixed 20 dp square at the origin; for type 1 answers onContainerChanged shifts it right
        // by StackContainer.PADDING.
        BaseView.setViewFrame(labelIcon, FrameParams(0, 0, Theme.ThemeHelper.dpToPx(context, 20.0f), Theme.ThemeHelper.dpToPx(context, 20.0f)))

        val answerParameters: CustomButton.Parameters = CustomButton.Parameters()
        // Added to the card itself rather than viewBox, so that updateFrameHeight can give it
        // viewBox's frame and it can lie over the whole bubble as one tap target.
        answerParameters.container = this
        answerParameters.type = 1
        buttonAnswer = CustomButton(context, answerParameters)
        buttonAnswer.setOnClickListener(this)
        val textViewAnswerParameters: LabeledEditText.EditParameters = LabeledEditText.EditParameters()
        textViewAnswerParameters.container = viewBox
        textViewAnswerParameters.labelType = 2
        textViewAnswer = LabeledEditText(context, textViewAnswerParameters)
        // Each edit reaches afterTextChanged, which re-runs onLoaded to refresh the send button's
        // enabled state.
        textViewAnswer.addTextChangedListener(this)
        val buttonSendParameters: CustomButton.Parameters = CustomButton.Parameters()
        buttonSendParameters.container = viewBox
        buttonSendParameters.type = 6
        buttonSendParameters.icon = IconFont.IconType.PaperPlaneTop
        buttonSendParameters.margin = Theme.paddingLarge
        buttonSendParameters.textColor = Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1)
        textViewAnswerButtonSend = CustomButton(context, buttonSendParameters)
        textViewAnswerButtonSend.setOnClickListener(this)
        val loadingViewParameters: LoadingView.LoadingParameters = LoadingView.LoadingParameters()
        loadingViewParameters.size = (Theme.paddingLarge * 2)
        viewThinking = LoadingView(context, loadingViewParameters)
        viewBox.addView(viewThinking)
    }

    override fun afterTextChanged(s: Editable) {
        onLoaded()
    }

    override fun onLoaded() {
        super.onLoaded()
        // The check runs only while the answer row is shown; with no response on the message the
        // button stays disabled.
        if (textViewAnswerButtonSend.getVisibility() == View.VISIBLE) {
            var enabled: Boolean = false
            val message = container as? ContainerChatbotMessage
            if (message?.response != null) {
                // Called with true here and with false on click; the Boolean it returns here
                // becomes the send button's enabled state, so whether empty or null text may be
                // sent is decided by dispatch.
                enabled = message.response!!.dispatch(textViewAnswer.getText()?.toString(), true)
            }

            textViewAnswerButtonSend.setEnabled(enabled)
        }
    }

    override fun onContainerChanged(container: Container?) {
        super.onContainerChanged(container)

        // Reset to a neutral state first, since the view may have shown a different message with
        // other answer widgets.
        labelIcon.setVisibility(View.GONE)
        buttonAnswer.setVisibility(View.GONE)
        textViewAnswer.setVisibility(View.GONE)
        textViewAnswerButtonSend.setVisibility(View.GONE)

        viewThinking.setAnimating(false)
        // Drops any reveal still pending for the previous message, so it cannot reassign a stale
        // container to this view when its 1500 ms run out.
        handler?.removeCallbacksAndMessages(null)

        val message: ContainerChatbotMessage? = this.container as? ContainerChatbotMessage
        if (message == null) {
            return
        }

        if (message.automatic) {
            // Children of both the bubble and the card are gathered, so the answer overlay and
            // everything inside the bubble are hidden alike.
            val viewsToHide: ArrayList<View> = ArrayList<View>()

            for (i in 0 until viewBox.getChildCount()) {
                viewsToHide.add(viewBox.getChildAt(i))
            }

            for (i in 0 until getChildCount()) {
                viewsToHide.add(getChildAt(i))
            }

            for (view in viewsToHide) {
                // The sender photo stays visible during the thinking phase.
                if (view === _viewPhoto) {
                    continue
                }

                val thumbnail: FileThumbnailView? = view as? FileThumbnailView
                // Thumbnails that hold a file are cleared and reloaded so they drop the previous
                // image instead of only being hidden.
                if (thumbnail?.file != null) {
                    thumbnail.file = null
                    thumbnail.reload()
                }

                view.setVisibility(View.GONE)
            }

            // Offsetting by minus topMargin moves the bubble to top 0; with a top margin of 12 the
            // frame moves up by 12.
            viewBox.setFrame(viewBox.frame.offset(0, -viewBox.frame.topMargin))
            // The loop may have hidden viewBox itself as one of the card's children, so it is
            // shown again to host the animation.
            viewBox.setVisibility(View.VISIBLE)

            viewThinking.setAnimating(true)
            // Centred horizontally in the bubble with its top edge at y 0: a loader 40 px tall
            // gets centre y 20.
            viewThinking.setCenter(Point2(viewBox.bounds.center.x, viewThinking.frame.height / 2))

            // Show the actual message once the thinking animation has run for a moment, sized anew
            // through the container setter; then the conversation goes on
            handler = Handler(Looper.getMainLooper())
            handler!!.postDelayed({
                // automatic must be cleared before re-entering. Otherwise this branch runs again
                // and reschedules itself forever. Only the card that clears it asks for the next
                // step, should a list still hold a second card of the same message.
                val thinking = message.automatic
                message.automatic = false
                this.container = message
                if (thinking) message.question?.dispatch(null, false)
            }, 1500)
            return
        }

        // Without an answer the card keeps the base class layout, with every extra hidden.
        val answer: ContainerChatbot.Answer? = message.answer
        if (answer == null) {
            return
        }

        viewBox.setVisibility(View.VISIBLE)
        viewBox.layoutAtOrigin()
        // White fill with a 1 dp primary-colour border and large corner radius marks answer
        // bubbles.
        BaseView.applyBackground(viewBox, Color.WHITE, Theme.ThemeHelper.dpToPx(context, 1.0f), Theme.colorPrimaryDefault, Theme.radiusLarge, null)

        _labelText.setTextColor(Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1))

        // Type 2 is a free-text answer: field on the left and send button on the right, both
        // placed below the bubble's current content.
        if (answer.type == 2) {
            // Left edge of the send button is viewBox width minus PADDING minus its width, e.g.
            // 300 − 10 − 40 = 250.
            textViewAnswerButtonSend.setFrame(textViewAnswerButtonSend.bounds.offset(viewBox.bounds.width - StackContainer.PADDING - textViewAnswerButtonSend.frame.width, 0))
            textViewAnswerButtonSend.setVisibility(View.VISIBLE)

            // The field starts at y = viewBox height, below the content laid out so far, and spans
            // from PADDING to paddingLarge left of the button; with the numbers above and
            // paddingLarge 8 its width is 250 − 8 − 10 = 232.
            BaseView.setViewFrame(
                textViewAnswer,
                FrameParams(
                    StackContainer.PADDING,
                    viewBox.bounds.height,
                    textViewAnswerButtonSend.frame.leftMargin - Theme.paddingLarge - StackContainer.PADDING,
                    BaseView.getViewFrame(textViewAnswer).height
                )
            )

            textViewAnswer.setVisibility(View.VISIBLE)
            // Align the send button with the bottom edge of the answer field
            val answerFrame = BaseView.getViewFrame(textViewAnswer)
            textViewAnswerButtonSend.setFrame(
                textViewAnswerButtonSend.bounds.offset(
                    textViewAnswerButtonSend.frame.leftMargin,
                    (answerFrame.topMargin + answerFrame.height - textViewAnswerButtonSend.frame.height) + textViewAnswerButtonSend.parameters.margin - StackContainer.PADDING
                )
            )
        } else if (answer.type == 1) {
            // Type 1 is a tap answer: the overlay button covers the bubble, optionally with an
            // icon before the text.
            if (answer.iconCode != null) {
                labelIcon.setText(answer.iconCode)
                BaseView.setViewFrame(labelIcon, BaseView.getViewFrame(labelIcon).offset(StackContainer.PADDING, 0))
                // Falls back to the primary colour, and on the next line to a transparent
                // background, when the answer sets none.
                labelIcon.setTextColor(if (answer.iconColor != null) answer.iconColor!! else Theme.colorPrimaryDefault)
                BaseView.applyBackground(labelIcon, if (answer.iconBackgroundColor != null) answer.iconBackgroundColor!! else Color.TRANSPARENT, 0, 0, Theme.radiusLarge, null)

                labelIcon.setVisibility(View.VISIBLE)

                // The text is refitted to the width right of the icon: for a 300 px bubble,
                // PADDING 10, icon at 10 with width 20 and paddingLarge 8, that is 300 − 10 − 30 −
                // 8 = 252, and it is then shifted right by 30 + 8 = 38.
                if (_labelText.getVisibility() == View.VISIBLE) {
                    val iconFrame = BaseView.getViewFrame(labelIcon)
                    fitLabelText(_labelText, message.text, viewBox.bounds.width - StackContainer.PADDING - (iconFrame.leftMargin + iconFrame.width) - Theme.paddingLarge)

                    val iconFrameAfterFit = BaseView.getViewFrame(labelIcon)
                    BaseView.setViewFrame(_labelText, BaseView.getViewFrame(_labelText).offset(iconFrameAfterFit.leftMargin + iconFrameAfterFit.width + Theme.paddingLarge, 0))
                }
            }

            buttonAnswer.setVisibility(View.VISIBLE)
            // Empty frame for now; updateFrameHeight copies viewBox's frame onto it once heights
            // are updated.
            buttonAnswer.setFrame(FrameParams())
        }
    }

    /**
     * Runs after the base class sizes the card, so visible extras are repositioned against the
     * resulting frames.
     */
    override fun updateFrameHeight() {
        super.updateFrameHeight()

        if (buttonAnswer.getVisibility() == View.VISIBLE) {
            buttonAnswer.setFrame(viewBox.frame)
        }

        if (textViewAnswerButtonSend.getVisibility() == View.VISIBLE) {
            textViewAnswerButtonSend.setFrame(textViewAnswerButtonSend.frame.offset(0, textViewAnswerButtonSend.parameters.margin))
        }
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        val message: ContainerChatbotMessage? = container as? ContainerChatbotMessage
        if (message == null) {
            return
        }

        // Send passes the typed text and the overlay passes null, both with false, unlike the true
        // used by the onLoaded check; messages without a response ignore clicks.
        if (button === textViewAnswerButtonSend) {
            if (message.response != null) {
                message.response!!.dispatch(textViewAnswer.getText()?.toString(), false)
            }
        } else if (button === buttonAnswer) {
            if (message.response != null) {
                message.response!!.dispatch(null, false)
            }
        }
    }
}
