package views

import app.ui.theme.IconFont

// The icons of an empty list, as LikesSyncHandler names them.
object EmptyStateView {
    object IconType {
        val Heart = IconFont.IconType.Heart
    }
}
