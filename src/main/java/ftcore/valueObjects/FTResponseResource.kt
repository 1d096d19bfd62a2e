package ftcore.valueObjects

import ftcore.FTResponse

/** A file kept by the server: Hash, Extension, PixelWidth, PixelHeight, Size. */
open class FTResponseResource : FTResponse()
