package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text view that LinkTextView builds on.
 */
open class TextViewBase(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
