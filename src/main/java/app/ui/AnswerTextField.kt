package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The text field that LabeledEditText builds on.
 */
open class AnswerTextField(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
