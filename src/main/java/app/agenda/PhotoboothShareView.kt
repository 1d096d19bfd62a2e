package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.model.Container
import app.ui.theme.IconFont
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FileThumbnailView
import app.widget.FrameParams
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerPhotoboothShare

/**
 * A template view that shows an image together with buttons to post and to share the image.
 *
 * @property   _photoboothContainer  Contains the share information.
 * @property   _viewFile             Shows the image.
 * @property   _buttonPost           Button to post the image.
 * @property   _buttonShare          Button to share the image.
 */
@SuppressLint("ViewConstructor")
class PhotoboothShareView(container: Container, frame: FrameParams, context: Context) : TemplateScreen(container, frame, context)
  {
  /**
   * Set in setData; initViews reads it, so setData must run first or the lateinit access throws.
   */
  private lateinit var _photoboothContainer: ContainerPhotoboothShare

  private lateinit var _viewFile: FileThumbnailView
  private lateinit var _buttonPost: CustomButton
  private lateinit var _buttonShare: CustomButton

  override fun initViews()
    {
    super.initViews()

    // Create the image view.
    _viewFile = FileThumbnailView(
      context,
      FrameParams(0, 0, _viewScrollContent!!.frame.width, _viewScrollContent!!.frame.width),
      IconFont.IconType.Image
      )
    _viewScrollContent!!.addView(_viewFile)

    _viewFile.file = _photoboothContainer.file

    // Configure the button to post online.
    val postParams = CustomButton.Parameters().apply()
      {
      container = _viewScrollContent
      type = 3
      text = context.resources.getString(R.string.photobooth_button_post)
      // Post button sits two large paddings below the image.
      marginY = _viewFile.frame.let { it.topMargin + it.height } + Theme.paddingLarge * 2
      }

    _buttonPost = createButton(postParams)

    // Configure the button to share the file.
    val shareParams = CustomButton.Parameters().apply()
      {
      container = _viewScrollContent
      type = 3
      text = context.resources.getString(R.string.photobooth_button_share)
      // Share button follows the post button with one large padding.
      marginY = _buttonPost.frame.let { it.topMargin + it.height } + Theme.paddingLarge
      }

    _buttonShare = createButton(shareParams)

    // Update the area dimensions to all the views.
    _viewScrollContent!!.frame = FrameParams(
      0,
      0,
      _viewScroll!!.frame.width,
      _buttonShare.frame.let { it.topMargin + it.height }
      )
    }

  override fun onLoaded()
    {
    // Disabled when the container has no command or it cannot run.
    _buttonPost.isEnabled = _photoboothContainer.shareButton?.dispatch(null, canDispatch = true) ?: false
    _buttonShare.isEnabled = _photoboothContainer.file?.openCommand?.dispatch(null, canDispatch = true) ?: false
    }

  override fun onPauseEvent()
    {
    // The file's pause command runs before the base pause handling.
    _photoboothContainer.file?.pauseCommand?.dispatch(null, false)
    super.onPauseEvent()
    }

  override fun onDisposeEvent()
    {
    super.onDisposeEvent()

    _viewFile.reload()
    }

  override fun onButtonClick(button: View)
    {
    super.onButtonClick(button)

    if (button == _buttonPost)
      _photoboothContainer.shareButton?.dispatch(null, false)
    else if (button == _buttonShare)
      _photoboothContainer.file?.openCommand?.dispatch(null, false)
    }

  override fun setData(data: Any?)
    {
    super.setData(data)

    _photoboothContainer = data as ContainerPhotoboothShare
    _photoboothContainer.file?.dataCommand?.dispatch(null, false)
    }

  override fun load()
    {
    super.load()

    // The image is fetched on load, not when the view is created.
    _viewFile.load()
    }
  }
