/*
 * Renders one chat message as a card: an optional attached image, a bubble (viewBox) holding the
 * text and up to two action buttons, a timestamp, and for other people's messages the sender's
 * photo. initViews builds the child views once. onContainerChanged lays them out from top to
 * bottom for the current container, then mirrors the bubble left or right depending on whether the
 * message is the user's own. onLoaded and onButtonClick share the message's note and label
 * commands: a dispatch with canDispatch true decides the buttons' state, and a dispatch with false
 * runs the action.
 */
package app.agenda

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.collections.DateFormatHelper
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.StackContainer
import app.widget.ViewFactory
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerChatMessage
import com.alsator.template.valueObjects.ContainerMessage

/**
 * Displays a chat message.
 *
 * @property   _viewPhoto       Displays the photo of the sender.
 * @property   _viewFile        Displays the attached file.
 * @property   _labelText       Displays the message.
 * @property   _labelTimestamp  Displays the timestamp.
 * @property   _buttonContact   Button to confirm contact.
 * @property   _buttonVCard     Button for the vCard.
 */
open class ChatMessageView(context: Context) : BaseCardView(context)
  {
  private lateinit var _viewFile: FileThumbnailView
  lateinit var _viewPhoto: FileThumbnailView
  internal lateinit var _labelText: LinkTextView
  private lateinit var _labelTimestamp: LinkTextView
  private lateinit var _buttonContact: CustomButton
  private lateinit var _buttonVCard: CustomButton

  /**
   * Only creates the views and gives them fixed sizes. Their real frames are set later in
   * onContainerChanged. The text label and both buttons go inside viewBox, while the timestamp
   * goes directly into the card.
   */
  override fun initViews()
    {
    super.initViews()

    // Create the photo view.
    val photoSize = Theme.ThemeHelper.dpToPx(context, 25f)
    _viewPhoto = FileThumbnailView(
      context,
      FrameParams(0, 0, photoSize, photoSize),
      IconFont.IconType.User
      )
    addView(_viewPhoto)
    // The corner radius is half the width, so the square 25dp photo is drawn as a circle.
    applyBackground(_viewPhoto, -1, 0, 0, _viewPhoto.frame.width / 2)

    // Starts with a zero-size frame. onContainerChanged gives it a size only when the message has
    // an image with usable pixel dimensions.
    _viewFile = FileThumbnailView(
      context,
      FrameParams(0, 0, 0, 0),
      IconFont.IconType.Image)
    addView(_viewFile)
    applyBackground(_viewFile, 0, 0, 0, Theme.radiusLarge)

    // Message text.
    _labelText = LinkTextView(context, ViewFactory.createParams(context).apply()
      {
      container = viewBox
      })

    // Message time.
    _labelTimestamp = LinkTextView(context, ViewFactory.createParams(context).apply()
      {
      container = this@ChatMessageView
      fontStyle = 6
      textSize = Theme.textSizeCaption
      })

    // Contact confirmation button.
    _buttonContact = CustomButton(
      context,
      CustomButton.Parameters().apply()
        {
        container = viewBox
        type = 3
        text = context.resources.getString(R.string.message_button_contact_confirm)
        })
    _buttonContact.setOnClickListener(this)

    // Create the vCard button.
    _buttonVCard = CustomButton(
      context,
      CustomButton.Parameters().apply()
        {
        container = viewBox
        type = 3
        text = context.resources.getString(R.string.message_button_vcard)
        })
    _buttonVCard.setOnClickListener(this)
    }

  /**
   * Adds the photo, file view and timestamp to the list from the base class. The label and buttons
   * are not added here because they sit inside viewBox.
   */
  override fun getChildViews(): List<View>
    {
    return listOf(_viewPhoto, _viewFile, _labelTimestamp) + super.getChildViews()
    }

  /**
   * Calling dispatch with canDispatch = true asks whether each command can run. The answer sets
   * whether the button is enabled, and a missing note or label means disabled.
   */
  override fun onLoaded()
    {
    val message = container as? ContainerMessage

    _buttonContact.isEnabled = message?.note?.dispatch(null, canDispatch = true) ?: false
    _buttonVCard.isEnabled = message?.label?.dispatch(null, canDispatch = true) ?: false
    }

  /**
   * Every view is reset first, so a reused card never shows the previous message's images. If the
   * container is not a ContainerChatMessage, the method stops after the reset.
   */
  override fun onContainerChanged(newContainer: Container?)
    {
    // Reset views.
    _viewPhoto.file = null
    _viewPhoto.reload()
    _viewPhoto.isVisible = false
    _viewFile.file = null
    _viewFile.reload()
    _viewFile.isVisible = false

    val message = container as? ContainerChatMessage ?: return
    var top = 0

    // Width left for the bubble after the padding, the photo and five large paddings. For example,
    // a 400px card with 16px padding, a 50px photo and paddingLarge 8 gives 400 - 32 - 50 - 40 =
    // 278.
    val maxWidth = bounds.width - padding.right - padding.left - _viewPhoto.frame.width - 5 * Theme.paddingLarge

    // Determine the dimensions of the resized file.
    val file = message.file
    // Needs a pixel width above zero so the division below cannot divide by zero, and it also
    // needs a pixel height.
    if (file != null && (file.pixelWidth ?: 0) > 0 && file.pixelHeight != null)
      {
      val fileFrame = FrameParams(0, 0, maxWidth, 0)
      // Keeps the image's aspect ratio at the full bubble width. For example, a 1000x500 image at
      // width 278 becomes 278 / 1000 * 500 = 139px tall.
      fileFrame.height = (fileFrame.width.toFloat() / file.pixelWidth!! * file.pixelHeight!!).toInt()

      // Configure the file view.
      _viewFile.file = message.file
      _viewFile.frame = fileFrame
      _viewFile.load()
      _viewFile.isVisible = true
      top = _viewFile.frame.topMargin + _viewFile.frame.height + Theme.paddingLarge
      }

    // Places the bubble under the image, if there is one. Its height starts at 0 and is worked out
    // by viewBox.reload().
    viewBox.frame = FrameParams(0, top, maxWidth, 0)

    // Bottom edge of the last item placed inside the bubble, so each following item can be stacked
    // below it.
    var boxHeight = 0

    // Configure the message text.
    _labelText.isVisible = message.text != null

    if (_labelText.isVisible)
      {
      fitLabelText(_labelText, message.text!!, viewBox.bounds.width - StackContainer.PADDING * 2)

      // Indents the text by StackContainer.PADDING, which matches the width reduction passed to
      // fitLabelText.
      _labelText.setFrame(_labelText.bounds.offset(StackContainer.PADDING, 0))
      boxHeight = _labelText.frame.let { it.topMargin + it.height }
      }

    // Configure the contact button.
    _buttonContact.isVisible = message.note?.dispatch(null, canDispatch = true) ?: false

    if (_buttonContact.isVisible)
      {
      // Placed two large paddings below whatever item is above it, and keeps the button's current
      // height.
      _buttonContact.frame = FrameParams(
        StackContainer.PADDING,
        boxHeight + (Theme.paddingLarge * 2),
        viewBox.bounds.width - StackContainer.PADDING * 2, _buttonContact.frame.height
        )

      boxHeight = _buttonContact.frame.let { it.topMargin + it.height }
      }

    // Configure the vCard button.
    _buttonVCard.isVisible = message.label?.dispatch(null, canDispatch = true) ?: false

    // The vCard button is the last item, so boxHeight is not updated after it.
    if (_buttonVCard.isVisible)
      {
      _buttonVCard.frame = FrameParams(
        StackContainer.PADDING,
        boxHeight + (Theme.paddingLarge * 2),
        viewBox.bounds.width - StackContainer.PADDING * 2, _buttonVCard.frame.height
        )
      }

    // Layout all message items.
    viewBox.reload()

    // Hide the message box if there's nothing to show.
    viewBox.isVisible = (viewBox.frame.height != 0)

    // Add some text describing the time of the message.
    _labelTimestamp.isVisible = (message.sentAt != null)

    if (_labelTimestamp.isVisible)
      fitLabelText(_labelTimestamp,
        DateFormatHelper.formatDate(context, message.sentAt!!),
        bounds.width - padding.right - padding.left)

    // Own messages get a primary-coloured bubble aligned to the right with white text. The
    // timestamp's right edge lines up with the bubble's right edge.
    if (message.isOwn)
      {
      // Message on the right side.
      applyBackground(viewBox, Theme.colorPrimaryDefault, 0, 0, Theme.radiusLarge)

      viewBox.frame = viewBox.bounds.offset(
        bounds.width - padding.right - viewBox.frame.width,
        viewBox.frame.topMargin)

      _labelText.setTextColor(Color.WHITE)
      _labelTimestamp.setFrame(
        _labelTimestamp.bounds.offset(
          viewBox.let { it.frame.leftMargin + it.frame.width } - _labelTimestamp.frame.width,
          0
          ))
      }
    else
      {
      // Configure the photo view.
      _viewPhoto.file = message.sender?.photoFile
      // The photo is placed at the left padding here. updateFrameHeight later moves it down to the
      // bottom of the card.
      _viewPhoto.frame = _viewPhoto.bounds.offset(
        StackContainer.PADDING,
        0)
      _viewPhoto.load()
      _viewPhoto.isVisible = true

      // Message on left side.
      applyBackground(viewBox, -1, 0, 0, Theme.radiusLarge)

      // Other people's bubbles start just right of the photo, separated by marginSmall.
      viewBox.frame = viewBox.bounds.offset(
        _viewPhoto.let { it.frame.leftMargin + it.frame.width } + Theme.marginSmall,
        viewBox.frame.topMargin
        )

      _labelText.setTextColor(Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1))
      _labelTimestamp.setFrame(
        _labelTimestamp.bounds.offset(
          viewBox.frame.leftMargin,
          0
          ))
      }

    // Correct the position of the file view.
    _viewFile.frame = _viewFile.bounds.offset(viewBox.frame.leftMargin, _viewFile.frame.topMargin)

    // Correct the vertical position of the message timestamp.
    _labelTimestamp.setFrame(_labelTimestamp.frame.offset(
      0,
      (if (viewBox.isGone) _viewFile else viewBox).frame.let { it.topMargin + it.height } + Theme.paddingLarge / 2))
    }

  /**
   * After the card's height is recomputed, a visible sender photo is moved down so its bottom
   * lines up with the card's bottom.
   */
  override fun updateFrameHeight()
    {
    super.updateFrameHeight()

    if (_viewPhoto.isVisible)
      _viewPhoto.frame = _viewPhoto.bounds.offset(
        _viewPhoto.frame.leftMargin,
        bounds.height - _viewPhoto.frame.height)
    }

  override fun onButtonClick(button: View)
    {
    super.onButtonClick(button)

    // Find the chat message container.
    val message = container as? ContainerChatMessage ?: return

    // Dispatching with false runs the command itself. The following onLoaded call then refreshes
    // the buttons' enabled state.
    if (button == _buttonContact)
      message.note?.dispatch(null, false)
    else if (button == _buttonVCard)
      message.label?.dispatch(null, false)

    onLoaded()
    }
  }
