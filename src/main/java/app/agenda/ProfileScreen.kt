/*
 * Builds and runs a scrolling profile form: a round photo with an image picker, one text field per
 * profile option, an optional box of questions, and a privacy section with two switches, two
 * links, and save and cancel buttons. setData must come first, since it stores the
 * ContainerProfile and creates the collections that initViews fills while it places every view by
 * absolute frame, each box stacked below the bottom of the one above. load copies stored switch
 * states, metadata and text answers into the views, while onLoaded recomputes derived state such
 * as enabled flags and selected option buttons. User edits flow the other way: text changes,
 * switch toggles, option taps and photo picks write straight into profileContainer and then call
 * onLoaded. An answer with several selected options is stored as one string joined with "###".
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

import app.collections.ResourceUtil
import app.collections.StringUtils
import app.model.Container
import app.inbox.text.UserFields
import app.widget.BaseView
import app.widget.BaseView.Companion.getBounds
import app.widget.BaseView.Companion.getFrame
import app.widget.BaseView.Companion.applyBackground
import app.widget.BaseView.Companion.setFrame
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FieldInputType
import app.widget.FrameParams
import app.widget.ImagePicker
import app.widget.LabeledEditText
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.Size2
import app.widget.StackContainer
import app.ui.theme.IconFont
import app.ui.theme.Theme
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerUser

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * The lint suppression covers the lack of a standard View constructor, since the screen is built
 * only from a Container, a frame and a context. It is also its own image picker listener,
 * receiving onFileSelected and onPickerDismissed.
 */
@SuppressLint("ViewConstructor")
class ProfileScreen(
    container: Container,
    frame: FrameParams,
    context: Context
) : TemplateScreen(container, frame, context),
    ImagePicker.PickerListener {
    private lateinit var viewPhoto: FileThumbnailView
    private lateinit var viewBoxPrivacySwitchConfirmation: CompoundButton
    private lateinit var viewBoxPrivacySwitchMessaging: CompoundButton

    private lateinit var viewBoxPrivacyLabelPrivacy: LinkTextView
    private lateinit var viewBoxPrivacyLabelTerms: LinkTextView
    private lateinit var buttonSave: CustomButton
    /**
     * Nullable because initViews creates the cancel button only when doneCommand allows it; later
     * uses go through a null-safe call or an equality check.
     */
    private var buttonCancel: CustomButton? = null
    private lateinit var profileContainer: ContainerProfile

    private lateinit var viewPhotoViewIcon: LinkTextView
    private lateinit var viewPhotoButtonEdit: CustomButton

    private lateinit var viewBoxMetadatas: StackContainer
    /**
     * Each field's tag holds its option code, which load and afterTextChanged cast back to Int to
     * read and write metadata.
     */
    private lateinit var viewBoxMetadatasTextFields: ArrayList<LabeledEditText>

    private lateinit var viewBoxQuestions: StackContainer
    /**
     * Insertion-ordered, so save validation walks the labels top to bottom and scrolls to the
     * first unanswered required question.
     */
    private lateinit var viewBoxQuestionsLabels: LinkedHashMap<LinkTextView, ContainerUser.Question>
    /**
     * Holds only Input questions, each mapped to its question identifier, which is the key for
     * getAnswer and setAnswer.
     */
    private lateinit var viewBoxQuestionsTextFields: LinkedHashMap<LabeledEditText, String>
    /**
     * Stores only the option value, not its question, so onButtonClick finds the owning question
     * by searching every question's options for that value.
     */
    private lateinit var viewBoxQuestionsButtons: LinkedHashMap<CustomButton, String>

    private lateinit var viewBoxPrivacy: StackContainer

    /**
     * Needs setData first: it reads profileContainer and fills the collections that setData
     * creates, and lateinit access before that throws UninitializedPropertyAccessException.
     */
    override fun initViews() {
        super.initViews()
        // Centers the photo horizontally: with a content width of 1080 and a photoWidth of 270 px,
        // the left margin is (1080 - 270) / 2 = 405.
        val photoWidth = Theme.dpToPx(context, 90f)
        viewPhoto = FileThumbnailView(
            context,
            FrameParams((_viewScrollContent!!.getFrame().width - photoWidth) / 2, Theme.paddingLarge * 2, photoWidth, photoWidth),
            IconFont.IconType.User)
        _viewScrollContent!!.addView(viewPhoto)
        // A corner radius of half the width turns the square thumbnail into a circle.
        viewPhoto.applyBackground(-1, cornerRadius = viewPhoto.getFrame().width / 2)
        viewPhoto.setFile(profileContainer.photoFile)

        viewPhotoViewIcon = LinkTextView(context, LinkTextView.Parameters().apply {
            this.container = _viewScrollContent
            fontFamily = IconFont.IconType.Camera
            textSize = Theme.textSizeHuge
            textColor = Color.WHITE
            gravity = Gravity.CENTER
        })
        // Squares the icon frame to its larger side, so the round background drawn later is a
        // circle rather than an oval.
        viewPhotoViewIcon.setFrame(FrameParams(0, 0, max(viewPhotoViewIcon.getFrame().width, viewPhotoViewIcon.getFrame().height), max(viewPhotoViewIcon.getFrame().width, viewPhotoViewIcon.getFrame().height)))
        // Center the camera icon on the bottom right corner of the photo
        val iconCenterX = viewPhoto.getFrame().leftMargin + viewPhoto.getFrame().width
        val iconCenterY = viewPhoto.getFrame().topMargin + viewPhoto.getFrame().height
        val iconParams = FrameParams.getFrame(viewPhotoViewIcon)
        // Subtracting half the size from the corner puts the icon's center on it: a photo at
        // 405,64 of size 270 has its corner at 675,334, so a 60 px icon starts at 645,304.
        iconParams.leftMargin = iconCenterX - iconParams.width / 2
        iconParams.topMargin = iconCenterY - iconParams.height / 2
        viewPhotoViewIcon.layoutParams = iconParams
        // This inset comes after centering, and the corner radius on the next line is taken from
        // the resulting width, so the background stays round.
        viewPhotoViewIcon.setFrame(viewPhotoViewIcon.getFrame().inset(-Theme.paddingLarge / 2, -Theme.paddingLarge / 2))
        BaseView.applyBackground(viewPhotoViewIcon, color = Theme.colorTextDark, cornerRadius = viewPhotoViewIcon.getFrame().width / 2)

        viewPhotoButtonEdit = createButton(CustomButton.Parameters().apply {
            container = _viewScrollContent
            setType(1)
        })
        // The button's frame spans the photo and the camera icon together, and a click on it opens
        // the picker through onButtonClick.
        viewPhotoButtonEdit.setFrame(viewPhoto.getFrame().union(viewPhotoViewIcon.getFrame()).inset(-Theme.paddingLarge, -Theme.paddingLarge))

        viewBoxMetadatas = StackContainer(_viewScrollContent!!)
        // Starts the metadata box three large paddings below the photo's bottom edge.
        viewBoxMetadatas.setFrame(
            viewBoxMetadatas.getFrame().offset(
                0, viewPhoto.getFrame().topMargin + viewPhoto.getFrame().height + Theme.paddingLarge * 3))
        LinkTextView(context, LinkTextView.Parameters().apply {
            container = viewBoxMetadatas
            fontStyle = 7
            text = context.resources.getString(R.string.profile_metadatas)
            horizontalMargin = StackContainer.PADDING
            topMargin = 0
        }).apply {
            // y is a running cursor: it starts under the title and, after each field, moves to
            // that field's bottom plus one padding, so fields stack in the order of
            // profileContainer.options.
            var y: Int = getFrame().topMargin + getFrame().height + Theme.paddingLarge * 2
            profileContainer.options.forEach {
                val textField = createEditText(LabeledEditText.EditParameters().apply {
                    container = viewBoxMetadatas
                    labelText = it.label
                    horizontalMargin = StackContainer.PADDING
                    topMargin = y
                })
                viewBoxMetadatasTextFields.add(textField)
                // The tag links the field back to its option code for load, onLoaded and
                // afterTextChanged; codes not matched below keep the default input type.
                textField.tag = it.code
                when (it.code) {
                    UserFields.UserField.FirstName.code -> {
                        FieldInputType.setByKind(textField, 11)
                    }
                    UserFields.UserField.LastName.code -> {
                        FieldInputType.setByKind(textField, 10)
                    }
                    UserFields.UserField.Company.code -> {
                        FieldInputType.setByKind(textField, 14)
                    }
                    UserFields.UserField.City.code -> {
                        FieldInputType.setByKind(textField, 7)
                    }
                    UserFields.UserField.Mail.code -> {
                        FieldInputType.setByKind(textField, 9)
                    }
                    UserFields.UserField.Website.code -> {
                        FieldInputType.setByKind(textField, 4)
                    }
                }
                y = textField.getFrame().topMargin + textField.getFrame().height + Theme.paddingLarge
            }
        }
        viewBoxMetadatas.layoutAtOrigin()

        viewBoxQuestions = StackContainer(_viewScrollContent!!)
        // With no questions, the box is hidden and never gets an offset or layoutAtOrigin.
        if (profileContainer.questions.isEmpty()) {
            viewBoxQuestions.setVisibility(View.GONE)

        } else {
            viewBoxQuestions.apply {
                setFrame(
                    getFrame().offset(
                        0, viewBoxMetadatas.getFrame().topMargin + viewBoxMetadatas.getFrame().height + Theme.paddingLarge))
            }
            LinkTextView(context, LinkTextView.Parameters().apply {
                container = viewBoxQuestions
                fontStyle = 7
                text = context.resources.getString(R.string.profile_questions)
                horizontalMargin = StackContainer.PADDING
                topMargin = 0
            }).apply {
                // Each question adds two paddings above its label and one below it, before its
                // input, so y always tracks the bottom of the last view placed.
                var y: Int = getFrame().topMargin + getFrame().height
                profileContainer.questions.forEach {
                    y += Theme.paddingLarge * 2
                    LinkTextView(context, LinkTextView.Parameters().apply {
                        container = viewBoxQuestions
                        text = it.text
                        horizontalMargin = StackContainer.PADDING
                        topMargin = y
                    }).apply {
                        // Kept for save validation, which recolors this label and scrolls to it
                        // when a required answer is missing.
                        viewBoxQuestionsLabels[this] = it
                        y = getFrame().topMargin + getFrame().height
                        y += Theme.paddingLarge
                        when (it.type) {
                            ContainerUser.QuestionType.Input -> {
                                createEditText(LabeledEditText.EditParameters().apply {
                                    container = viewBoxQuestions
                                    layoutType = LabeledEditText.EditParameters.EditableType.Multiline
                                    horizontalMargin = StackContainer.PADDING
                                    topMargin = y
                                }).apply {
                                    // Keyed by question identifier, which is also the answer key used
                                    // by getAnswer and setAnswer.
                                    viewBoxQuestionsTextFields[this] = it.identifier!!
                                    y = getFrame().topMargin + getFrame().height
                                }
                            }

                            ContainerUser.QuestionType.SelectSingle, ContainerUser.QuestionType.SelectMulti -> {
                                var x = StackContainer.PADDING
                                // Top of the current row of option buttons
                                var rowY = y
                                it.options.forEach {
                                    val button = createButton(CustomButton.Parameters().apply {
                                        container = viewBoxQuestions
                                        setType(5)
                                        text = it.name
                                        marginX = StackContainer.PADDING
                                    })
                                    viewBoxQuestionsButtons[button] = it.value
                                    // A button wraps only if it is not already first in its row
                                    // and its right edge would pass the box width minus PADDING.
                                    // With a box 360 wide, PADDING 16, paddingLarge 16 and buttons
                                    // 150 wide, the first sits at x 16, the second at 182 (ending
                                    // at 332, within 344), and the third would end at 498, so it
                                    // moves to x 16 on a new row.
                                    if (x > StackContainer.PADDING && x + button.getFrame().width > viewBoxQuestions.getBounds().width - StackContainer.PADDING) {
                                        // The new row starts one padding below the lowest button
                                        // placed so far.
                                        rowY = y + Theme.paddingLarge
                                        x = StackContainer.PADDING
                                    }
                                    button.setFrame(button.getBounds().offset(x, rowY))
                                    x = button.getFrame().leftMargin + button.getFrame().width + Theme.paddingLarge
                                    // Raising y to the lowest button bottom lets the next question
                                    // start below all rows of options.
                                    y = max(y, button.getFrame().topMargin + button.getFrame().height)
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
            viewBoxQuestions.layoutAtOrigin()
        }

        // The questions box is GONE when there are no questions, so the privacy box stacks below the
        // metadata box instead.
        val lastView: BaseView = if (viewBoxQuestions.getVisibility() == View.VISIBLE) viewBoxQuestions else viewBoxMetadatas

        viewBoxPrivacy = StackContainer(_viewScrollContent!!)
        // Offsets the privacy box one padding below the bottom of lastView.
        viewBoxPrivacy.setFrame(
            viewBoxPrivacy.getFrame().offset(
            0, lastView.getFrame().topMargin + lastView.getFrame().height + Theme.paddingLarge))
        LinkTextView(context, LinkTextView.Parameters().apply {
            container = viewBoxPrivacy
            text = ResourceUtil.getString(context, R.string.profile_privacy_text)
            horizontalMargin = StackContainer.PADDING
        }).apply {
            // Each createSwitchRow returns the switch and the bottom of its row; the second row
            // uses that bottom as its own start, and the privacy link is placed below the second
            // row's bottom.
            createSwitchRow(viewBoxPrivacy, ResourceUtil.getString(context, R.string.profile_privacy_confirmation)!!, getFrame().topMargin + getFrame().height + Theme.paddingLarge * 2).apply {
                viewBoxPrivacySwitchConfirmation = first
                val switchRow2Y = second
                createSwitchRow(viewBoxPrivacy, ResourceUtil.getString(context, R.string.profile_privacy_messaging)!!, switchRow2Y + Theme.paddingLarge * 2).apply {
                    viewBoxPrivacySwitchMessaging = first
                    viewBoxPrivacyLabelPrivacy = LinkTextView(context, LinkTextView.Parameters().apply {
                        container = viewBoxPrivacy
                        topMargin = second + Theme.paddingLarge * 2
                        // The anchor makes the label a link handled by onLinkClick, which picks
                        // the action by which label was tapped and ignores the link target.
                        text = "<a href=\"#\">${ResourceUtil.getString(context, R.string.profile_privacy_button)}</a>"
                        linkify = true
                        horizontalMargin = StackContainer.PADDING
                    }).apply {
                        viewBoxPrivacyLabelTerms = LinkTextView(context, LinkTextView.Parameters().apply {
                            container = viewBoxPrivacy
                            topMargin = getFrame().topMargin + getFrame().height + Theme.paddingLarge
                            text = "<a href=\"#\">${ResourceUtil.getString(context, R.string.profile_terms_button)}</a>"
                            linkify = true
                            horizontalMargin = StackContainer.PADDING
                        }).apply {
                            buttonSave = createButton(CustomButton.Parameters().apply {
                                container = viewBoxPrivacy
                                setType(3)
                                text = ResourceUtil.getString(context, R.string.profile_button_save)
                                marginX = StackContainer.PADDING
                                marginY = getFrame().topMargin + getFrame().height + Theme.paddingLarge * 2
                            })
                            // The cancel button exists only when doneCommand answers true to
                            // dispatch(null, true). Otherwise buttonCancel stays null and the
                            // null-safe calls skip it.
                            if (profileContainer.doneCommand?.dispatch(null, true) == true) {
                                val cancelButton = createButton(CustomButton.Parameters().apply {
                                    container = viewBoxPrivacy
                                    setType(4)
                                    text = ResourceUtil.getString(context, R.string.profile_button_cancel)
                                    marginX = StackContainer.PADDING
                                    marginY = buttonSave.getFrame().topMargin + buttonSave.getFrame().height + Theme.paddingLarge
                                    margin = Theme.paddingLarge
                                })
                                buttonCancel = cancelButton
                                // Keeps the cancel button's vertical center and moves its
                                // horizontal center to the middle of the privacy box.
                                cancelButton.setCenter(Point2(viewBoxPrivacy.getBounds().center.x, buttonCancel!!.getCenter().y))
                            }
                        }
                    }
                }
            }
        }
        viewBoxPrivacy.layoutAtOrigin()
        // The content height is set to the privacy box's bottom, so the scroll range reaches the
        // save and cancel buttons.
        _viewScrollContent!!.setFrame(FrameParams(
            0,
            0,
            _viewScroll!!.getFrame().width,
            viewBoxPrivacy.getFrame().topMargin + viewBoxPrivacy.getFrame().height))
    }

    /**
     * Recomputes view state derived from profileContainer but writes no field text, which is why
     * every edit handler calls it; stored values enter the text fields only in load.
     */
    override fun onLoaded() {
        // The camera icon shows only when ImagePicker reports an available source; the edit button
        // stays in place either way.
        viewPhotoViewIcon.setVisibility(if (ImagePicker.hasAvailableSource(this)) View.VISIBLE else View.GONE)

        viewBoxMetadatasTextFields.forEach {
            // The mail field is shown but never editable.
            if (it.tag == UserFields.UserField.Mail.code) {
                it.setEnabled(false)
            }
        }

        profileContainer.questions.forEach { question ->
            val answerValue = profileContainer.getAnswer(question.identifier!!)
            // A null answer selects nothing. For example "red###blue" selects the red and blue
            // buttons and deselects every other option button of that question.
            val answerValues = answerValue?.split("###") ?: emptyList()
            question.options.forEach {
                // The button is looked up by option value alone, taking the first match in
                // insertion order.
                viewBoxQuestionsButtons.entries.firstOrNull { entry -> entry.value == it.value }?.key?.setSelected(answerValues.contains(it.value))
            }
        }
        // Messaging can be changed only while the confirmation switch is on.
        viewBoxPrivacySwitchMessaging.setEnabled(profileContainer.confirmed)

        // Each command is asked with dispatch(null, true) for the enabled state and run with
        // dispatch(null, false) on click; a missing command leaves its button disabled.
        buttonSave.setEnabled(profileContainer.saveCommand?.dispatch(null, true) == true)
        buttonCancel?.setEnabled(profileContainer.doneCommand?.dispatch(null, true) == true)
    }

    override fun getLabelText(): String {
        return context.resources.getString(R.string.profile_navigation_title)
    }

    /**
     * _viewScroll and _viewScrollContent are used with !! throughout this screen, so it needs the
     * scroll views that this flag requests.
     */
    override fun hasScrollView(): Boolean {
        return true
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        // super sees every click first; option buttons are recognized by having an entry in
        // viewBoxQuestionsButtons.
        when {
            button == viewPhotoButtonEdit -> {
                ImagePicker.showPickerDialog(context, this)
            }

            button == buttonCancel -> {
                profileContainer.doneCommand?.dispatch(null, false)
            }

            button == buttonSave -> {
                // saveDidComplete turns false at the first unanswered required question, the only
                // one scrolled to; later ones are still recolored.
                var saveDidComplete = true
                viewBoxQuestionsLabels.forEach { entry ->
                    if (entry.value.required) {
                        // An answer counts only if normalize returns a non-empty value.
                        val answerValue = StringUtils.normalize(profileContainer.getAnswer(entry.value.identifier!!))
                        val isAnswered = !answerValue.isNullOrEmpty()
                        // Answered labels are reset to the normal text color, so answering a
                        // question clears its error color on the next save tap.
                        entry.key.setTextColor(if (isAnswered) Theme.getTextColor(Theme.TextColor.Background1) else Theme.colorError)
                        if (!isAnswered && saveDidComplete) {
                            // Position of the label inside the scroll content
                            val target = _viewScrollContent!!
                            val contentScrollPoint = Point2()
                            var view: View = entry.key
                            // Adds each ancestor's top-left offset while climbing from the label
                            // up to the scroll content, giving the label's position in content
                            // coordinates; the loop also stops when a parent is not a View.
                            while (view != target && view.parent is View) {
                                val origin = FrameParams.getFrame(view).topLeft
                                contentScrollPoint.x += origin.x
                                contentScrollPoint.y += origin.y
                                view = view.parent as View
                            }
                            // With the label at content y 1200 and paddingLarge 16 the target is
                            // 1184; with content height 1500 and scroll height 800, maxScrollY is
                            // 700, so the view scrolls to 700. The max keeps a label near the top
                            // from giving a negative target.
                            val contentScrollTargetY = max(0, FrameParams(contentScrollPoint, entry.key.getFrame().size).topMargin - Theme.paddingLarge)
                            val maxScrollY = _viewScrollContent!!.getFrame().height - _viewScroll!!.getFrame().height
                            val clampedScrollY = min(maxScrollY, contentScrollTargetY)
                            _viewScroll!!.setScrollY(clampedScrollY)
                            saveDidComplete = false
                        }
                    }
                }
                if (saveDidComplete) {
                    // Dispatched only when every required question has an answer.
                    profileContainer.saveCommand?.dispatch(null, false)
                }
            }

            viewBoxQuestionsButtons[button] != null -> {
                // Toggles the tapped option in the answer of the first question listing this
                // value, then refreshes selection through onLoaded and returns, so no other
                // question changes.
                val answerValue = viewBoxQuestionsButtons[button]!!
                profileContainer.questions.forEach { question ->
                    if (question.options.firstOrNull { it.value == answerValue } != null) {
                        val currentAnswer = profileContainer.getAnswer(question.identifier!!)
                        val answerValues = currentAnswer?.split("###")?.toMutableList() ?: mutableListOf()
                        if (answerValues.contains(answerValue)) {
                            answerValues.remove(answerValue)
                        } else {
                            // For SelectSingle the old value is dropped first: answer "a" plus a
                            // tap on "c" becomes "c", and a tap on the chosen "a" empties it.
                            // SelectMulti appends, so "a" plus "c" becomes "a###c".
                            if (question.type == ContainerUser.QuestionType.SelectSingle) {
                                answerValues.clear()
                            }
                            answerValues.add(answerValue)
                        }
                        // An empty list joins to an empty string, which is stored as the answer
                        // rather than null.
                        profileContainer.setAnswer(question.identifier!!, TextUtils.join("###", answerValues))
                        onLoaded()
                        return
                    }
                }
            }
        }
    }

    /**
     * The two privacy-section links dispatch their commands and ignore the uri; any other link
     * goes to the base class.
     */
    override fun onLinkClick(label: LinkTextView, uri: Uri?) {
        when {
            label == viewBoxPrivacyLabelPrivacy -> profileContainer.privacyCommand?.dispatch(null, false)
            label == viewBoxPrivacyLabelTerms -> profileContainer.termsCommand?.dispatch(null, false)
            else -> super.onLinkClick(label, uri)
        }
    }

    /**
     * createSwitchRow makes this screen the listener for both switches, so this also runs when
     * load calls setChecked and the state changes.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (button) {
            viewBoxPrivacySwitchConfirmation -> {
                profileContainer.confirmed = isChecked
                // Turning confirmation off forces messaging off in both metadata and switch; if
                // messaging was on, setChecked re-enters this method for that switch and writes
                // "0" again.
                if (!isChecked) {
                    profileContainer.setMetadataValueOf(UserFields.UserField.IsMessagesEnabled, "0")
                    viewBoxPrivacySwitchMessaging.setChecked(false)
                }
            }

            viewBoxPrivacySwitchMessaging -> {
                profileContainer.setMetadataValueOf(UserFields.UserField.IsMessagesEnabled, if (isChecked) "1" else "0")
            }
        }
        // onLoaded then disables the messaging switch while confirmation is off.
        onLoaded()
    }

    override fun setData(data: Any?) {
        super.setData(data)
        // Any data other than a ContainerProfile fails this cast with ClassCastException; the
        // collections below start empty for initViews to fill.
        profileContainer = data as ContainerProfile
        viewBoxMetadatasTextFields = ArrayList()
        viewBoxQuestionsLabels = LinkedHashMap()
        viewBoxQuestionsTextFields = LinkedHashMap()
        viewBoxQuestionsButtons = LinkedHashMap()
    }

    /**
     * Copies stored values into the views: switch states, metadata text by each field's tag code,
     * and text answers by question identifier, all through setTextIfChanged.
     */
    override fun load() {
        super.load()
        viewPhoto.load()
        viewBoxPrivacySwitchConfirmation.setChecked(profileContainer.confirmed)
        // Messaging counts as on only for the stored value "1", the value onCheckedChanged writes
        // when it is switched on.
        viewBoxPrivacySwitchMessaging.setChecked(profileContainer.getMetadataValue(UserFields.UserField.IsMessagesEnabled.code) == "1")
        viewBoxMetadatasTextFields.forEach {
            val metadataCode = it.tag as Int
            val metadataValue = profileContainer.getMetadataValue(metadataCode)
            setTextIfChanged(metadataValue, it)
        }
        viewBoxQuestionsTextFields.forEach {
            val answer = profileContainer.getAnswer(it.value)
            setTextIfChanged(answer, it.key)
        }
    }

    override fun onDisposeEvent() {
        super.onDisposeEvent()
        viewPhoto.reload()
    }

    /**
     * With checkOnly true, this only reports whether a photo exists. With false, it also removes
     * the photo. It returns false when there is no photo, in either mode.
     */
    override fun clearFile(checkOnly: Boolean): Boolean {
        if (profileContainer.photoFile == null) {
            return false
        }
        if (!checkOnly) {
            profileContainer.photoFile = null
            viewPhoto.setFile(null)
            // Both the stored photo and the thumbnail are cleared before onLoaded refreshes the
            // screen.
            onLoaded()
        }
        return true
    }

    override fun onFileSelected(file: File?) {
        // A new ContainerFile wrapping the picked file replaces any existing photo; the file is
        // stored as given.
        profileContainer.photoFile = ContainerFile()
        profileContainer.photoFile!!.cacheFile = file
        viewPhoto.setFile(profileContainer.photoFile)
        onLoaded()
    }

    override fun onPickerDismissed() {
    }

    /**
     * Every text change is written to profileContainer at once, so saveCommand and the
     * required-answer check see the latest typed text with no separate commit step.
     */
    override fun afterTextChanged(s: Editable) {
        // _textFieldCurrent picks the target: metadata fields by their code tag, question fields
        // by their question identifier. Any other field changes no data but still triggers onLoaded.
        if (viewBoxMetadatasTextFields.contains(_textFieldCurrent)) {
            val metadataCode = _textFieldCurrent!!.tag as Int
            profileContainer.setMetadataValue(metadataCode, s.toString())
        } else {
            viewBoxQuestionsTextFields[_textFieldCurrent]?.let {
                profileContainer.setAnswer(it, s.toString())
            }
        }
        onLoaded()
    }

    companion object {

        // Adds a switch with its title label at the given y; returns the switch and the bottom of the row
        private fun ProfileScreen.createSwitchRow(container: StackContainer, title: String, y: Int): Pair<SwitchCompat, Int> {
            // Inflated without a parent, so it has no layout params until FrameParams.setFrame
            // supplies them.
            val switch = View.inflate(context, R.layout.switch_compat, null) as SwitchCompat
            container.addView(switch)
            val origin = Point2()
            val containerWidth = container.width
            // When the container has no width yet, the width spec falls back to UNSPECIFIED, so
            // the switch measures at its natural size instead of being limited to zero.
            switch.measure(
                View.MeasureSpec.makeMeasureSpec(containerWidth, if (containerWidth > 0) View.MeasureSpec.AT_MOST else View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            FrameParams.setFrame(switch, FrameParams(origin, Size2(switch.measuredWidth, switch.measuredHeight)))
            // The thumb is white in both states; the track uses the accent color when checked and
            // the border color otherwise. ColorStateList uses the first matching state set, and
            // the empty set matches every state, so it must stay last.
            DrawableCompat.setTintList(
                switch.thumbDrawable,
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()),
                    intArrayOf(
                        Color.WHITE,
                        Color.WHITE)))
            DrawableCompat.setTintList(
                switch.trackDrawable,
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()),
                    intArrayOf(
                        Theme.colorAccentDefault,
                        Theme.colorBorder)))
            // The screen's onCheckedChanged handles every switch made here.
            switch.setOnCheckedChangeListener(this)
            // Right-aligns the switch PADDING from the container's right edge, with its top at the
            // row's y.
            switch
                .setFrame(switch
                    .getBounds()
                    .offset(
                        container.getBounds().width - StackContainer.PADDING - switch.getFrame().width,
                        y))
            switch.tag = null
            val switchText = LinkTextView(context, LinkTextView.Parameters().apply {
                this.container = container
                this.text = title
                // The label fills the width left of the switch, less PADDING and a paddingLarge
                // gap.
                this.layout = FrameParams(
                    StackContainer.PADDING,
                    0,
                    switch.getFrame().leftMargin - StackContainer.PADDING - Theme.paddingLarge,
                    99999)
            })
            // Both views are centered on the row's middle. With y 200, a 48-high switch and an
            // 80-high label, the row is 80 high and centered at 240: the switch top becomes 216,
            // the label top 200, and the returned bottom is 280.
            val rowHeight = max(switch.getFrame().height, switchText.getFrame().height)
            val switchY = rowHeight / 2 + y
            val switchCenterX = FrameParams.centerOf(switch)!!.x
            val switchParams = FrameParams.getFrame(switch)
            // The left margin is recomputed from the current center, so only the vertical
            // placement changes.
            switchParams.leftMargin = switchCenterX - switchParams.width / 2
            switchParams.topMargin = switchY - switchParams.height / 2
            switch.layoutParams = switchParams
            val switchTextCenterX = FrameParams.centerOf(switchText)!!.x
            val switchTextParams = FrameParams.getFrame(switchText)
            switchTextParams.leftMargin = switchTextCenterX - switchTextParams.width / 2
            switchTextParams.topMargin = switchY - switchTextParams.height / 2
            switchText.layoutParams = switchTextParams
            return Pair(
                switch,
                y + rowHeight)
        }
    }
}
