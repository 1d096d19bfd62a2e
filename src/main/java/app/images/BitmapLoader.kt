package app.images

typealias BitmapLoader = app.imaging.BitmapLoader
