/*
 * Hosts the screen stack inside a chrome made of a navigation bar, a tab bar and dialog and busy
 * overlays. It mirrors the model's eventQueue of containers as a list of TemplateScreen views, one
 * per container, and keeps the navigation bar items and tab buttons in step with them. Stack
 * pushes and pops go through scheduleUpdate into updateTemplates, which diffs the queue against
 * the templates, builds screens for new containers and parks leaving screens in templatesToRemove.
 * Animated changes run in three steps: prepareTransition and animateNavigation step 1 set start
 * positions, the Runnable given to the transition applies step 2, and the end action runs step 3
 * and finishPendingTransitions. finishPendingTransitions settles lifecycle events from the visible
 * and loaded flags, which hideOverlay, showOverlay and unregisterObservers set.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import app.agenda.AttendeesListView
import app.agenda.ContainerListTemplate
import app.agenda.DashboardScreen
import app.agenda.FeedPostTemplate
import app.agenda.HomeNotificationsTemplate
import app.agenda.InboxChatTemplate
import app.agenda.LoginPage
import app.agenda.MessageComposeView
import app.agenda.MessageEditView
import app.agenda.PasswordPage
import app.agenda.PdfPage
import app.agenda.PhotoboothShareView
import app.agenda.PhotoboothView
import app.agenda.PictureGalleryView
import app.agenda.ProfileScreen
import app.agenda.ScannerView
import app.agenda.SessionDaysView
import app.agenda.SessionDetailPage
import app.agenda.TemplateScreen
import app.agenda.TermsView
import app.agenda.TicketQrView
import app.agenda.UserNavigationPage
import app.agenda.WebsiteView
import app.agenda.WelcomeStepView
import app.core.MainViewModel
import app.handlers.ReloadTask
import app.inbox.text.UserFields
import app.model.Container
import app.model.ContainerStack
import app.model.NavUtils
import app.ui.DeferredAction
import app.ui.ViewUpdateTask
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BadgeView
import app.widget.BaseView
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.ViewTransition
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.ContainerWizardWelcome
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import kotlin.math.max
import kotlin.math.min
import app.agenda.WizardNotificationsView

/**
 * A full-screen view that owns the template screens and the bar chrome around them. It listens to
 * the model as a NavUtils.Observer, to the eventQueue stack as a ContainerStack.Listener, and to
 * navigation property changes as a PropertyChangeListener.
 */
@SuppressLint("ViewConstructor")
class TabBarView(context: Context, model: MainViewModel) : ModelView(context, FrameParams(), model), NavUtils.Observer, ContainerStack.Listener<Container>, PropertyChangeListener {
    
    // The chrome, set up by DeferredAction once the view has a size.
    @JvmField var attached: Boolean = false
    /**
     * Whole size of this view at origin 0,0, replaced on each onSizeChanged. The dialog and busy
     * overlay frames and the frames of mode 3 and 4 templates come from it.
     */
    @JvmField var contentFrame: FrameParams = FrameParams()

    @JvmField var background: BaseView? = null
    lateinit var navigationBar: BaseView

    /**
     * The tab button height is this minus the bottom of the separator, that is, its topMargin plus
     * its height.
     */
    @JvmField var barHeight: Int = 0
    lateinit var tabBar: BaseView

    lateinit var tabBarSeparator: BaseView

    /**
     * Index i holds the button for model.navigation.tabs[i]. updateTabSelection and onButtonClick
     * rely on this pairing.
     */
    private val tabButtons: ArrayList<TabButton> = ArrayList()
    lateinit var dialog: DialogOverlay
    lateinit var busyView: BusyOverlay

    // The activity's names of the life cycle below.
    val isResumed: Boolean
        get() = visible
    val isLoaded: Boolean
        get() = loaded
    /**
     * Pausing clears visible and resuming sets it before the attached check, so the flag is
     * correct even if the chrome is built later.
     */
    fun pause() = hideOverlay()
    fun resume() = showOverlay()
    /**
     * Stopping clears loaded, so the finishPendingTransitions it runs disposes every loaded
     * template, the top one included.
     */
    fun stop() = unregisterObservers()

    /**
     * Screens in the same order as model.eventQueue. The last one is the top, and it is the only
     * one finishPendingTransitions leaves visible.
     */
    private val templates: ArrayList<TemplateScreen> = ArrayList()
    /**
     * Screens already dropped from templates but still on screen for an outgoing transition.
     * finishPendingTransitions hides, detaches and disposes them, and empties this list.
     */
    private val templatesToRemove: ArrayList<TemplateScreen> = ArrayList()

    /**
     * Once the chrome exists, resizes the dialog and busy overlays to the whole content area on
     * every view event.
     */
    override fun onViewEvent(event: BaseView.ViewEvent) {
        if (!attached) {
            return
        }

        dialog.frame = contentFrame
        busyView.frame = contentFrame
    }

    override fun onLoaded() {
        updateTabSelection(false)
    }

    /**
     * Replaces all tab buttons with one per navigation tab, splitting tabBar's width evenly. With
     * a 1080 px bar and 4 tabs, each button is 270 px wide at x 0, 270, 540 and 810. Integer
     * division leaves any remainder empty at the right edge: 2 px for 7 tabs. Colours are set
     * first, so they apply even when there are no tabs.
     */
    fun rebuildTabs() {

        tabBar.setBackgroundColor(Theme.getIconColor(2))
        tabBarSeparator.setBackgroundColor(Theme.getShadowColor(2))

        val buttons = tabButtons
        for (button in buttons) {
            // Old buttons must be detached before the list is cleared, or they would stay inside
            // tabBar.
            button.removeSelf()
        }
        buttons.clear()

        // With no tabs the bar stays empty, and the division by the tab count below is never
        // reached.
        if (model.navigation.tabs.isEmpty()) {
            return
        }

        val width = tabBar.bounds.width / model.navigation.tabs.size

        for (i in 0 until model.navigation.tabs.size) {

            val buttonFrame = FrameParams(i * width, 0, width, barHeight - (tabBarSeparator.frame.topMargin + tabBarSeparator.frame.height))
            val button = TabButton(context, buttonFrame, model.navigation.tabs[i])

            tabBar.addView(button)
            buttons.add(button)

            // Clicks come back through onButtonClick, which finds the tab by the button's index.
            button.setOnClickListener(this)

        }

        // New buttons start unselected and without badges, so selection and badges are applied
        // here.
        updateTabSelection(false)

    }

    /**
     * Walks the tree depth first, parent before children, adding every BaseView found, including
     * those nested inside plain ViewGroups.
     */
    fun collectBaseViews(view: View, list: ArrayList<BaseView>) {
        
        // Skips this view itself. Otherwise onKeyboardHidden and onKeyboardShown would call back
        // into themselves.
        if (view !== this && view is BaseView) {
            list.add(view)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectBaseViews(view.getChildAt(i), list)
            }
        }
    }

    /**
     * Shows or hides the status bar by toggling FLAG_FULLSCREEN on the activity window; the bar
     * counts as shown while the flag is clear. Returns without effect when there is no activity or
     * window, or when the state already matches, so repeated calls with the same value leave the
     * window alone.
     */
    fun setStatusBarVisible(visible: Boolean) {

        val activity = MainActivity.instance ?: return
        val window = activity.window ?: return

        val currentWindow = MainActivity.instance?.window
        val shown = currentWindow != null && (currentWindow.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN

        if (shown == visible) {
            return
        }

        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onKeyboardHidden(keyboardHeight: Int) {
        
        // The views are gathered first and notified afterwards, so a handler that changes the
        // hierarchy does not disturb the walk.
        val views = ArrayList<BaseView>()
        collectBaseViews(this, views)
        
        for (view in views) {
            view.onKeyboardHidden(keyboardHeight)
        }
        
    }

    override fun onKeyboardShown(keyboardHeight: Int) {

        val views = ArrayList<BaseView>()
        collectBaseViews(this, views)

        for (view in views) {
            view.onKeyboardShown(keyboardHeight)
        }

    }

    /**
     * Registers for model, stack and navigation events, then brings the tabs and templates in line
     * with the model without animation. super.load runs first; the rest runs only once the chrome
     * is attached.
     */
    override fun load() {
        
        super.load()

        if (!attached) {
            return
        }

        model.addObserver(this)

        val listeners = model.eventQueue.listeners
        // The check keeps a second load from adding this listener twice, which would run
        // onElementPushed and onElementPopped twice for each change.
        if (!listeners.contains(this)) {
            listeners.add(this)
        }

        model.navigation.addChangeListener(this)

        dialog.load()
        busyView.load()

        rebuildTabs()

        // Builds screens for containers that are already queued, with no transition.
        updateTemplates(false)
        finishPendingTransitions()

        updateTabSelection(false)
        
    }

    /**
     * With visible false, finishPendingTransitions also sends onHideEvent to the top template.
     */
    fun hideOverlay() {

        visible = false

        if (!attached) {
            return
        }

        dialog.pauseDialog()
        busyView.visible = false

        finishPendingTransitions()

    }

    /**
     * With visible true, finishPendingTransitions sends onShowEvent to the top template if it is
     * not already visible.
     */
    fun showOverlay() {

        visible = true

        if (!attached) {
            return
        }

        dialog.resumeDialog()
        busyView.visible = true

        finishPendingTransitions()

    }

    /**
     * Undoes load. It removes this view from the model, the eventQueue listeners and navigation,
     * pauses the dialog and stops the busy overlay.
     */
    fun unregisterObservers() {

        loaded = false

        if (!attached) {
            return
        }

        model.removeObserver(this)

        val listeners = model.eventQueue.listeners
        if (listeners.contains(this)) {
            listeners.remove(this)
        }

        model.navigation.removeChangeListener(this)

        dialog.pauseDialog()
        busyView.stopObserving()

        finishPendingTransitions()

    }

    /**
     * Moves the navigation bar items of the incoming (current) and outgoing (previous) templates
     * in three steps. Step 1 adds current's items at their resting places and parks each item
     * whose key is null or differs from previous's off screen: the left item past the left edge,
     * the right item past the right edge, the title at alpha 0. Step 2 moves changed items,
     * current's back into place and previous's out. Step 3 detaches previous's items. Items with
     * matching keys are never moved.
     */
    fun animateNavigation(current: TemplateScreen?, previous: TemplateScreen?, step: Int) {

        when (step) {

            1 -> {

                // attach the navigation items of the new template

                if (current != null) {

                    val leftView = current.itemNavigation?.leftView
                    if (leftView != null) {

                        navigationBar.addView(leftView)

                        // For a view whose bounds start at 0, the left edge lands at paddingSmall
                        // minus leftOffset. For example, a 40 px item with paddingSmall 8 and
                        // offset 0 gets center 28 and leftMargin 8.
                        val x = Theme.paddingSmall + BaseView.getViewBounds(leftView).center.x - current.itemNavigation.leftOffset
                        val y = navigationBar.bounds.center.y

                        val params = FrameParams.getFrame(leftView)
                        params.leftMargin = x - params.width / 2
                        params.topMargin = y - params.height / 2

                        leftView.layoutParams = params

                        if (current.itemNavigation.leftKey == null || current.itemNavigation.leftKey != previous?.itemNavigation?.leftKey) {
                            // Shifts the item left by its own left margin plus its width, so its
                            // right edge sits at x 0, just out of view; step 2 brings it back.
                            BaseView.setViewFrame(leftView, BaseView.getViewFrame(leftView).offset(-(BaseView.getViewFrame(leftView).leftMargin + BaseView.getViewFrame(leftView).width), 0))
                        }

                    }

                    val rightView = current.itemNavigation?.rightView
                    if (rightView != null) {

                        navigationBar.addView(rightView)

                        // Mirrors the left case: the right edge ends at the bar width minus
                        // paddingMedium plus rightOffset.
                        val x = navigationBar.bounds.width - Theme.paddingMedium - BaseView.getViewBounds(rightView).center.x + current.itemNavigation.rightOffset
                        val y = navigationBar.bounds.center.y

                        val params = FrameParams.getFrame(rightView)
                        params.leftMargin = x - params.width / 2
                        params.topMargin = y - params.height / 2

                        rightView.layoutParams = params

                        if (current.itemNavigation.rightKey == null || current.itemNavigation.rightKey != previous?.itemNavigation?.rightKey) {
                            // Moves the item's left edge to the bar width, just beyond the right
                            // edge.
                            BaseView.setViewFrame(rightView, BaseView.getViewFrame(rightView).offset(navigationBar.bounds.width - BaseView.getViewFrame(rightView).leftMargin, 0))
                        }

                    }

                    val titleView = current.itemNavigation?.titleView
                    if (titleView != null) {

                        navigationBar.addView(titleView)

                        val x = navigationBar.bounds.center.x
                        // Only x is centered on the bar; the title keeps its current vertical
                        // center. centerOf must not return null here.
                        val y = FrameParams.centerOf(titleView)!!.y

                        val params = FrameParams.getFrame(titleView)
                        params.leftMargin = x - params.width / 2
                        params.topMargin = y - params.height / 2

                        titleView.layoutParams = params

                        if (current.itemNavigation.titleKey == null || current.itemNavigation.titleKey != previous?.itemNavigation?.titleKey) {
                            // A changed title fades rather than slides; step 2 sets its alpha back
                            // to 1.
                            titleView.alpha = 0f
                        }

                        // keep the title clear of the side items on both edges
                        val left = current.itemNavigation.leftView
                        // The wider of the two side gaps is reserved on both sides so the title
                        // stays centered. Say paddingSmall is 8, paddingLarge 16, paddingMedium
                        // 12, both items are 40 px and the offsets are 0: the left gap is 64, the
                        // right gap 68, so inset is 68 and a 360 px bar leaves a 224 px title.
                        val leftInset = if (left != null) Theme.paddingSmall + BaseView.getViewFrame(left).width + Theme.paddingLarge - current.itemNavigation.leftOffset * 2 else Theme.paddingSmall
                        val right = current.itemNavigation.rightView
                        val inset = max(leftInset, if (right != null) Theme.paddingMedium + BaseView.getViewFrame(right).width + Theme.paddingLarge - current.itemNavigation.rightOffset * 2 else Theme.paddingMedium)
                        val width = navigationBar.bounds.width - inset * 2

                        val limit = FrameParams(inset, 0, width, 0)
                        // Link titles are always pinned to the limit; other titles only when they
                        // start left of it or are wider than it.
                        if (titleView is LinkTextView || BaseView.getViewFrame(titleView).topLeft.x < limit.leftMargin || BaseView.getViewFrame(titleView).width > limit.width) {
                            val titleFrame = BaseView.getViewFrame(titleView)
                            titleFrame.leftMargin = limit.leftMargin
                            titleFrame.width = limit.width
                            BaseView.setViewFrame(titleView, titleFrame)
                        }

                    }

                }

            }

            2 -> {

                // move the navigation items to their final positions

                if (current?.itemNavigation?.leftKey == null || current.itemNavigation.leftKey != previous?.itemNavigation?.leftKey) {

                    val leftView = current?.itemNavigation?.leftView
                    if (current != null && leftView != null) {

                        val x = Theme.paddingSmall + BaseView.getViewBounds(leftView).center.x - current.itemNavigation.leftOffset
                        val y = navigationBar.bounds.center.y

                        val params = FrameParams.getFrame(leftView)
                        params.leftMargin = x - params.width / 2
                        params.topMargin = y - params.height / 2

                        leftView.layoutParams = params

                    }

                    val previousLeftView = previous?.itemNavigation?.leftView
                    if (previousLeftView != null) {
                        BaseView.setViewFrame(previousLeftView, BaseView.getViewFrame(previousLeftView).offset(-(BaseView.getViewFrame(previousLeftView).leftMargin + BaseView.getViewFrame(previousLeftView).width), 0))
                    }

                }

                if (current?.itemNavigation?.titleKey == null || current.itemNavigation.titleKey != previous?.itemNavigation?.titleKey) {
                    // Cross-fades the titles, bringing the incoming one to full alpha and the
                    // outgoing one to transparent.
                    current?.itemNavigation?.titleView?.alpha = 1f
                    previous?.itemNavigation?.titleView?.alpha = 0f
                }

                if (current?.itemNavigation?.rightKey == null || current.itemNavigation.rightKey != previous?.itemNavigation?.rightKey) {

                    val previousRightView = previous?.itemNavigation?.rightView
                    if (previousRightView != null) {
                        BaseView.setViewFrame(previousRightView, BaseView.getViewFrame(previousRightView).offset(navigationBar.bounds.width - BaseView.getViewFrame(previousRightView).leftMargin, 0))
                    }

                    val rightView = current?.itemNavigation?.rightView
                    if (rightView != null) {
                        // Moves the right item back from the bar's right edge to where step 1 placed it.
                        BaseView.setViewCenter(rightView, Point2(navigationBar.bounds.width - Theme.paddingMedium - BaseView.getViewBounds(rightView).center.x + current!!.itemNavigation.rightOffset, navigationBar.bounds.center.y))
                    }

                }

            }

            // In animated updates this runs from the transition's end action, after step 2 has
            // been applied.
            3 -> {

                // detach the navigation items of the previous template

                previous?.itemNavigation?.leftView?.let {
                    BaseView.removeFromParent(it)
                }
                previous?.itemNavigation?.titleView?.let {
                    BaseView.removeFromParent(it)
                }
                previous?.itemNavigation?.rightView?.let {
                    BaseView.removeFromParent(it)
                }
            }

        }

    }

    /**
     * Shows or hides the chrome by alpha for the template's mode, reading null or 0 as 1. Mode 1
     * shows the background, navigation bar and tab bar; mode 2 hides only the tab bar; any other
     * mode hides all three.
     */
    fun updateAlphas(template: TemplateScreen?) {

        var mode = template?.container?.mode ?: 1
        if (mode == 0) {
            mode = 1
        }

        val alpha = when (mode) {
            1, 2 -> 1f
            else -> 0f
        }

        background?.alpha = alpha
        navigationBar.alpha = alpha

        tabBar.alpha = when (mode) {
            1 -> 1f
            else -> 0f
        }

    }

    /**
     * Marks the button whose tab equals tabSelected, and refreshes every button's badge from
     * tabsBadges.
     */
    fun updateTabSelection(animate: Boolean) {

        val buttons = tabButtons
        // Returns while the buttons are out of step with the tabs, for example before rebuildTabs
        // has run; rebuildTabs calls this again at its end.
        if (buttons.size != model.navigation.tabs.size) {
            return
        }

        for (i in 0 until buttons.size) {

            val tab = model.navigation.tabs[i]
            val button = buttons[i]

            button.isSelected = tab == model.navigation.tabSelected

            button.badgeText = model.navigation.tabsBadges[tab]
            button.updateBadge()

        }
    }

    /**
     * Only events from model.navigation count. A new tab list rebuilds the buttons, while
     * selection and badge changes only refresh them.
     */
    override fun propertyChange(event: PropertyChangeEvent?) {

        if (event?.source === model.navigation) {
            when (event.propertyName) {
                "tabSelected" -> updateTabSelection(true)
                "tabs" -> rebuildTabs()
                "tabsBadges" -> updateTabSelection(true)
            }
        }
        
    }

    /**
     * A change of the model's dialog settles any pending transition at once.
     */
    override fun onModelChanged(observable: NavUtils, propertyName: String?) {

        if (observable === model) {
            when (propertyName) {
                "dialog" -> finishPendingTransitions()
            }
        }
        
    }

    /**
     * Taps count only when the top template has mode 1, the only mode in which updateAlphas shows
     * the tab bar. With no template, the mode is taken as 0 and the tap is ignored.
     */
    override fun onButtonClick(button: View) {

        if (button is TabButton) {

            val top = templates.lastOrNull()
            val mode = top?.container?.mode ?: 0

            // tabs only react while a tabbed template is on top
            if (mode != 1) {
                return
            }

            val index = tabButtons.indexOf(button)
            if (index >= 0) {
                // Hands the tapped tab to the navigation's dispatch command, if there is one.
                model.navigation.dispatchCommand?.dispatch(model.navigation.tabs[index], false)
            }

        }
        
    }

    /**
     * Hides the status bar only for mode 4. Null and 0 count as 1, so the bar is shown when there
     * is no container.
     */
    fun updateStatusBar(container: Container?) {

        var mode = container?.mode ?: 1
        if (mode == 0) {
            mode = 1
        }
        setStatusBarVisible(mode != 4)

    }

    /**
     * Brings templates in line with model.eventQueue. It finds the first index at which each list
     * stops matching the other, moves every template from firstRemoved on into templatesToRemove,
     * and builds a screen for every container from firstNew on. If any screen was added, the
     * change is shown as a push and the method returns; only a pure removal is shown as a pop. For
     * example, templates [A, B, C] against queue [A, B, D] give firstNew 2 and firstRemoved 2, so
     * C leaves and D arrives as a push.
     */
    fun updateTemplates(animate: Boolean) {

        // Both start at their list's size, which means no difference was found.
        var firstNew = model.eventQueue.size
        var firstRemoved = templates.size

        for (i in 0 until model.eventQueue.size) {
            if (templates.size > i && templates[i].container == model.eventQueue.get(i)) {
                continue
            }
            firstNew = i
            break
        }

        for (i in 0 until templates.size) {
            if (model.eventQueue.size > i && model.eventQueue.get(i) == templates[i].container) {
                continue
            }
            firstRemoved = i
            break
        }

        // Nothing changed, so only leftovers from an earlier transition are settled.
        if (firstNew >= model.eventQueue.size && firstRemoved >= templates.size) {
            finishPendingTransitions()
            return
        }

        // The top template before the change, which becomes the outgoing screen of the transition.
        val previous = templates.lastOrNull()
        val removed = templatesToRemove

        while (templates.size > firstRemoved) {
            val template = templates[firstRemoved]
            templates.remove(template)
            removed.add(template)
        }

        if (firstNew < model.eventQueue.size) {

            for (i in firstNew until model.eventQueue.size) {

                val container = model.eventQueue.get(i)!!

                // Until the user's state is Completed, every new container is forced to mode 2.
                // This changes the container itself and hides the tab bar for it.
                if (model.user.state != UserFields.Page.Completed) {
                    container.mode = 2
                }

                // Runs for each new container, so the last one queued decides the final status bar
                // state.
                updateStatusBar(container)

                // 1: between navigation bar and tab bar, 2: below the navigation bar, 3 and 4: whole view
                val templateFrame = when (container.mode) {
                    1 -> FrameParams(0, navigationBar.frame.topMargin + navigationBar.frame.height, contentFrame.width, 0).also {
                        it.height = tabBar.frame.topMargin - it.topMargin
                    }
                    2 -> FrameParams(0, navigationBar.frame.topMargin + navigationBar.frame.height, contentFrame.width, 0).also {
                        it.height = contentFrame.height - it.topMargin
                    }
                    3, 4 -> contentFrame
                    else -> FrameParams()
                }

                val template: TemplateScreen = when (container) {
                    is ContainerTerms -> TermsView(container, templateFrame, context)
                    is ContainerLogin -> LoginPage(container, templateFrame, context)
                    is ContainerPassword -> PasswordPage(container, templateFrame, context)
                    is ContainerWizardWelcome -> WelcomeStepView(container, templateFrame, context)
                    is ContainerWizardNotifications -> WizardNotificationsView(container, templateFrame, context)
                    is ContainerProfile -> ProfileScreen(container, templateFrame, context)
                    is ContainerUser -> UserNavigationPage(container, templateFrame, context)
                    is ContainerHome -> HomeNotificationsTemplate(container, templateFrame, context)
                    is ContainerAttendees -> AttendeesListView(container, templateFrame, context)
                    is ContainerDashboard -> DashboardScreen(container, templateFrame, context)
                    is ContainerTicket -> TicketQrView(container, templateFrame, context)
                    is ContainerInbox -> InboxChatTemplate(container, templateFrame, context)
                    is ContainerWebsite -> WebsiteView(container, templateFrame, context)
                    is ContainerPdf -> PdfPage(container, templateFrame, context)
                    is ContainerSessions -> SessionDaysView(container, templateFrame, context)
                    is ContainerSession -> SessionDetailPage(container, templateFrame, context)
                    is ContainerFeed -> FeedPostTemplate(container, templateFrame, context)
                    is ContainerMessages -> MessageComposeView(container, templateFrame, context)
                    is ContainerMessageEdit -> MessageEditView(container, templateFrame, context)
                    is ContainerPictures -> PictureGalleryView(container, templateFrame, context)
                    is ContainerPhotobooth -> PhotoboothView(container, templateFrame, context)
                    is ContainerPhotoboothShare -> PhotoboothShareView(container, templateFrame, context)
                    is ContainerScanner -> ScannerView(container, templateFrame, context)
                    is ContainerList -> ContainerListTemplate(container, templateFrame, context)
                    else -> TemplateScreen(container, templateFrame, context)
                }

                templates.add(template)
                // Inserted just below the navigation bar so the bar draws on top, and kept GONE
                // until the screen becomes the top or is animated in.
                addView(template, indexOfChild(navigationBar))
                template.visibility = GONE

            }

            // Only the last new screen takes part in the animation. Screens pushed along with it
            // stay GONE, and finishPendingTransitions later treats them as covered.
            if (animate) {

                // Touches stay blocked until the end action sets isClickable back to true.
                isClickable = false

                val current = templates.last()
                val endCallback = ReloadTask(1, this)

                if (current.visibility != VISIBLE) {
                    current.visibility = VISIBLE
                }

                // The outgoing screen gets onHideEvent before the new one loads.
                if (previous?.visible == true) {
                    previous.onHideEvent()
                }

                if (!current.loaded) {
                    current.load()
                }

                // Start positions: the new screen sits one content width to the right, or to the
                // left when its container's animation is 3, and its changed bar items are parked.
                prepareTransition(current, previous, false, 1)
                animateNavigation(current, previous, 1)

                val transition = ViewTransition()

                transition.addTarget(current)
                transition.addTarget(current.itemNavigation.leftView)
                transition.addTarget(current.itemNavigation.titleView)
                transition.addTarget(current.itemNavigation.rightView)
                transition.addTarget(previous)
                transition.addTarget(previous?.itemNavigation?.leftView)
                transition.addTarget(previous?.itemNavigation?.titleView)
                transition.addTarget(previous?.itemNavigation?.rightView)
                transition.duration = 300L
                transition.interpolator = AccelerateDecelerateInterpolator()
                // Afterwards the end action runs step 3, settles the templates, restores touches
                // and the status bar, and then runs the ReloadTask.
                transition.endAction = ForwardTransitionEnd(previous, current, this, endCallback)
                // The Runnable given to start applies the step 2 end positions and the chrome
                // alphas for the new screen.
                transition.start(ForwardTransitionDone(this, current, previous))

            } else {

                // Without animation everything happens at once: leaving screens are dropped first,
                // then the chrome and bar items jump straight to their end state.
                finishPendingTransitions()
                updateAlphas(templates.lastOrNull())

                animateNavigation(templates.lastOrNull(), previous, 1)
                animateNavigation(templates.lastOrNull(), previous, 2)
                animateNavigation(templates.lastOrNull(), previous, 3)

                updateStatusBar(templates.lastOrNull()?.container)

            }

            // A push that also removed screens ends here. The removed screens wait in
            // templatesToRemove until finishPendingTransitions.
            return

        }

        // Only a pure pop reaches this point, so firstRemoved was below the old size and previous,
        // the old top, is not null.
        if (removed.isNotEmpty()) {

            if (animate) {

                isClickable = false

                val leaving = previous!!
                val current = templates.lastOrNull()
                // After a pop, ResetCallback runs updateTemplates again to pick up stack changes
                // made during the animation.
                val endCallback = ResetCallback(this)

                if (leaving.visible) {
                    leaving.onHideEvent()
                }

                if (current != null) {

                    if (current.visibility != VISIBLE) {
                        current.visibility = VISIBLE
                    }

                    if (!current.loaded) {
                        current.load()
                    }

                }

                // reverse is true, so the revealed screen starts one content width to the left and
                // the leaving screen ends half a width to the right.
                prepareTransition(current, leaving, true, 1)
                animateNavigation(current, leaving, 1)

                val transition = ViewTransition()

                transition.addTarget(current)
                transition.addTarget(current?.itemNavigation?.leftView)
                transition.addTarget(current?.itemNavigation?.titleView)
                transition.addTarget(current?.itemNavigation?.rightView)
                transition.addTarget(leaving)
                transition.addTarget(leaving.itemNavigation.leftView)
                transition.addTarget(leaving.itemNavigation.titleView)
                transition.addTarget(leaving.itemNavigation.rightView)
                transition.duration = 300L
                transition.interpolator = AccelerateDecelerateInterpolator()
                transition.endAction = BackwardTransitionEnd(leaving, current, this, endCallback)
                transition.start(BackwardTransitionDone(this, current, leaving))

            } else {

                finishPendingTransitions()

                updateAlphas(templates.lastOrNull())

                animateNavigation(templates.lastOrNull(), previous, 1)
                animateNavigation(templates.lastOrNull(), previous, 2)
                animateNavigation(templates.lastOrNull(), previous, 3)

                updateStatusBar(templates.lastOrNull()?.container)

            }

        }

    }

    /**
     * Holds the pending delayed update so that the next scheduleUpdate can cancel it.
     */
    @JvmField var handler: Handler? = null
    /**
     * Coalesces stack changes. Each call cancels the pending update and posts a new ViewUpdateTask
     * 10 ms later on the main looper, so several pushes and pops in a row lead to one update.
     * While hidden it updates at once, and without animation, because visible is false there.
     */
    fun scheduleUpdate() {

        handler?.removeCallbacksAndMessages(null)
        handler = null

        if (!visible) {
            updateTemplates(visible)
            return
        }

        val updateHandler = Handler(Looper.getMainLooper())
        handler = updateHandler

        updateHandler.postDelayed(ViewUpdateTask(1, this), 10L)

    }

    /**
     * Sets the horizontal positions of the screens in a transition; each screen keeps its frame's
     * top. The transition runs backwards when reverse is set or when the incoming container's
     * animation is 3.
     */
    fun prepareTransition(current: TemplateScreen?, previous: TemplateScreen?, reverse: Boolean, step: Int) {

        val backwards = reverse || current != null && current.container?.animation == 3

        when (step) {

            1 -> {

                if (current != null) {

                    if (!backwards) {
                        // Step 1 offsets the incoming screen from its bounds by a full content
                        // width, for example to x 1080 on a 1080 px view, or to −1080 when
                        // backwards.
                        current.frame = current.bounds.offset(contentFrame.width, current.frame.topMargin)
                    } else {
                        current.frame = current.bounds.offset(-contentFrame.width, current.frame.topMargin)
                    }

                    // keep the previous template below the incoming one
                    if (previous != null) {
                        val parentView = previous.parentView
                        if (parentView != null) {
                            parentView.removeView(previous)
                            // Re-adding at index 0 puts the outgoing screen first in draw order,
                            // below the incoming screen and the navigation bar.
                            parentView.addView(previous, 0)
                        }
                    }
                }

            }

            // Step 2 slides the incoming screen to offset 0 and moves the outgoing one half a
            // width the other way: −540 forwards or +540 backwards on a 1080 px view.
            2 -> {

                current?.let {
                    it.frame = it.bounds.offset(0, it.frame.topMargin)
                }

                if (!backwards) {
                    previous?.let {
                        it.frame = it.bounds.offset((-contentFrame.width * 0.5).toInt(), it.frame.topMargin)
                    }
                } else {
                    previous?.let {
                        it.frame = it.bounds.offset((contentFrame.width * 0.5).toInt(), it.frame.topMargin)
                    }
                }

            }

        }

    }

    /**
     * Settles lifecycle state for every screen. Each leaving screen is hidden if visible,
     * detached, disposed if loaded and paused, in that order. Of the stacked screens, all but the
     * top are hidden, set GONE and disposed. The top is loaded while this view is loaded and shown
     * while it is visible, and is hidden or disposed when those flags are false.
     */
    fun finishPendingTransitions() {

        while (templatesToRemove.isNotEmpty()) {
            val template = templatesToRemove.first()
            if (template.visible) {
                template.onHideEvent()
            }
            template.removeSelf()
            if (template.loaded) {
                template.onDisposeEvent()
            }
            template.onPauseEvent()
            templatesToRemove.remove(template)
        }

        val shown = visible

        for (i in 0 until templates.size) {

            val template = templates[i]

            if (template.visible) {
                if (!shown || i < templates.size - 1) {
                    template.onHideEvent()
                }
            }

            if (i < templates.size - 1 && template.visibility == VISIBLE) {
                template.visibility = GONE
            }

            if (template.loaded) {
                if (!loaded || i < templates.size - 1) {
                    template.onDisposeEvent()
                }
            }

            if (i != templates.size - 1) {
                continue
            }

            // Loading comes before the screen is made VISIBLE and receives onShowEvent.
            if (loaded && !template.loaded) {
                template.load()
            }

            if (template.visibility != VISIBLE) {
                template.visibility = VISIBLE
            }

            if (shown && !template.visible) {
                template.onShowEvent()
            }

        }
        
    }

    /**
     * contentFrame follows the new size at once, and DeferredAction is posted to run 50 ms later.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        contentFrame = FrameParams(0, 0, w, h)
        postDelayed(DeferredAction(2, this), 50L)
    }

    /**
     * A push only schedules the template update, while the tab marks refresh immediately.
     */
    override fun onElementPushed(stack: ContainerStack<Container>, element: Container) {

        scheduleUpdate()
        updateTabSelection(true)
        
    }

    override fun onElementPopped(stack: ContainerStack<Container>, element: Container) {

        scheduleUpdate()
        updateTabSelection(true)
        
    }

    /**
     * A tab cell with two icons for the same container, the normal one shown while unselected and
     * the active one while selected, plus a badge at the icon's right edge.
     */
    class TabButton(context: Context, frame: FrameParams, data: Any) : BaseView(context, frame, data) {

        /**
         * Filled by setData and read by initViews, so setData must have run before initViews.
         */
        lateinit var container: Container

        private lateinit var iconView: FileThumbnailView
        private lateinit var activeIconView: FileThumbnailView
        private lateinit var badgeView: BadgeView

        var badgeText: String? = null

        override fun initViews() {
            
            super.initViews()

            iconView = FileThumbnailView(context, iconBounds(container.iconFile), IconFont.IconType.Image)
            addView(iconView)

            iconView.file = container.iconFile
            iconView.load()

            activeIconView = FileThumbnailView(context, iconBounds(container.iconActiveFile), IconFont.IconType.Image)
            addView(activeIconView)

            activeIconView.file = container.iconActiveFile
            activeIconView.load()

            badgeView = BadgeView(context)
            addView(badgeView)

            updateBadge()

            // Applies the enabled alpha and the icon choice for the initial state.
            onLoaded()

        }

        /**
         * Disabled buttons drop to 30% alpha, and selection decides which of the two icons is
         * shown.
         */
        override fun onLoaded() {

            alpha = if (isEnabled) 1f else 0.3f

            iconView.visibility = if (!isSelected) VISIBLE else GONE
            activeIconView.visibility = if (isSelected) VISIBLE else GONE

        }

        /**
         * Fits the icon's pixel size inside the button bounds, inset by 2 dp when the container
         * has children and 8 dp otherwise, keeping the aspect ratio and centering the result. For
         * example, a 96×48 icon in an 80×80 area scales by min(0.83, 1.67) to 80×40. Without a
         * file or a pixel size it returns an empty FrameParams.
         */
        private fun iconBounds(file: ContainerFile?): FrameParams {

            if (file == null || file.pixelWidth == null || file.pixelHeight == null) {
                return FrameParams()
            }

            val prescaleX = file.pixelWidth!!.toFloat()
            val prescaleY = file.pixelHeight!!.toFloat()

            val insetDp = if (container.children.isNotEmpty()) 2f else 8f
            val area = bounds.inset(Theme.dpToPx(context, insetDp), Theme.dpToPx(context, insetDp))

            val scale = min(
                area.width.toFloat() / prescaleX,
                area.height.toFloat() / prescaleY
            )

            return FrameParams().also {
                it.width = (prescaleX * scale).toInt()
                it.height = (prescaleY * scale).toInt()
                it.leftMargin = (bounds.width - it.width) / 2
                it.topMargin = (bounds.height - it.height) / 2
            }
        }

        /**
         * Sets the badge text and, if the badge is showing, centers it on the icon's right edge
         * with its top at the button's top.
         */
        fun updateBadge() {

            badgeView.setValue(badgeText)

            if (badgeView.visibility == VISIBLE) {
                badgeView.setCenter(Point2(iconView.frame.leftMargin + iconView.frame.width, badgeView.frame.height / 2))
            }

        }

        /**
         * Clears both icon views and drops their files when the button leaves the window.
         */
        override fun onDetachedFromWindow() {

            super.onDetachedFromWindow()

            iconView.clear()
            iconView.file = null

            activeIconView.clear()
            activeIconView.file = null

        }

        /**
         * Keeps the badge and alpha in step with the enabled state.
         */
        override fun setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)
            updateBadge()
            onLoaded()
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            onLoaded()
        }

        /**
         * Data that is not a Container fails here with a ClassCastException.
         */
        override fun setData(data: Any?) {
            container = data as Container
        }
    }

    companion object {
        const val NO_STATE = 0
    }
}

/**
 * Moves a pushed template and the navigation items to where the transition ends.
 */
class ForwardTransitionDone(val view: TabBarView, val current: TemplateScreen?, val previous: TemplateScreen?) : Runnable {
    override fun run() {
        view.prepareTransition(current, previous, false, 2)
        view.animateNavigation(current, previous, 2)
        view.updateAlphas(current)
    }
}

/**
 * Moves the template under a popped one and the navigation items to where the transition ends.
 */
class BackwardTransitionDone(val view: TabBarView, val current: TemplateScreen?, val previous: TemplateScreen?) : Runnable {
    override fun run() {
        view.prepareTransition(current, previous, true, 2)
        view.animateNavigation(current, previous, 2)
        view.updateAlphas(current)
    }
}

/**
 * Ends a push or a pop: the previous items go, the stack settles, touches come back, then the callback.
 */
class ForwardTransitionEnd(val previous: TemplateScreen?, val current: TemplateScreen?, val view: TabBarView, val callback: Runnable) : Runnable {
    override fun run() {
        // Step 3 detaches the outgoing bar items before finishPendingTransitions detaches and
        // disposes the outgoing screen.
        view.animateNavigation(current, previous, 3)
        view.finishPendingTransitions()
        // Reverses the isClickable = false set when the transition started.
        view.isClickable = true
        view.updateStatusBar(current?.container)
        callback.run()
    }
}

/** Ends a pop the same way. */
typealias BackwardTransitionEnd = ForwardTransitionEnd

/**
 * After a pop, brings the templates up to the screen stack, which may have changed meanwhile.
 */
class ResetCallback(val view: TabBarView) : Runnable {
    override fun run() {
        // Passes visible, so a catch-up change animates only while the overlay is shown; when
        // nothing changed, updateTemplates only settles pending transitions.
        view.updateTemplates(view.visible)
    }
}
