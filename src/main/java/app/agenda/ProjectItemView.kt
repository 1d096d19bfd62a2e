/*
 * Lays out a project card: a calendar icon on the left, a chevron on the right, and between them a
 * column of up to three labels for the optional date range, the name and the optional location.
 * initViews builds the five views inside viewBox, and onContainerChanged positions them for the
 * current project. updateFrameHeight then centers the chevron vertically. The lateinit fields are
 * set only by initViews, so it must run before either layout method.
 */
package app.agenda

import android.content.Context
import android.view.View
import app.format.dateRange
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import com.alsator.template.valueObjects.ContainerProject
import app.widget.CustomLabel
import app.widget.FrameParams
import app.widget.StackContainer
import app.widget.ViewFactory
import app.widget.BaseView.Companion.bounds
import app.widget.BaseView.Companion.frame

class ProjectItemView(context: Context) : BaseCardView(context) {
  lateinit var viewIcon: CustomLabel
  lateinit var viewArrow: CustomLabel
  lateinit var labelDate: CustomLabel
  lateinit var labelName: CustomLabel
  lateinit var labelLocation: CustomLabel

  override fun initViews() {
    super.initViews()
    viewIcon = CustomLabel(context, ViewFactory.createParams(context).apply {
      container = viewBox
      fontFamily = IconFont.IconType.CalendarDays
      textSize = Theme.textSizeMedium
      textColor = Theme.colorPrimaryDefault
    })

    viewArrow = createChevronLabel()

    labelDate = CustomLabel(context, ViewFactory.createParams(context).apply {
      container = viewBox
      textColor = Theme.colorPrimaryDefault
    })

    labelName = CustomLabel(context, ViewFactory.createParams(context).apply {
      container = viewBox
      typeface = Theme.getBoldTypeface()
    })

    labelLocation = CustomLabel(context, ViewFactory.createParams(context).apply {
      container = viewBox
    })
  }

  override fun onContainerChanged(container: Container?) {
    // Reads the view's own container, not the parameter. Anything that is not a project leaves the
    // previous layout as it was.
    val project = this.container as? ContainerProject ?: return
    var pt: FrameParams

    pt = viewIcon.bounds.offset(StackContainer.PADDING, 0)
    viewIcon.frame = pt

    // The chevron sits two paddings in from the right edge. With viewBox 360 wide, PADDING 16 and
    // a 20-wide arrow, its left edge is 360 - 32 - 20 = 308.
    pt = viewArrow.bounds.offset(viewBox.bounds.width - StackContainer.PADDING * 2 - viewArrow.frame.width, 0)
    viewArrow.frame = pt

    // Continuing that example, an icon at 16 that is 24 wide, with paddingLarge 8, gives labelLeft
    // 40 + 16 = 56 and a label width of 308 - 32 - 56 = 220.
    val labelLeft = viewIcon.frame.let { it.leftMargin + it.width } + Theme.paddingLarge * 2
    // The shared text width runs from labelLeft to two paddings before the arrow, so no label overlaps
    // the chevron.
    val labelWidth = viewArrow.frame.leftMargin - (StackContainer.PADDING * 2) - labelLeft

    val dateRange = project.dateRange
    if (dateRange != null) {
      fitLabelText(labelDate, dateRange, labelWidth)
      pt = labelDate.bounds.offset(labelLeft, 0)
      labelDate.frame = pt
      labelDate.visibility = View.VISIBLE
    } else {
      labelDate.visibility = View.GONE
    }

    fitLabelText(labelName, project.name, labelWidth)

    // The name starts at the top when the date is hidden. Otherwise it starts half a large padding
    // below the date's bottom.
    pt = labelName.bounds.offset(
        labelLeft, if (labelDate.visibility == View.GONE) 0
      else labelDate.frame.let { it.topMargin + it.height } + Theme.paddingLarge / 2)
    labelName.frame = pt

    labelLocation.visibility = if (project.location != null) View.VISIBLE else View.GONE
    if (labelLocation.visibility == View.VISIBLE) {
      fitLabelText(labelLocation, project.location, labelWidth)
      pt = labelLocation.bounds.offset(
        labelLeft, labelName.frame.let { it.topMargin + it.height } + Theme.paddingLarge / 2)
      labelLocation.frame = pt
    }
  }

  override fun updateFrameHeight() {
    super.updateFrameHeight()
    // Keeps the arrow's own horizontal center (x) but moves it to viewBox's vertical center. It
    // reads viewBox's bounds only after super.updateFrameHeight() has run.
    FrameParams.centerOf(viewArrow)!!.run {
      viewBox.bounds.center.let {
        val bounds = FrameParams.getFrame(viewArrow)

        bounds.leftMargin = x - bounds.width / 2
        bounds.topMargin = it.y - bounds.height / 2
        viewArrow.layoutParams = bounds
      }
    }
  }
}
