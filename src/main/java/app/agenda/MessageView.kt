/*
 * Builds and lays out one message card: a header row with the sender photo, name, timestamp and
 * optional edit and delete buttons, then an optional attachment image, the message text, a link
 * button, and a row of like and comment buttons under a separator. initViews creates every child
 * once, and onContainerChanged then positions them for the current ContainerMessage, growing a
 * running height downward as each optional part is placed. The message's action objects are
 * checked with dispatch(null, true) to decide what is shown, and called with dispatch(null, false)
 * when tapped. After each tap onLoaded runs again to refresh the like and comment titles and to
 * pick the outline or filled button of each pair. likeLimit and commentLimit cap the displayed
 * counts.
 */
package app.agenda

import android.content.Context
import android.view.View
import app.collections.DateFormatHelper
import app.model.Container
import app.inbox.text.UserFields
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerMessage
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

//Элемент вывода обмена сообщениями
class MessageView(context: Context) : BaseCardView(context) {

    //Фото отправителя
    private lateinit var _viewPhoto: FileThumbnailView

    //Элемент вывода даты
    private lateinit var _labelTimestamp: LinkTextView

    //Кнопка перехода к карточке пользователя
    private lateinit var _buttonUser: CustomButton

    //Заголовок сообщения
    private lateinit var _labelName: LinkTextView

    //Текст сообщения
    private lateinit var _labelText: LinkTextView

    //Изображение вложения
    private lateinit var _viewFile: FileThumbnailView

    //Кнопка перехода к не файловому вложения
    private lateinit var _buttonLink: CustomButton

    //Нижний разделитель элемента
    private lateinit var _viewSeparator: BaseView

    //Кнопка вывода количества отметок "Нравится"
    private lateinit var _likeButtonOff: CustomButton

    //Кнопка вывода количества отметок "Нравится"
    private lateinit var _likeButtonOn: CustomButton

    //Количество отметок "Нравится"
    var likeLimit: Int = 0

    //Кнопка вывода количества комментариев
    private lateinit var _commentButtonOff: CustomButton

    //Кнопка вывода количества комментариев
    private lateinit var _commentButtonOn: CustomButton

    //Количество комментариев
    var commentLimit: Int = 0

    //Кнопка редактирования сообщения
    private lateinit var _buttonEdit: CustomButton

    //Кнопка удаления сообщения
    private lateinit var _buttonClose: CustomButton

    /**
     * Creates each child once and adds it to _viewBox. Sizes that depend on content are left at
     * zero here and set later in onContainerChanged, so this must run before any layout.
     */
    override fun initViews() {
        super.initViews()

        //Фото отправителя
        run {
            // The photo is a square radiusSmall on each side, and a background radius of half its
            // width makes it round.
            val size: Int = Theme.radiusSmall
            val params = FrameParams(0, 0, size, size)
            _viewPhoto =
                FileThumbnailView(context, params, placeholder = IconFont.IconType.User)
            _viewBox.addView(_viewPhoto)
            _viewPhoto.applyBackground(
                Theme.colorSurface,
                radius = _viewPhoto.frame.width / 2
            )
        }

        //Имя отправителя
        run {
            val params = LinkTextView.Parameters()
            params.container = _viewBox
            params.typeface = Theme.getBoldTypeface()
            _labelName = LinkTextView(context, params)
        }

        //Дата отправки сообщения отправителем
        run {
            val params = LinkTextView.Parameters()
            params.container = _viewBox
            params.textColor = Theme.colorTextMuted
            _labelTimestamp = LinkTextView(context, params)
        }

        //Кнопка перехода к карточке пользователя
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(1)
            _buttonUser = CustomButton(context, params)
            // Clicks on this view and on the other buttons given this as listener arrive in
            // onButtonClick, which tells them apart by identity.
            _buttonUser.setOnClickListener(this)
        }

        //Текст сообщения
        run {
            val params = LinkTextView.Parameters()
            params.container = _viewBox
            params.linkify = true
            _labelText = LinkTextView(context, params)
        }

        //Изображение вложения
        run {
            // The width is fixed to the box width minus padding on both sides. The height stays 0
            // until an image's aspect ratio is known in onContainerChanged.
            val params = FrameParams(0, 0, _viewBox.bounds.width - StackContainer.PADDING * 2, 0)
            _viewFile =
                FileThumbnailView(context, params, placeholder = IconFont.IconType.Image)
            _viewBox.addView(_viewFile)
            _viewFile.applyBackground(radius = Theme.radiusLarge)
        }

        //Надпись перехода к не файловому вложению
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(3)
            _buttonLink = CustomButton(context, params)
            // It has no listener and is not clickable, so taps on the link label never reach
            // onButtonClick.
            _buttonLink.isClickable = false
        }

        //Нижний разделитель
        run {
            _viewSeparator = BaseView(context)
            _viewBox.addView(_viewSeparator)
            // The separator is 1dp tall, and its width is set for each message.
            val height: Int = Theme.dpToPx(context, 1.0f)
            _viewSeparator.frame = FrameParams(0, 0, 0, height)
            _viewSeparator.setBackgroundColor(Theme.colorBorder)
        }

        val language = Locale.getDefault()
        //Отметка "Нравится"
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(6)
            params.icon = IconFont.IconType.Heart
            // The first title is formatted with likeLimit as it is at this point, which is 0
            // unless set earlier. onLoaded replaces it with the real count.
            params.text = String.format(
                language,
                context.resources.getString(R.string.message_likes_many),
                likeLimit
            )
            params.textColor = Theme.getTextColor(Theme.TextColor.Background1)
            _likeButtonOff = CustomButton(context, params)
            _likeButtonOff.setOnClickListener(this)
        }

        //Отметка "Нравится"
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(6)
            params.icon = IconFont.IconType.HeartFull
            // The filled variant starts with the outline variant's title, and onContainerChanged
            // later gives it the same frame. Only one of the two is meant to be visible at a time.
            params.text = _likeButtonOff.parameters.text
            params.textColor = Theme.colorError
            _likeButtonOn = CustomButton(context, params)
            _likeButtonOn.setOnClickListener(this)
        }

        //Отметка "Комментарии"
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(6)
            params.icon = IconFont.IconType.Comment
            params.text = String.format(
                language,
                context.resources.getString(R.string.message_comments_many),
                likeLimit
            )
            // The comment pair reuses the like button's muted text color. Only the filled like
            // button differs in color.
            params.textColor = _likeButtonOff.parameters.textColor
            _commentButtonOff = CustomButton(context, params)
            _commentButtonOff.setOnClickListener(this)
        }

        //Отметка "Комментарии"
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(6)
            params.icon = IconFont.IconType.CommentFull
            params.text = _commentButtonOff.parameters.text
            params.textColor = _likeButtonOff.parameters.textColor
            _commentButtonOn = CustomButton(context, params)
            _commentButtonOn.setOnClickListener(this)
        }

        //Кнопка редактирования сообщения
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(6)
            params.icon = IconFont.IconType.Edit
            // This margin is used twice: onContainerChanged adds it when aligning the button to
            // the right limit, and updateFrameHeight subtracts it to raise the button.
            params.margin = StackContainer.PADDING
            params.textColor = Theme.getTextColor(Theme.TextColor.Background1)
            params.textSize = Theme.textSizeLarge
            _buttonEdit = CustomButton(context, params)
            _buttonEdit.setOnClickListener(this)
        }

        //Кнопка удаления сообщения
        run {
            val params = CustomButton.Parameters()
            params.container = _viewBox
            params.setType(6)
            params.icon = IconFont.IconType.Xmark
            params.margin = StackContainer.PADDING
            params.textColor = Theme.getTextColor(Theme.TextColor.Background1)
            _buttonClose = CustomButton(context, params)
            _buttonClose.setOnClickListener(this)
        }
    }

    /**
     * Refreshes the like and comment pairs from the current message. A pair is only touched when
     * one of its buttons is already visible, so pairs that onContainerChanged left hidden stay
     * hidden.
     */
    override fun onLoaded() {
        val message: ContainerMessage? = container as? ContainerMessage

        //Количество отметок нравится
        if (_likeButtonOff.visibility == View.VISIBLE || _likeButtonOn.visibility == View.VISIBLE) {
            // For a message, exactly one button of the pair shows: the outline one when read is
            // false and the filled one when read is true.
            _likeButtonOff.visibility = if (message?.read ?: false) View.GONE else View.VISIBLE
            _likeButtonOn.visibility = if (message != null && !message.read) View.GONE else View.VISIBLE
            // The count is capped by likeLimit, and 0 and 1 use their own strings. For example,
            // priority 1500 with likeLimit 999 gives 999 in the many-format, and a null priority
            // gives the zero string.
            val likes = min(message?.priority ?: 0, likeLimit)
            var text = if (likes == 0) context.resources.getString(R.string.message_likes_zero)
            else if (likes == 1) context.resources.getString(R.string.message_likes_one)
            else String.format(
                Locale.getDefault(),
                context.resources.getString(R.string.message_likes_many),
                likes
            )
            _likeButtonOff.setTitle(text)
            _likeButtonOn.setTitle(text)
        }

        //Количество комментариев
        if (_commentButtonOff.visibility == View.VISIBLE || _commentButtonOn.visibility == View.VISIBLE) {
            // The comment pair follows the same rule, using pinned to pick the variant and
            // category as the count, capped by commentLimit.
            _commentButtonOff.visibility = if (message?.pinned ?: false) View.GONE else View.VISIBLE
            _commentButtonOn.visibility = if (message != null && !message.pinned) View.GONE else View.VISIBLE
            val comments = min(message?.category ?: 0, commentLimit)
            var text = if (comments == 0) context.resources.getString(R.string.message_comments_zero)
            else if (comments == 1) context.resources.getString(R.string.message_comments_one)
            else String.format(
                Locale.getDefault(),
                context.resources.getString(R.string.message_comments_many),
                comments
            )
            _commentButtonOff.setTitle(text)
            _commentButtonOn.setTitle(text)
        }
    }

    override fun onContainerChanged(newContainer: Container?) {
        //Изображение
        _viewPhoto.setFile(null)
        // The photo and attachment are cleared and the attachment is hidden before the type check.
        // A container that is not a message therefore leaves no stale images behind.
        _viewPhoto.reload()

        _viewFile.setFile(null)
        _viewFile.reload()
        _viewFile.visibility = View.GONE

        // Everything below needs a ContainerMessage and builds the layout from the top down.
        val message: ContainerMessage = container as? ContainerMessage ?: return

        //Изображение
        _viewPhoto.setFile(message.sender?.photoFile)

        //Отступ от краёв элемента
        val padding = StackContainer.PADDING

        //Фото отправителя
        _viewPhoto.frame = _viewPhoto.bounds.offset(padding, 0)
        // The photo sits at the padding from the left edge, at the top, and its load starts right
        // away.
        _viewPhoto.load()

        //Координата начала подписей справа от фото
        val left = _viewPhoto.frame.leftMargin + _viewPhoto.frame.width + Theme.paddingLarge
        // right is the right limit for the name. The edit and close buttons, when visible, each
        // take space from it in that order.
        var right = _viewBox.bounds.width - padding

        //Кнопка редактирования сообщения
        _buttonEdit.visibility = if (message.subject?.dispatch(null, true) ?: false) View.VISIBLE
        else View.GONE
        // The edit button's frame is offset by right minus its width plus its margin, so its
        // margin extends past the limit. Its new left edge then becomes the limit for the close
        // button.
        if (_buttonEdit.visibility == View.VISIBLE) {
            val bounds = _buttonEdit.bounds
            _buttonEdit.frame = bounds.offset(
                right - _buttonEdit.frame.width + _buttonEdit.parameters.margin, 0
            )
            right = _buttonEdit.frame.leftMargin
        }

        //Кнопка удаления сообщения
        _buttonClose.visibility = if (message.caption?.dispatch(null, true) ?: false) View.VISIBLE
        else View.GONE
        // The close button is placed the same way, to the left of the edit button when that one is
        // shown, and its left edge becomes the name's limit.
        if (_buttonClose.visibility == View.VISIBLE) {
            val bounds = _buttonClose.bounds
            _buttonClose.frame = bounds.offset(
                right - _buttonClose.frame.width + _buttonClose.parameters.margin, 0
            )
            right = _buttonClose.frame.leftMargin
        }

        //Имя отправителя
        run {
            // The name is fitted to a width of right minus padding, so it shrinks as buttons
            // appear, and is then shifted to start after the photo.
            fitLabelText(_labelName, UserFields.NameFormatter.format(message.sender), right - padding)
            val bounds = BaseView.getViewBounds(_labelName)
            BaseView.setViewFrame(_labelName, bounds.offset(left, 0))
        }

        //Дата отправки сообщения отправителем
        run {
            // The timestamp may use the full width right of the photo, since it sits below the
            // buttons. It is placed half of paddingLarge below the name's bottom edge.
            fitLabelText(
                _labelTimestamp,
                DateFormatHelper.formatDate(context, message.sentAt),
                _viewBox.bounds.width - left - padding
            )
            val bounds = BaseView.getViewBounds(_labelTimestamp)
            val frame = BaseView.getViewFrame(_labelTimestamp)
            val position = frame.topMargin + frame.height
            BaseView.setViewFrame(
                _labelTimestamp,
                bounds.offset(left, Theme.paddingLarge / 2 + position)
            )
        }

        //Блок выравнивания
        var height: Int = max(
            _viewPhoto.frame.height,
            BaseView.getViewFrame(_labelTimestamp).topMargin + BaseView.getViewFrame(_labelTimestamp).height
        )

        //Выравнивание фото отправителя
        run {
            // The header height is the larger of the photo height and the timestamp's bottom edge,
            // and the photo is centered vertically on it.
            val center = Point2(_viewPhoto.center.x, height / 2)
            _viewPhoto.center = center
        }

        //Кнопка редактирования сообщения
        run {
            // The edit button is centered on the same header height.
            val center = Point2(_buttonEdit.center.x, height / 2)
            _buttonEdit.center = center
        }

        //Имя отправителя
        val position =
            (height - BaseView.getViewFrame(_labelTimestamp).height - BaseView.getViewFrame(_labelTimestamp).topMargin) / 2
        // position is half the space left below the timestamp, and moving the name and timestamp
        // by it centers the text block. For example, a 48px photo with the timestamp ending at 40
        // moves both down by 4. When the text is taller than the photo, position is 0.
        var bounds = BaseView.getViewFrame(_labelName)
        BaseView.setViewFrame(_labelName, bounds.offset(0, position))

        //Дата отправки сообщения отправителем
        bounds = BaseView.getViewFrame(_labelTimestamp)
        BaseView.setViewFrame(_labelTimestamp, bounds.offset(0, position))

        //Кнопка перехода к карточке пользователя
        run {
            // The user button covers the whole header strip across the box frame width. A tap
            // sends the sender to the avatar action.
            val params = FrameParams(0, 0, _viewBox.frame.width, height)
            _buttonUser.frame = params
        }

        //Вывод изображения вложения
        if (message.order == 1) {
            // The attachment image is only shown for order 1, and only when the pixel width is
            // above zero and the pixel height is present.
            val file: ContainerFile? = message.file

            //Вывод изображения вложения
            if (file != null && (file.pixelWidth ?: 0) > 0 && (file.pixelHeight != null)) {
                val frameFile = FrameParams(
                    padding, height + Theme.paddingLarge, _viewBox.bounds.width - padding * 2, 0
                )
                // The height keeps the image's aspect ratio. For example, a width of 368 with a
                // 1200x900 image gives 368 / 1200 * 900 = 276. The check that pixelWidth is above
                // zero rules out division by zero.
                frameFile.height = (frameFile.width.toFloat() / message.file!!.pixelWidth!! *
                        message.file!!.pixelHeight!!.toFloat()).toInt()
                _viewFile.setFile(message.file)
                _viewFile.frame = frameFile
                _viewFile.load()
                _viewFile.visibility = View.VISIBLE
                // The running height moves to the image's bottom edge, so the text goes below it.
                height = _viewFile.frame.topMargin + _viewFile.frame.height
            }
        }

        //Текст сообщения
        _labelText.visibility = if (message.text == null) View.GONE else View.VISIBLE
        // The text starts paddingLarge below the current bottom edge and spans the inner width.
        // Its height comes from the fitted label.
        if (_labelText.visibility == View.VISIBLE) {
            val frameText = FrameParams(
                padding, height + Theme.paddingLarge, _viewBox.bounds.width - padding * 2, 0
            )

            //Текст сообщения
            if (message.order == 2) {
                // For order 2 the text is held to three lines. For other orders minLines and
                // maxLines are reset, because the same view is reused across messages.
                _labelText.setLines(3)
                fitLabelText(_labelText, message.text, frameText.width)
            } else {
                _labelText.minLines = 0
                _labelText.maxLines = Int.MAX_VALUE
                fitLabelText(_labelText, message.text, frameText.width)
            }
            frameText.height = BaseView.getViewFrame(_labelText).height
            BaseView.setViewFrame(_labelText, frameText)

            val frame = BaseView.getViewFrame(_labelText)
            // The running height moves to the bottom of the text.
            height = frame.topMargin + frame.height
        }

        //Вывод надписи вложения
        _buttonLink.visibility = View.GONE
        // The link button needs order 1, a true link check and a non-null label under the "6" key
        // in extras. It sits twice paddingLarge below the current bottom edge and keeps its
        // existing height.
        if (message.order == 1) {
            val subject = message.link
            if (subject?.dispatch(null, true) ?: false) {
                val label: String? = message.extras["6"] as String?
                if (label != null) {
                    //Обновление кнопки
                    val frameLink = FrameParams(
                        padding,
                        Theme.paddingLarge * 2 + height,
                        _viewBox.bounds.width - padding * 2,
                        _buttonLink.frame.height
                    )
                    _buttonLink.frame = frameLink
                    _buttonLink.setTitle(label)
                    _buttonLink.visibility = View.VISIBLE

                    height = _buttonLink.frame.topMargin + _buttonLink.frame.height
                }
            }
        }

        //Нижний разделитель
        _viewSeparator.visibility = View.GONE
        // All four like and comment buttons are hidden first. onLoaded relies on this, since it
        // only updates pairs that are visible.
        _likeButtonOff.visibility = View.GONE
        _likeButtonOn.visibility = View.GONE
        _commentButtonOff.visibility = View.GONE
        _commentButtonOn.visibility = View.GONE
        // The separator and the like and comment row appear only for order 1 when the body or
        // footer check returns true.
        if (message.order == 1 && (message.body?.dispatch(null, true) ?: false || message.footer?.dispatch(
                null,
                true
            ) ?: false)
        ) {
            //Обновление разделителя
            val params = FrameParams(
                padding,
                height + Theme.paddingLarge,
                _viewBox.bounds.width - padding * 2,
                _viewSeparator.frame.height
            )
            _viewSeparator.frame = params
            _viewSeparator.visibility = View.VISIBLE
            // The row starts paddingLarge below the separator.
            val top = _viewSeparator.frame.topMargin + _viewSeparator.frame.height + Theme.paddingLarge

            //Отметка "Нравится"
            _likeButtonOff.visibility =
                if (message.body?.dispatch(null, true) ?: false) View.VISIBLE else View.GONE
            var buttonBounds = _likeButtonOff.bounds
            // The offset subtracts the margin on both axes, so the visible button lines up with
            // the padding while its margin reaches outside it.
            _likeButtonOff.frame = buttonBounds.offset(
                padding - _likeButtonOff.parameters.margin, top - _likeButtonOff.parameters.margin
            )
            _likeButtonOn.visibility = _likeButtonOff.visibility
            // The filled button copies the outline button's visibility and frame. onLoaded later
            // hides one of the two based on read.
            _likeButtonOn.frame = _likeButtonOff.frame

            //Отметка "Комментарий"
            _commentButtonOff.visibility = if (message.footer?.dispatch(null, true) ?: false) View.VISIBLE
            else View.GONE
            buttonBounds = _commentButtonOff.bounds
            // The comment button starts paddingLarge after the like button's right edge. The like
            // frame is set even when that button is hidden, so the comment button keeps this
            // position either way.
            _commentButtonOff.frame = buttonBounds.offset(
                (_likeButtonOn.frame.leftMargin + _likeButtonOn.frame.width + Theme.paddingLarge) -
                        _commentButtonOff.parameters.margin,
                top - _commentButtonOff.parameters.margin
            )
            _commentButtonOn.visibility = _commentButtonOff.visibility
            _commentButtonOn.frame = _commentButtonOff.frame
        }
    }

    /**
     * After the base height update, the edit and close buttons are raised by their margin, so the
     * margin extends above the top edge as it does past the right edge.
     */
    override fun updateFrameHeight() {
        super.updateFrameHeight()

        //Кнопка редактирования сообщения
        run {
            val frame = _buttonEdit.frame
            _buttonEdit.frame = frame.offset(0, -_buttonEdit.parameters.margin)
        }

        //Кнопка удаления сообщения
        run {
            val frame = _buttonClose.frame
            _buttonClose.frame = frame.offset(0, -_buttonClose.parameters.margin)
        }
    }

    /**
     * Each button runs its own action with dispatch(null, false), and the user button passes the
     * sender instead of null. Both buttons of a pair lead to the same action.
     */
    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        val message: ContainerMessage = container as? ContainerMessage ?: return

        //Кнопка перехода к карточке пользователя
        if (button == _buttonUser) {
            message.avatar?.dispatch(message.sender, false)
        }

        //На отметку "Нравится"
        else if (button == _likeButtonOff || button == _likeButtonOn) {
            message.body?.dispatch(null, false)
        }

        //На отметку "Комментировать"
        else if (button == _commentButtonOff || button == _commentButtonOn) {
            message.footer?.dispatch(null, false)
        }

        //Редактирование сообщения
        else if (button == _buttonEdit) {
            message.subject?.dispatch(null, false)
        }

        //Удаление сообщения
        else if (button == _buttonClose) {
            message.caption?.dispatch(null, false)
        }

        // The like and comment pairs are recomputed from the message after any tap, including taps
        // that match none of these buttons.
        onLoaded()
    }

    override fun setData(data: Any?) {
        // Both caps are set to 999 whatever data is passed, so larger counts are shown as 999.
        likeLimit = 999
        commentLimit = 999
    }
}
