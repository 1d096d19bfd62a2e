package app.widget

import android.view.View

// Other names of the widgets, their frame and their bounds.
typealias CustomLabel = LinkTextView

fun View.getLayoutFrame() = FrameParams.getFrame(this)
fun View.getLayoutBounds() = FrameParams.frameFromLayoutParams(this)

// The button types under the names MessageEditView gives them, as their codes.
object LabeledButton {
    object Type {
        val Inline = CustomButton.ButtonType.Action.ordinal + 1
        val ButtonRed = CustomButton.ButtonType.Destruction.ordinal + 1
    }
}
