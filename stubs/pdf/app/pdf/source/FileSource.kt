// Stand-in for the PDF viewer library that the app was built with (not available to this build):
// a document source that is a local file.
package app.pdf.source

import java.io.File

class FileSource(val file: File)
