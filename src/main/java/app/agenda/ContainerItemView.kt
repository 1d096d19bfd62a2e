/*
 * Draws a card for a Container in one of two modes: a full-width file preview whose height follows
 * the file's aspect ratio, or a row with an icon (a glyph or an image), a title and a trailing
 * chevron. initViews builds all child views once. onContainerChanged hides and clears every
 * optional view, then shows and places only those the current container needs. updateFrameHeight
 * then centres the row's views vertically inside _viewBox, keeping the horizontal positions that
 * onContainerChanged set.
 */
package app.agenda

import android.content.Context
import android.view.Gravity
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.FileThumbnailView
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer

class ContainerItemView(
    context: Context
) : BaseCardView(context) {

    lateinit var arrowView: LinkTextView
    lateinit var iconView: FileThumbnailView
    lateinit var labelIcon: LinkTextView
    lateinit var labelTitle: LinkTextView
    /**
     * The preview is added to the card itself, not to _viewBox, so it can stay visible while
     * _viewBox is hidden in preview mode.
     */
    lateinit var filePreview: FileThumbnailView

    override fun initViews() {
        super.initViews()

        arrowView = createChevronLabel()
        iconView = FileThumbnailView(
            context,
            FrameParams(
                0,
                0,
                Theme.ThemeHelper.dpToPx(context, 28f),
                Theme.ThemeHelper.dpToPx(context, 28f)
            ),
            IconFont.IconType.Image
        ).also {
            this._viewBox.addView(it)
            it.applyBackground(cornerRadius = Theme.radiusLarge)
        }
        // The glyph label takes iconView's frame, so the glyph icon and the image icon fill the
        // same 28dp slot; at most one of them is shown for a given container.
        labelIcon = LinkTextView(context, LinkTextView.Builder(context).apply {
            container = _viewBox
            fontFamily = IconFont.IconType.Image
            gravity = Gravity.CENTER
        }).also {
            it.frame = iconView.frame
        }
        labelTitle = LinkTextView(context, LinkTextView.Builder(context).apply {
            container = _viewBox
            typeface = Theme.ThemeHelper.getBoldTypeface()
        })

        // Превью файлов
        filePreview = FileThumbnailView(
            context,
            getBounds(),
            IconFont.IconType.Image
        )
        // Added last, and getChildViews appends it to the base list so the card knows about it.
        addView(filePreview)
    }

    override fun getChildViews(): List<View> {
        val initialViews = super.getChildViews()
        return initialViews + filePreview
    }

    override fun onContainerChanged(newContainer: Container?) {
        // Очищаем все лишнее
        arrowView.visibility = View.GONE
        // Everything is hidden and both thumbnails lose their file first, so nothing from a
        // previously bound container lingers; each branch below re-shows only what it uses.
        iconView.reset()
        iconView.file = null
        iconView.visibility = View.GONE
        labelIcon.visibility = View.GONE
        filePreview.reset()
        filePreview.file = null
        filePreview.visibility = View.GONE

        // Данные берутся из текущего контейнера, а не из параметра
        val container = this.container ?: return

        // A preview file switches the card to preview mode and hides the whole row.
        if (container.previewFile != null) {

            _viewBox.visibility = View.GONE

            // Рисуем превью файла
            val params = FrameParams(
                padding.left,
                0,
                getBounds().width - padding.left - padding.right,
                0
            )

            container.previewFile?.also { file ->
                if (file.pixelWidth != null && file.pixelHeight != null) {
                    // The ratio scales the image to the full bounds width, not the padded width:
                    // bounds 300 and an image of 1200x900 give ratio 0.25 and height 225. Without
                    // pixel sizes the height stays 0.
                    val ratio = getBounds().width / file.pixelWidth!!.toFloat()
                    params.height = (file.pixelHeight!! * ratio).toInt()
                }
            }

            filePreview.apply {
                frame = params
                // The preview copies the row box's background and outline clipping, so it has the
                // same shape as the row it replaces.
                background = _viewBox.background
                clipToOutline = _viewBox.clipToOutline
                file = container.previewFile
                load()
                visibility = View.VISIBLE
            }

        } else {

            _viewBox.visibility = View.VISIBLE

            // Отрисовываем правую метку
            val bounds = arrowView.getBounds()
            // The chevron sits against the right edge: a box width of 320, PADDING 16 and an arrow
            // width of 24 give x = 320 - 32 - 24 = 264.
            val arrowX = _viewBox.getBounds().width - StackContainer.PADDING * 2 - arrowView.frame.width
            arrowView.apply {
                frame = bounds.offset(arrowX, 0)
                visibility = View.VISIBLE
            }

            // Настраиваем левую метку
            var side = StackContainer.PADDING
            if (container.iconCode != null) {
                labelIcon.apply {
                    visibility = View.VISIBLE
                    frame = iconView.getBounds().offset(side, 0)
                    text = container.iconCode
                    setTextColor(container.iconColor ?: Theme.ThemeHelper.getTextColor(Theme.TextColor.Background1))
                    BaseView.setRoundedBackground(
                        this,
                        container.iconBackgroundColor ?: Theme.colorAccentDefault,
                        corners = Theme.radiusLarge
                    )
                }
                // The next start is the icon's right edge plus a gap of two paddingLarge.
                side = labelIcon.frame.run { leftMargin + width } + Theme.paddingLarge * 2
            } else if (container.iconFile != null) {
                iconView.apply {
                    frame = iconView.getBounds().offset(side, 0)
                    file = container.iconFile
                    load()
                    visibility = View.VISIBLE
                }
                side = iconView.frame.run { leftMargin + width } + Theme.paddingLarge * 2
            }

            // Выравниваем текстовую метку
            labelTitle.apply {
                // The title gets the space between side and the chevron's left edge, less the same
                // two-paddingLarge gap; with no icon, side stays at PADDING.
                val availableWidth = arrowView.frame.leftMargin - Theme.paddingLarge * 2 - side
                fitLabelText(this, container.title, availableWidth)
                // The frame is placed after fitLabelText, so it uses the label's fitted size.
                frame = getBounds().offset(side, 0)
                visibility = View.VISIBLE
            }
        }
    }

    override fun updateFrameHeight()  {
        super.updateFrameHeight()

        // Only the row mode needs centring; in preview mode the row box is hidden.
        if (_viewBox.visibility == View.VISIBLE) {
            // Выравниваем метки по вертикальному центру блока
            iconView.center = Point2(iconView.center.x, _viewBox.getBounds().center.y)

            // Each label keeps its horizontal centre and gets a top margin that matches its centre
            // to the box's: a box height of 56 and a label height of 20 give topMargin 18.
            val labelIconX = FrameParams.centerOf(labelIcon)!!.x
            val labelIconY = _viewBox.getBounds().center.y
            val labelIconFrame = FrameParams.getFrame(labelIcon)
            labelIconFrame.leftMargin = labelIconX - labelIconFrame.width / 2
            labelIconFrame.topMargin = labelIconY - labelIconFrame.height / 2
            // The changed frame is set back as layoutParams so the new margins take effect.
            labelIcon.layoutParams = labelIconFrame

            val arrowX = FrameParams.centerOf(arrowView)!!.x
            val arrowY = _viewBox.getBounds().center.y
            val arrowFrame = FrameParams.getFrame(arrowView)
            arrowFrame.leftMargin = arrowX - arrowFrame.width / 2
            arrowFrame.topMargin = arrowY - arrowFrame.height / 2
            arrowView.layoutParams = arrowFrame

            val labelTitleX = FrameParams.centerOf(labelTitle)!!.x
            val labelTitleY = _viewBox.getBounds().center.y
            val labelTitleFrame = FrameParams.getFrame(labelTitle)
            labelTitleFrame.leftMargin = labelTitleX - labelTitleFrame.width / 2
            labelTitleFrame.topMargin = labelTitleY - labelTitleFrame.height / 2
            labelTitle.layoutParams = labelTitleFrame
        }
    }
}
