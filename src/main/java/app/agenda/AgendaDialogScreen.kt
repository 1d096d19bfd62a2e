/*
 * Shows a short banner confirming whether an agenda item was added or removed, with its color and
 * icon chosen by _agendaDialog.expanded. setData must supply the DialogAgenda before initViews
 * runs. initViews builds an icon label, a linked message beside it and a button laid over the
 * message, then shrinks the frame to a bottom-anchored strip kept in _frameVisible. load and
 * moveToHiddenFrame push that strip down out of view, and moveToShownFrame restores it.
 * onShowEvent schedules HideAfterDelay four seconds later.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.util.HideAfterDelay
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.ViewFactory
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.DialogAgenda
import com.alsator.template.valueObjects.DialogBase
import kotlin.math.max

@SuppressLint("ViewConstructor")
class AgendaDialogScreen(
    base: DialogBase,
    frame: FrameParams,
    context: Context
) : DialogTemplate(base, frame, context) {
    /**
     * Set only by setData; initViews and onButtonClick read it, so calling either one earlier
     * throws.
     */
    lateinit var _agendaDialog: DialogAgenda
    lateinit var _buttonAgenda: CustomButton
    /**
     * The visible strip frame is computed once in initViews. load, moveToHiddenFrame and
     * moveToShownFrame all depend on it, so initViews must run before any of them.
     */
    private lateinit var _frameVisible: FrameParams

    override fun initViews() {
        super.initViews()
        getFrame().let {
            val padding: Int = Theme.paddingLarge
            setFrame(it.inset(padding, padding))
        }

        applyBackground(if(_agendaDialog.expanded) {
            Color.rgb(85, 205, 140)
        } else {
            Color.rgb(245, 110, 105)
        }, radius = Theme.radiusLarge)

        val linkTextView: LinkTextView =
            ViewFactory.createLinkParams(context).run {
                container = this@AgendaDialogScreen
                horizontalMargin = Theme.paddingLarge
                textSize = Theme.textSizeTiny
                fontFamily = if(_agendaDialog.expanded) {
                    IconFont.IconType.CircleCheck
                } else {
                    IconFont.IconType.CircleXmark
                }
                textColor = if(_agendaDialog.expanded) {
                    Color.rgb(221, 245, 232)
                } else {
                    Color.rgb(253, 226, 225)
                }
                LinkTextView(context, this)
            }

        val linkTextViewContent = ViewFactory.createLinkParams(context).run {
            container = this@AgendaDialogScreen
            FrameParams.getFrame(linkTextView).run {
                // Places the message to the right of the icon with a paddingLarge gap, and leaves
                // paddingLarge free at the right. Example: bounds width 400, icon left 16 and
                // width 24, and padding 16 give left 56 and width 400 - 40 - 32 = 328.
                layout = FrameParams(
                    leftMargin + width + Theme.paddingLarge,
                    0,
                    bounds.width - (leftMargin + width) - (Theme.paddingLarge * 2),
                    99999
                )
            }
            typeface = Theme.getBoldTypeface()
            textSize = Theme.textSizeTiny
            text = resources.getString(if(_agendaDialog.expanded) {
                R.string.session_dialog_agenda_added
            } else {
                R.string.session_dialog_agenda_removed
            })
            textColor = Color.rgb(65, 65, 65)
            linkify = true
            LinkTextView(context, this)
        }

        // The strip height is the taller label plus paddingLarge; for example, an icon of 24 and a
        // message of 60 give 76.
        _frameVisible = getFrame().apply {
            height = max(
                linkTextView.frame.height,
                linkTextViewContent.frame.height
            )
            height += Theme.paddingLarge
        }
        getFrame().let {
            // Bottom-aligns the strip with the inset frame: top 104 and height 600 end at 704, so
            // a strip 76 tall starts at 628.
            _frameVisible.topMargin = (it.topMargin + it.height) - _frameVisible.size.height
        }
        // Lifts the banner by max(insetBottom, paddingLarge) + marginLarge. Example: 16 and
        // 24 move 628 to 588.
        _frameVisible.topMargin -= max(
            Theme.insetBottom,
            Theme.paddingLarge
        ) + Theme.marginLarge
        setFrame(_frameVisible)

        // Keeps each label's horizontal center and moves it vertically onto the strip's center;
        // for example, center y 38 and height 60 give topMargin 8.
        FrameParams.centerOf(linkTextView)!!.x.let { left ->
            val top = bounds.center.y
            FrameParams.getFrame(linkTextView).also {
                it.leftMargin = left - (it.width / 2)
                it.topMargin = top - (it.height / 2)
                linkTextView.layoutParams = it
            }
        }
        FrameParams.centerOf(linkTextViewContent)!!.x.let { left ->
            val top = bounds.center.y
            FrameParams.getFrame(linkTextViewContent).also {
                it.leftMargin = left - (it.width / 2)
                it.topMargin = top - (it.height / 2)
                linkTextViewContent.layoutParams = it
            }
        }

        _buttonAgenda = createButton(CustomButton.Parameters().apply {
            container = this@AgendaDialogScreen
            type = 1
        }).apply {
            // The negative inset grows the button paddingLarge past the message on every side, so
            // taps around the text also hit it.
            setFrame(linkTextViewContent.frame.inset(
                -Theme.paddingLarge,
                -Theme.paddingLarge
            ))
        }
    }

    override fun isScrollEnabled(): Boolean {
        return false
    }

    override fun onShowEvent() {
        super.onShowEvent()
        // Runs on the main looper after 4000 ms, and each show event posts one such task.
        Handler(Looper.getMainLooper()).postDelayed(HideAfterDelay(1, this), 4000L)
    }

    override fun moveToHiddenFrame() {
        // Shifts the frame down by _frameSource.height minus the visible top. moveToShownFrame
        // restores _frameVisible.
        setFrame(getFrame().offset(0, _frameSource.height - _frameVisible.topMargin))
    }

    override fun moveToShownFrame() {
        setFrame(_frameVisible)
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        // Only the overlay button dispatches header2; when header2 is null, the tap does nothing
        // beyond super.
        if(button == _buttonAgenda) {
            _agendaDialog.header2?.dispatch(null, false)
        }
    }

    override fun setData(data: Any?) {
        super.setData(data)
        // Throws for null or for any type other than DialogAgenda.
        _agendaDialog = data as DialogAgenda
    }

    override fun load() {
        super.load()
        // Starts from the same shifted position that moveToHiddenFrame applies.
        setFrame(getFrame().offset(0, _frameSource.height - _frameVisible.topMargin))
    }
}
