package images

typealias BitmapLoader = app.imaging.BitmapLoader
