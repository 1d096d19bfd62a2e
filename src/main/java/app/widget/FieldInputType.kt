/*
 * Maps an integer content kind to an Android input type, which sets the keyboard and text
 * handling. Unlisted kinds get plain text.
 */
package app.widget

import android.text.InputType
import android.widget.EditText

/**
 * The input type of a text field by the kind of its content.
 */
object FieldInputType {
    fun setByKind(field: EditText, kind: Int) {
        field.inputType = when (kind) {
            4 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Postal addresses capitalize each word.
            7 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            9 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Kinds 10 and 11 get the same person-name type with each word capitalized.
            10, 11 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            14 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            // The password variation masks the typed characters.
            16 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> InputType.TYPE_CLASS_TEXT
        }
    }
}
