package com.alsator.template.view.controls

import android.view.View
import app.widget.BaseView
import app.widget.FrameParams

// The view extensions of app.widget under this package's names.

var View.frame: FrameParams
    get() = FrameParams.getFrame(this)
    set(value) = FrameParams.setFrame(this, value)

val View.bounds: FrameParams
    get() = FrameParams.frameFromLayoutParams(this)

fun View.applyBackground(color: Int = 0, strokeWidth: Int = 0, strokeColor: Int = 0, cornerRadius: Int = 0) =
    BaseView.applyBackground(this, color, strokeWidth, strokeColor, cornerRadius)

fun View.removeFromParent() = BaseView.removeFromParent(this)
