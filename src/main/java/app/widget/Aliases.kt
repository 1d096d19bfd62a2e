/*
 * Each code is the enum ordinal plus one, so button type codes start at 1.
 */
package app.widget

// Other names of the widgets.
typealias CustomLabel = LinkTextView

// The button types under the names MessageEditView gives them, as their codes.
object LabeledButton {
    object Type {
        val Inline = CustomButton.ButtonType.Action.ordinal + 1
        val ButtonRed = CustomButton.ButtonType.Destruction.ordinal + 1
    }
}
