package com.alsator.template.view.controls

import android.view.View
import app.widget.BaseView
import app.widget.FrameParams

// The view extensions of app.widget under this package's names.

var View.frame: FrameParams
    get() = FrameParams.getFrame(this)
    set(value) = FrameParams.setFrame2(this, value)

val View.bounds: FrameParams
    get() = FrameParams.frameFromLayoutParams(this)

fun View.setMargins(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) =
    BaseView.applyBackground(this, left, top, right, bottom)

fun View.removeFromParent() = BaseView.removeFromParent(this)
