/*
 * Shows a video container as an inline player with a fullscreen button and a translucent play
 * overlay, in place of the card's viewBox. onContainerChanged tears down any existing VideoView,
 * sizes playerHolder from the file's pixel dimensions, places the buttons over it and registers
 * for the file's change events. loadVideo creates the VideoView only once the file has status 2
 * and its local file exists; propertyChange retries it on each "state" event. Playable containers
 * start at once; others wait behind the overlay at the 3000 ms frame, where completion and the
 * fullscreen button also leave the overlay showing.
 */
package app.agenda

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.ViewFactory
import app.model.Container
import com.alsator.template.valueObjects.ContainerVideo
import java.beans.PropertyChangeEvent
import kotlin.math.max

class VideoItemView(context: Context) : BaseCardView(context), MediaPlayer.OnCompletionListener {

    lateinit var playerHolder: RelativeLayout
    /**
     * Null means no player has been built yet. loadVideo builds one only while this is null, so it
     * must be cleared on every rebind.
     */
    var player: VideoView? = null
    lateinit var buttonFullscreen: CustomButton
    lateinit var buttonPlayHolder: BaseView
    lateinit var buttonPlay: CustomButton

    override fun initViews() {
        super.initViews()

        // The card shows only the player and its overlay controls, never the base viewBox.
        viewBox.visibility = View.GONE

        playerHolder = RelativeLayout(context)
        addView(playerHolder)

        val buttonFullscreenParams = CustomButton.Parameters()
        buttonFullscreenParams.container = this
        buttonFullscreenParams.setType(6)
        buttonFullscreenParams.icon = IconFont.IconType.Expand
        buttonFullscreenParams.textColor = Color.WHITE
        buttonFullscreenParams.margin = Theme.paddingLarge
        buttonFullscreen = CustomButton(context, buttonFullscreenParams)
        buttonFullscreen.setOnClickListener(this)

        buttonPlayHolder = BaseView(context)
        addView(buttonPlayHolder)
        // The overlay tints the video with half-transparent black. It takes playerHolder's frame
        // in onContainerChanged.
        buttonPlayHolder.setBackgroundColor(Theme.withAlpha(Color.BLACK, 0.5f))

        val iconLabelParams = ViewFactory.createParams(context)
        iconLabelParams.fontFamily = IconFont.IconType.PlayFull
        iconLabelParams.textColor = Color.WHITE
        iconLabelParams.textSize = Theme.spToPx(context, 30f)
        val icon = LinkTextView(context, iconLabelParams)

        val buttonPlayParams = CustomButton.Parameters()
        buttonPlayParams.container = buttonPlayHolder
        buttonPlayParams.setType(1)
        buttonPlay = CustomButton(context, buttonPlayParams)

        // The button is a square whose side is the icon's larger dimension plus three
        // paddingLarge. Example: a 40 by 36 icon with paddingLarge 12 gives 76 by 76, and a radius
        // of 38 makes it round.
        buttonPlay.frame = FrameParams(0, 0,
            max(icon.frame.width, icon.frame.height) + Theme.paddingLarge * 3,
            max(icon.frame.width, icon.frame.height) + Theme.paddingLarge * 3)
        BaseView.applyBackground(buttonPlay, Theme.withAlpha(Color.WHITE, 0.5f), 0, 0, buttonPlay.frame.width / 2)
        buttonPlay.setOnClickListener(this)
        buttonPlay.addView(icon)

        // Center the icon inside the play button.
        val centerX = buttonPlay.bounds.center.x
        val centerY = buttonPlay.bounds.center.y
        // Example: in a 76-wide button a 40-wide icon gets leftMargin 38 - 20 = 18.
        val iconParams = FrameParams.getFrame(icon)
        iconParams.leftMargin = centerX - iconParams.width / 2
        iconParams.topMargin = centerY - iconParams.height / 2
        icon.layoutParams = iconParams
    }

    override fun getChildViews(): List<View> {
        // playerHolder is listed ahead of the children the base class reports.
        return listOf<View>(playerHolder) + super.getChildViews()
    }

    override fun onContainerChanged(newContainer: Container?) {
        // Clean the previous view.
        newContainer?.file?.removeChangeListener(this)
        newContainer?.file?.releaseCommand?.dispatch(null, false)
        newContainer?.file?.cancelCommand?.dispatch(null, false)
        // The listener is removed and playback paused before detaching, so the old player no
        // longer calls onCompletion on this view.
        player?.setOnCompletionListener(null)
        player?.pause()
        player?.let { BaseView.removeFromParent(it) }
        // Clearing the field is what lets loadVideo at the end build a new VideoView.
        player = null
        playerHolder.visibility = View.GONE
        buttonFullscreen.visibility = View.GONE
        buttonPlayHolder.visibility = View.GONE

        // For non-video containers the player, overlay and fullscreen button all stay hidden.
        val video = container as? ContainerVideo ?: return
        val file = video.file
        file?.enqueueCommand?.dispatch(null, false)
        file?.showCommand?.dispatch(null, false)
        // From here on, the file's change events reach propertyChange.
        file?.addChangeListener(this)

        val videoFrame = FrameParams(padding.left, 0,
            bounds.width - padding.left - padding.right, 0)
        if (file?.pixelWidth != null && file.pixelHeight != null) {
            // Example: a 1920 by 1080 video with bounds.width 960 gives 1080 × 0.5 = 540. If
            // either dimension is null, the height stays 0.
            videoFrame.height = (file.pixelHeight!!.toFloat() * (bounds.width.toFloat() / file.pixelWidth!!)).toInt()
        }
        playerHolder.frame = videoFrame
        playerHolder.visibility = View.VISIBLE

        // Pins the fullscreen button to the bottom-right corner of playerHolder.
        buttonFullscreen.frame = buttonFullscreen.bounds.offset(
            playerHolder.frame.leftMargin + playerHolder.frame.width - buttonFullscreen.frame.width,
            playerHolder.frame.topMargin + playerHolder.frame.height - buttonFullscreen.frame.height
        )
        buttonPlayHolder.frame = playerHolder.frame
        buttonPlay.center = Point2(buttonPlayHolder.bounds.center.x, buttonPlayHolder.bounds.center.y)
        loadVideo()
    }

    fun loadVideo() {
        // This guard makes repeated calls, such as further "state" events, return without building
        // a second player.
        if (player != null) {
            return
        }

        val file = container?.file
        // Until both checks pass, the call returns with the overlay and fullscreen button still
        // hidden; a later "state" event calls it again.
        if (file == null || file.status != 2) {
            return
        }
        val filePath = file.localFile ?: return
        if (!filePath.exists()) {
            return
        }

        player = VideoView(this@VideoItemView.context)
        playerHolder.addView(player)
        player!!.setVideoURI(Uri.fromFile(filePath))
        player!!.setOnCompletionListener(this)
        // Makes the VideoView fill playerHolder on all four sides.
        val fillParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fillParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        fillParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        fillParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        fillParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        player!!.setLayoutParams(fillParams)

        if ((container as? ContainerVideo)?.playable == true) {
            player!!.start()
        } else {
            // seekTo takes milliseconds, so a non-playable video shows its frame at 3 seconds
            // behind the play overlay.
            player!!.seekTo(3000)
            buttonPlayHolder.visibility = View.VISIBLE
        }
        buttonFullscreen.visibility = View.VISIBLE
    }

    override fun onButtonClick(view: View) {
        super.onButtonClick(view)

        // Inline playback is paused and the overlay shown before the open command is sent.
        if (view === buttonFullscreen) {
            player?.pause()
            buttonPlayHolder.visibility = View.VISIBLE

            (container as? ContainerVideo)?.file?.openCommand?.dispatch(null, false)
        } else if (view === buttonPlay) {
            buttonPlayHolder.visibility = View.GONE

            // Play always restarts from the beginning.
            player?.seekTo(0)
            player?.start()
        }
    }

    /**
     * When playback ends, it returns to the same 3000 ms frame used for non-playable videos and
     * brings the overlay back.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        player?.pause()
        player?.seekTo(3000)
        buttonPlayHolder.visibility = View.VISIBLE
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        // Events are matched by identity against the current container's file, and only the
        // "state" property triggers a load attempt.
        if (event?.source === container?.file) {
            if (event!!.propertyName == "state") {
                loadVideo()
            }
        }
    }
}
