package app.util

typealias BitmapLoader = app.imaging.BitmapLoader
