/*
 * Builds a login screen inside the scroll content by stacking an icon, two texts, two labeled edit
 * fields and three buttons, each placed below the previous view's frame. setData must run before
 * onLoaded, afterTextChanged or onButtonClick, because they all read the lateinit _loginContainer.
 * Each edit copies the trimmed field value into the container and then calls onLoaded again.
 * onLoaded calls each command's dispatch with true and enables a button only when that call
 * returns true. A click calls the matching command's dispatch with false.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.view.View
import app.collections.ResourceUtil
import app.model.Container
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.FrameParams
import app.widget.LabeledEditText
import app.widget.LinkTextView
import app.widget.Point2
import app.widget.StackContainer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerLogin

/**
 * Extends the [TemplateScreen] and displays a login screen.
 */
@SuppressLint("ViewConstructor")
class LoginPage(container: Container, frame: FrameParams, context: Context): TemplateScreen (
    container, frame, context
) {

	/**
	 * Set only by setData; reading it earlier throws UninitializedPropertyAccessException.
	 */
	lateinit var _loginContainer: ContainerLogin

	/**
	 * Compared by identity with _textFieldCurrent in afterTextChanged to choose which container
	 * property gets the edit.
	 */
	lateinit var _textFieldIdentifier: LabeledEditText
	lateinit var _textFieldPassword: LabeledEditText

	/**
	 * Compared by identity in onButtonClick to choose which command to dispatch.
	 */
	lateinit var _buttonPassword: CustomButton
	lateinit var _buttonLogin: CustomButton
	lateinit var _buttonPrivacy: CustomButton

	override fun getLabelText(): String? = context.resources.getString (
			R.string.login_navigation_title
		)

	/**
	 * initViews dereferences _viewScrollContent and _viewScroll with !!, so it throws if either is
	 * null.
	 */
	override fun hasScrollView(): Boolean = true

	/**
	 * Each view's vertical offset is the previous view's frame bottom plus padding, so the views
	 * must be built in this order.
	 */
	override fun initViews() {
		// Runs before the stack is built on _viewScrollContent.
		super.initViews()

		// Build the stack container.
		val stack = StackContainer (_viewScrollContent!!)

		val icon = createIcon(R.mipmap.wizard_login)

		stack.addView(icon)

		// Center the icon horizontally, below a top padding.
		val centerX = stack.getBounds().center.x
		// For example, with paddingLarge 16 and an icon height of 96, centerY is 48 + 48 = 96, so
		// the top margin becomes 96 - 48 = 48 when the frame height equals the layout height.
		val centerY = Theme.paddingLarge * 3 + icon.layoutParams.height / 2

		val params = FrameParams.getFrame(icon).also { frame ->
			frame.leftMargin = centerX - frame.width / 2
			frame.topMargin = centerY - frame.height / 2
		}

		icon.layoutParams = params

		val title = LinkTextView.Parameters(context).apply {
			this.container = stack
			this.fontStyle = 3
			this.typeface = Theme.getBoldTypeface()
			this.textColor = Theme.colorPrimaryDefault
			this.text = ResourceUtil.getString(context, R.string.login_title)
			// The title starts three large paddings below the icon's bottom edge.
			this.topMargin = icon.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge * 3
			)
			this.horizontalMargin = StackContainer.PADDING
		}.let {
			LinkTextView(context, it)
		}

		val text = LinkTextView.Parameters(context).apply {
			this.container = stack
			this.text = ResourceUtil.getString(context, R.string.login_text)
			this.topMargin = title.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge
			)
			this.horizontalMargin = StackContainer.PADDING
		}.let {
			LinkTextView(context, it)
		}

		val textFieldIdentifier = LabeledEditText.EditParameters().apply {

			// Add the parameters.
			this.container = stack
			this.style = 9
			this.labelText = ResourceUtil.getString(context, R.string.login_identifier)
			this.topMargin = text.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge * 2
			)
			this.horizontalMargin = StackContainer.PADDING

		}.let(::createEditText).also {

			// Assign the text field.
			this._textFieldIdentifier = it
		}

		val textFieldPassword = LabeledEditText.EditParameters().apply {

			// Add the parameters.
			this.container = stack
			this.style = 16
			this.labelText = ResourceUtil.getString(context, R.string.login_password)
			this.topMargin = textFieldIdentifier.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge
			)
			this.horizontalMargin = StackContainer.PADDING

		}.let(::createEditText).also {

			// Assign the text field.
			this._textFieldPassword = it
		}

		CustomButton.Parameters().apply {

			// Set the parameters.
			this.container = stack
			this.setType(4)
			this.text = ResourceUtil.getString(context, R.string.login_button_password)
			// The button is placed below the password field and then re-centered horizontally; the
			// center's y value is kept, so its vertical position stays the same.
			this.marginY = textFieldPassword.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge
			)
			this.marginX = StackContainer.PADDING
			this.margin = Theme.paddingLarge

		}.let(::createButton).also {

			// Assign the button.
			this._buttonPassword = it

			// Set the center.
			it.setCenter(Point2(stack.getBounds().center.x, this._buttonPassword.getCenter().y))
		}

		CustomButton.Parameters().apply {

			// Set the parameters.
			this.container = stack
			this.setType(3)
			this.text = ResourceUtil.getString(context, R.string.login_button_login)
			// This reads the password button's frame after it was re-centered, which is safe
			// because that only moved it horizontally.
			this.marginY = _buttonPassword.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge * 2
			)
			this.marginX = StackContainer.PADDING

		}.let(::createButton).also {

			// Assign the button.
			this._buttonLogin = it
		}

		CustomButton.Parameters().apply {

			// Set the parameters.
			this.container = stack
			this.setType(4)
			this.text = ResourceUtil.getString(context, R.string.login_button_privacy)
			this.marginY = _buttonLogin.getFrame().let { it.topMargin + it.height } + (
				Theme.paddingLarge
			)
			this.marginX = StackContainer.PADDING
			this.margin = StackContainer.PADDING

		}.let(::createButton).also {

			// Assign the button.
			this._buttonPrivacy = it

			// Set the center.
			it.setCenter(Point2(stack.getBounds().center.x, this._buttonPrivacy.getCenter().y))
		}

		// Layout the stack container.
		stack.layoutAtOrigin()

		// Get the y position below the stack container.
		val yPosition = stack.getFrame().let { it.topMargin + it.height }

		// Update the scroll content frame.
		_viewScrollContent!!.setFrame (
			FrameParams(
				0, 0, _viewScroll!!.getBounds().width, yPosition
			)
		)
	}

	override fun onLoaded() {
		// A null command gives null, which is not true, so its button is disabled.
		_buttonPassword.setEnabled(_loginContainer.forgotPasswordCommand?.dispatch(null, true) == true)
		_buttonLogin.setEnabled(_loginContainer.loginCommand?.dispatch(null, true) == true)
		_buttonPrivacy.setEnabled(_loginContainer.privacyCommand?.dispatch(null, true) == true)
	}

	override fun setData(data: Any?) {
		super.setData(data)

		// Assign the container.
		this._loginContainer = data as ContainerLogin
	}

	/**
	 * Called after each edit, so the button states are recomputed on every keystroke. Both values
	 * are trimmed, so leading and trailing spaces never reach identifier or password, including in the
	 * password.
	 */
	override fun afterTextChanged(editable: Editable) {

		// Check the text field.
		if (this._textFieldCurrent === this._textFieldIdentifier) {
			// The container is updated before onLoaded runs, so the new button states reflect the
			// latest value.
			this._loginContainer.identifier = editable.toString().trim()
		} else if (this._textFieldCurrent === this._textFieldPassword) {
			this._loginContainer.password = editable.toString().trim()
		}

		// Dispatch "on loaded."
		onLoaded()
	}

	override fun onButtonClick(button: View) {
		// The base handling runs first; a button that matches none of the three is ignored, and a
		// null command makes its click do nothing.
		super.onButtonClick(button)

		when {
			button === this._buttonPassword -> this._loginContainer.forgotPasswordCommand?.dispatch(null, false)
			button === this._buttonLogin -> this._loginContainer.loginCommand?.dispatch(null, false)
			button === this._buttonPrivacy -> this._loginContainer.privacyCommand?.dispatch(null, false)
		}
	}
}
