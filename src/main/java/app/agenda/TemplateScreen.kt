/*
 * Base screen bound to a Container. setData stores the container with a fresh ItemNavigation,
 * initViews optionally builds a scroll view and a centered title, and finishCreate adds back and
 * share nav buttons when the container's commands answer true to a probe dispatch. Lifecycle hooks
 * forward to the matching container commands. load also registers the screen as a change listener,
 * which onDisposeEvent removes, and button or link taps dispatch the back, share and link
 * commands. Keyboard events store or clear keyboardOffset and relayout the scroll view through
 * computeScrollBounds, which subclasses may override to carve out space.
 */
package app.agenda

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.VerticalScrollWatcher
import app.widget.ViewFactory
import app.model.Container
import app.model.NavUtils
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

@SuppressLint("ViewConstructor")
open class TemplateScreen(
    container: Container,
    frame: FrameParams,
    context: Context
) : BaseView(context, frame, container), NavUtils.Observer, VerticalScrollWatcher.VerticalScrollListener, BaseView.ViewListener, PropertyChangeListener, LinkTextView.LinkClickListener {

    /**
     * Records the nav bar's left, title and right slots. setData replaces it with a new instance,
     * and finishCreate fills the back and share slots only while they are null, so a subclass that
     * claims a slot in initViews keeps its own view.
     */
    class ItemNavigation {
        var backButton: View? = null
        var backTag: String? = null
        var backOffset = 0

        var labelView: View? = null
        var labelText: String? = null

        var shareButton: View? = null
        var shareTag: String? = null
        var shareOffset = 0

        // The navigation bar's names of the fields above: left item, title and right item, each
        // with its key and its offset (the *Offset fields hold the button's margin).
        val leftView get() = backButton
        val leftKey get() = backTag
        val leftOffset get() = backOffset
        val titleView get() = labelView
        val titleKey get() = labelText
        val rightView get() = shareButton
        val rightKey get() = shareTag
        val rightOffset get() = shareOffset
    }
    companion object {
        fun createNavButton(
            screen: TemplateScreen,
            icon: IconFont.IconType? = null,
            label: String? = null
        ): CustomButton {
            // An icon takes precedence, so when both are given the label is ignored. With neither,
            // the result is a type 1 button with no other parameters set.
            return if(icon != null) {
                val params = CustomButton.Parameters()
                params.type = 6
                params.icon = icon
                params.textSize = Theme.textSizeMedium
                params.textColor = Theme.getTextColor(Theme.TextColor.Background1)
                params.margin = Theme.paddingSmall
                screen.createButton(params)
            } else if(label != null) {
                val params = CustomButton.Parameters()
                params.type = 4
                params.text = label
                params.margin = Theme.paddingSmall
                params.textColor = Theme.colorPrimaryDefault
                screen.createButton(params)
            } else {
                val params = CustomButton.Parameters()
                params.type = 1
                screen.createButton(params)
            }
        }
    }

    lateinit var container: Container
    lateinit var itemNavigation: ItemNavigation

    var _itemNavigationLabelTitle: LinkTextView? = null
    var _baseTemplateButtonBack: CustomButton? = null
    var _baseTemplateButtonShare: CustomButton? = null

    var _viewScroll: VerticalScrollWatcher? = null
    var _viewScrollContent: BaseView? = null

    /**
     * The keyboard height stored by onKeyboardShown, or 0 when none is stored; computeScrollBounds
     * subtracts it from the scroll height.
     */
    var keyboardOffset = 0

    override fun initViews() {
        super.initViews()
        isClickable = true
        setBackgroundColor(Theme.colorSurface)
        if(isScrollEnabled()) {
            _viewScroll = VerticalScrollWatcher(context).apply {
                // Index 0 puts the scroll view beneath every child added later, such as the title
                // and the nav buttons.
                this@TemplateScreen.addView(this, 0)
                layoutParams = computeScrollBounds()
            }
            _viewScrollContent = BaseView(context).apply {
                _viewScroll!!.addView(this)
                setFrame(FrameParams.frameFromLayoutParams(_viewScroll!!))
            }
        }

        getLabelText()?.let { labelText ->
            _itemNavigationLabelTitle = ViewFactory.createLinkParams(context).run {
                fontStyle = Typeface.BOLD
                text = labelText
                maxLines = 1
                gravity = Gravity.CENTER
                LinkTextView(context, this)
            }.apply {
                itemNavigation.labelView = this
                itemNavigation.labelText = labelText
                val top = Theme.marginMedium / 2
                FrameParams.getFrame(this).also {
                    // Centers the title on x 0 and y marginMedium / 2; for example, width 120,
                    // height 20 and marginMedium 16 give left -60 and top -2.
                    it.leftMargin = 0 - (it.width / 2)
                    it.topMargin = top - (it.height / 2)
                    setLayoutParams(it)
                }
            }
        }
    }

    final override fun finishCreate() {
        super.finishCreate()
        if(hasNavButtons()) {
            // A missing command or any result other than true adds no back button.
            if (itemNavigation.backButton == null && container.backCommand?.dispatch(null, true) == true) {
                _baseTemplateButtonBack = createNavButton(screen = this, icon = IconFont.IconType.ArrowLeft)
                itemNavigation.backButton = _baseTemplateButtonBack
                itemNavigation.backTag = "8957f592"
                itemNavigation.backOffset = _baseTemplateButtonBack!!.parameters.margin
            }
            if (itemNavigation.shareButton == null && container.shareCommand?.dispatch(null, true) == true) {
                _baseTemplateButtonShare = createNavButton(screen = this, icon = IconFont.IconType.ShareFromSquare)
                _baseTemplateButtonShare!!.iconColor = Theme.colorPrimaryDefault
                itemNavigation.shareButton = _baseTemplateButtonShare
                itemNavigation.shareTag = "061f0ee9"
                itemNavigation.shareOffset = _baseTemplateButtonShare!!.parameters.margin
            }
        }
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        // Every view event, not only keyboard changes, reapplies the scroll bounds; without a
        // scroll view this does nothing.
        _viewScroll?.layoutParams = computeScrollBounds()
    }

    open fun hasNavButtons(): Boolean {
        return true
    }

    /**
     * Shrinks the height by keyboard offset, paddingLarge and topMargin. Example: height 800, top
     * 0, keyboard 300, mode 1, marginLarge 24, insetBottom 16, paddingLarge 16 gives
     * offset 260 and height 524.
     */
    open fun computeScrollBounds(): FrameParams {
        var offset = keyboardOffset
        if(offset > 0) {
            // While the keyboard is up, mode 1 gives marginLarge plus insetBottom of the keyboard
            // height back to the scroll area.
            if(container.mode == 1) {
                offset -= Theme.marginLarge + Theme.insetBottom
            }
        } else {
            // With no keyboard, mode 2 still reserves insetBottom: with 16 each, offset 0 becomes
            // 16, and the height loses 32 plus topMargin.
            if(container.mode == 2) {
                offset += Theme.insetBottom
            }
        }
        val parts = offset + Theme.paddingLarge
        return bounds.also {
            it.height = it.height - parts - it.topMargin
        }
    }

    open fun getLabelText(): String? {
        return container.title
    }

    fun hideKeyboard() {
        // Returns early when no keyboard height is recorded. This includes screens without a
        // scroll view, because onKeyboardShown never stores a height for them.
        if (keyboardOffset == 0) {
            return
        }
        // onKeyboardHidden ignores its argument. This clears keyboardOffset and relayouts the scroll
        // view.
        onKeyboardHidden(keyboardOffset)
        (context as? Activity)?.currentFocus?.let { currentFocus ->
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(
                    currentFocus.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            // Focus then moves onto the screen itself, off the text field. The soft keyboard is
            // hidden only for an Activity context with a focused view; otherwise only the offset
            // is cleared.
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    open fun isScrollEnabled(): Boolean {
        return true
    }

    open fun hasScrollView(): Boolean {
        return _viewScroll != null
    }

    open fun onPauseEvent() {
        // Lifecycle hooks dispatch their command with false, false, while load and the taps pass
        // null or the URI with false.
        container.releaseCommand?.dispatch(false, false)
    }

    open fun onHideEvent() {
        visible = false
        container.hideCommand?.dispatch(false, false)
        // Dismisses any open keyboard, so a hidden screen keeps no stored keyboardOffset.
        hideKeyboard()
    }

    open fun onShowEvent() {
        visible = true
        container.attachCommand?.dispatch(false, false)
    }

    /**
     * Undoes the addChangeListener registration made in load.
     */
    open fun onDisposeEvent() {
        loaded = false
        container.removeChangeListener(this)
        container.cancelCommand?.dispatch(false, false)
    }

    override fun onButtonClick(button: View) {
        // Hides the keyboard on every tap, then matches buttons by identity, so only the buttons
        // made in finishCreate are handled here. Subclasses compare their own buttons after
        // calling super.
        hideKeyboard()
        if(button === _baseTemplateButtonBack) {
            container.backCommand?.dispatch(null, false)
        } else if(button === _baseTemplateButtonShare) {
            container.shareCommand?.dispatch(null, false)
        }
    }
    
    final override fun onModelChanged(
        observable: NavUtils,
        key: String?
    ) {

    }

    final override fun onFocusChange(
        v: View,
        hasFocus: Boolean
    ) {
        // Losing focus clears the current field. Gaining focus records the view only when it is an
        // EditText; any other view leaves the previous value in place.
        if(!hasFocus) {
            _textFieldCurrent = null
            return
        }
        when (v) {
            is EditText -> {
                _textFieldCurrent = v
            }
            else -> {

            }
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Final and empty, like onTextChanged, onModelChanged and onScrollStopped, so subclasses can
     * hook only afterTextChanged and onScrolled.
     */
    final override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {

    }

    final override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {

    }

    override fun onScrolled(watcher: VerticalScrollWatcher?) {
    }

    final override fun onScrollStopped() {

    }

    override fun setData(data: Any?) {
        // Each call starts a fresh ItemNavigation, dropping any slots filled for earlier data. It
        // must run before initViews, which reads container and itemNavigation.
        itemNavigation = ItemNavigation()
        // Throws for null or for a non-Container, before dataCommand is dispatched.
        container = data as Container
        container.dataCommand?.dispatch(false, false)
    }

    final override fun onKeyboardHidden(keyboardHeight: Int) {
        if(!hasScrollView()) {
            return
        }
        // Only a recorded height triggers a relayout, so repeated hide events do nothing.
        if(keyboardOffset == 0) {
            return
        }
        keyboardOffset = 0
        onViewEvent(BaseView.ViewEvent.KeyboardChanged)
    }

    /**
     * Records a height only while none is stored. Further heights are ignored until onKeyboardHidden
     * resets it.
     */
    final override fun onKeyboardShown(keyboardHeight: Int) {
        // Screens without a scroll view ignore the keyboard and keep keyboardOffset at 0.
        if(!hasScrollView()) {
            return
        }
        if(keyboardOffset > 0) {
            return
        }
        keyboardOffset = keyboardHeight
        onViewEvent(BaseView.ViewEvent.KeyboardChanged)
    }

    override fun load() {
        super.load()
        container.loadCommand?.dispatch(null, false)
        container.addChangeListener(this)
        onLoaded()
    }

    override fun onLinkClick(label: LinkTextView, uri: Uri?) {
        // Forwards the URI unchanged to linkCommand, including null.
        container.linkCommand?.dispatch(uri, false)
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
    }
}
