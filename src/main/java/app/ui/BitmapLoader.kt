package app.ui

typealias BitmapLoader = app.imaging.BitmapLoader
