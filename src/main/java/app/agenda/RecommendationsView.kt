/*
 * Shows a horizontally scrolling row of image tiles, each a button holding a caption label and an
 * image. onContainerChanged first empties and hides every pooled tile, then refills tiles for each
 * entry that has pixel dimensions and is currently valid. It gives all images one shared frame and
 * lays the tiles out left to right. updateTileVisibility loads only the images whose tiles
 * intersect the visible window, after layout and whenever scrolling starts. Clicking a tile
 * dispatches its data object through the container.
 */
package app.agenda

import android.content.Context
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import com.alsator.template.valueObjects.ContainerRecommendations
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.CustomFile
import app.widget.CustomLabel
import app.widget.FrameParams
import app.widget.HorizontalScrollWatcher
import app.widget.StackContainer
import app.widget.ViewFactory
import app.widget.BaseView.Companion.bounds
import app.widget.BaseView.Companion.frame
import app.widget.BaseView.Companion.applyBackground
import java.util.Date

class RecommendationsView(context: Context) : BaseCardView(context), HorizontalScrollWatcher.HorizontalScrollListener {
  lateinit var scrollView: HorizontalScrollWatcher
  lateinit var scrollContent: BaseView

  /**
   * Pool of tile buttons kept across container changes. Hidden ones are reused before new ones are
   * made, so the visible tiles form a prefix of the list.
   */
  val tileViews = ArrayList<CustomButton>()

  override fun initViews() {
    super.initViews()

    scrollView = HorizontalScrollWatcher(context).also {
      viewBox.addView(it)
      it.listener = this
      it.isHorizontalScrollBarEnabled = false
    }

    scrollContent = BaseView(context).also {
      scrollView.addView(it)
    }
  }

  override fun onContainerChanged(container: Container?) {
    // Emptying every tile first means that a shorter list, or a container of another type, leaves
    // no stale images showing.
    tileViews.forEach {
      (it.getChildAt(1) as CustomFile).apply {
        if (loaded) reload()
        file = null
      }

      it.visibility = View.GONE
    }

    val recommendations = this.container as? ContainerRecommendations ?: return

    var pt: FrameParams
    var fitWidth = 0
    var fitHeight = 0

    pt = FrameParams(0, 0, viewBox.bounds.width, 0)
    scrollView.frame = pt

    scrollContent.frame = scrollView.bounds

    val time = Date()
    var contentFrame = FrameParams()

    recommendations.tiles.forEach {
      if (it.file?.pixelWidth == null ||
        it.file?.pixelHeight == null) return@forEach

      // A tile shows only once validFrom's time (if any) has passed and while validTo's
      // time (if any) is still ahead.
      if (it.validFrom?.run { this@run.date > time } == true ||
          it.validTo?.run { this@run.date <= time } == true) {
        return@forEach
      }

      val tileButton: CustomButton = tileViews.firstOrNull {
        it.visibility == View.GONE
      } ?: run {
        CustomButton(context, CustomButton.Parameters().apply {
          this.container = scrollContent
          setType(1)
        })
      }

      // Pooled buttons found above are GONE, so only a newly made button reaches this setup. It
      // adds the caption first and the image second, and the code below reads child 0 as the label
      // and child 1 as the image.
      if (tileButton.visibility == View.VISIBLE) {
        tileViews.add(tileButton)
        tileButton.setOnClickListener(this)
        CustomLabel(context, ViewFactory.createParams(context).apply {
            this.container = tileButton
            maxLines = 2
        })
        CustomFile(context, scrollContent.frame, IconFont.IconType.Image).apply {
          tileButton.addView(this)
          applyBackground(cornerRadius = Theme.radiusLarge)
        }
      }

      (tileButton.getChildAt(1) as? CustomFile)?.apply {
        file = it.file
      }

      // With a 400-wide row, paddingLarge 8 and PADDING 16, the tile width is (400 - 8 - 16) / 2 +
      // 16 = 204.
      tileButton.frame = FrameParams(0, 0, (scrollView.frame.width - Theme.paddingLarge - StackContainer.PADDING) / 2 + Theme.paddingLarge * 2, 0)

      tileButton.item = it

      tileButton.visibility = View.VISIBLE

      // Scale the image height to the tile width and grow the shared content frame
      val scaledHeight = (tileButton.bounds.width.toFloat() / it.file!!.pixelWidth!! * it.file!!.pixelHeight!!.toFloat()).toInt()
      // Every rectangle starts at 0,0, so the union grows to the widest tile and the tallest
      // scaled image. For example, a 1000 by 500 image in a 204-wide tile scales to 102.
      contentFrame = contentFrame.union(FrameParams(0, 0, tileButton.frame.width, scaledHeight))
    }

    // Tiles start at PADDING with a large padding between neighbours. With width 204, the first
    // spans 16 to 220 and the second 228 to 432.
    fitWidth = StackContainer.PADDING
    for (i in 0 until tileViews.size) {
      val tileButton = tileViews[i]

      // Visible tiles come first in the pool, so the first hidden one ends the row.
      if (tileButton.visibility == View.GONE) break

      if (fitWidth > StackContainer.PADDING) {
        fitWidth += Theme.paddingLarge
      }

      val nameLabel: CustomLabel = tileButton.getChildAt(0) as CustomLabel
      val contentView: CustomFile = tileButton.getChildAt(1) as CustomFile

      contentView.frame = contentFrame

      fitLabelText(nameLabel, (tileButton.item as ContainerRecommendations.Tile).getAttribute("Text"), contentView.frame.width)

      // The caption sits half a large padding below the shared image frame, and the tile's height
      // ends at the caption's bottom.
      pt = contentView.frame.let {
        (it.topMargin + it.height).let { labelTop ->
          FrameParams(0, labelTop + Theme.paddingLarge / 2, contentView.frame.width, nameLabel.frame.height)
        }
      }
      nameLabel.frame = pt

      tileButton.frame = FrameParams(fitWidth, 0, tileButton.frame.width,
                (nameLabel.frame.let { it.topMargin + it.height }))

      fitWidth = tileButton.frame.let { it.leftMargin + it.width }
      // After the loop these hold the right edge and bottom of the last placed tile. With no
      // tiles, the height stays 0.
      fitHeight = tileButton.frame.let { it.topMargin + it.height }
    }

    // Update physical scroll view metrics
    pt = FrameParams(0, 0, scrollView.frame.width, fitHeight)
    scrollView.frame = pt

    // Update scroll content metrics
    pt = FrameParams(0, 0, fitWidth + StackContainer.PADDING, scrollView.frame.height)
    // PADDING on the right matches the left inset: 432 + 16 = 448 in the example.
    scrollContent.frame = pt

    updateTileVisibility()
  }

  fun updateTileVisibility() {
    // The scroll view's bounds shifted by scrollX give the visible window in content coordinates.
    // Tiles inside it load their image, and loaded ones outside it are reloaded.
    val targetRect = scrollView.bounds.offset(scrollView.scrollX, 0)
    val count = scrollContent.childCount
    for (i in 0 until count) {
      (scrollContent.getChildAt(i) as? CustomButton)?.run {
        val target = getChildAt(1) as CustomFile
        if (targetRect.intersects(frame)) {
          if (!target.loaded) target.load()
        }
        else {
          if (target.loaded) target.reload()
        }
      }
    }
  }

  override fun onScrollStopped() {}

  override fun onScrollStarted() = updateTileVisibility()

  override fun onButtonClick(button: View) {
    super.onButtonClick(button)

    (button as? CustomButton)?.let {
      (it.item as? ContainerRecommendations.Tile)?.run {
        this@RecommendationsView.container?.dispatchCommand?.dispatch(this, false)
      }
    }
  }
}
