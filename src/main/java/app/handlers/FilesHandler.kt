/*
 * Fetches, caches and optionally downscales the local files behind ContainerFile items, and turns
 * their upload and open commands into requests. enqueueItem resolves a name under the files
 * directory through getCachedFile, which may first copy a bundled asset. A file that already
 * exists goes to prepareFile, while a missing one is queued in pendingFiles and gets one
 * RequestFile per name in model.requests. Progress events, and completion through onItemAdded on
 * model.pendingRequests, are passed to every container waiting on that name. cancelItem drops the
 * request only once no container waits on it.
 */
package app.handlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.view.WindowManager
import app.action.Command
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.collections.AppUtils
import app.collections.StringUtils
import app.model.Container
import app.model.ContainerCollection
import app.widget.Size2
import app.imaging.BitmapLoader
import kotlinx.coroutines.launch
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestFile
import ftcore.valueObjects.FTResponseResource
import java.beans.PropertyChangeEvent
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import androidx.exifinterface.media.ExifInterface

class FilesHandler(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) : ContentController(model, database, context, dataSource) {
	/**
	 * Keyed by file name, each list holds the containers waiting on the same download, so one
	 * request serves them all.
	 */
	private val pendingFiles = LinkedHashMap<String, MutableList<ContainerFile>>()

	/**
	 * Gives each file container its own upload and open commands bound to this handler, so handle
	 * later receives them.
	 */
	override fun initItem(item: Container, restored: Boolean) {
		(item as? ContainerFile)?.run {
			uploadCommand = Command(this@FilesHandler, this)
			openCommand = Command(this@FilesHandler, this)
		}
	}

	override fun enqueueItem(item: Container, isCurrent: Boolean) {
		val file = item as? ContainerFile ?: return
		file.state = 1

		// getCachedFile may copy a bundled asset here, so the exists() check below can succeed for
		// a name never downloaded.
		val cachedFile = file.fileName?.let { fileName -> getCachedFile(fileName) }
		// A name that resolves outside the files directory is neither downloaded nor scaled.
		if (cachedFile != null && !isInFilesDirectory(cachedFile)) {
			file.state = 4
			return
		}
		// With a null name or a file already present, no download starts; prepareFile returns at
		// once on a null name.
		if (cachedFile == null || cachedFile.exists()) {
			prepareFile(file)
			return
		}

		file.notifyChange(propName = "downloadProgress")
		file.state = 2
		// The list is created on first use, and a container already in it is not added twice.
		val pending = pendingFiles.getOrPut(file.fileName!!) { mutableListOf() }
		if (file !in pending) {
			pending.add(file)
			pendingFiles[file.fileName!!] = pending

			// Only the first waiter for a name creates a request; later waiters share it.
			if (pending.size == 1) {
				val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
				val size = Point()
				windowManager.defaultDisplay.getSize(size)
				val request = RequestFile().apply {
					setProperty(file.fileName, "HashWithExtension")
					localFile = cachedFile
					// The longer screen side is sent as Width, e.g. a 1080 by 2340 display asks
					// for 2340.
					setProperty(max(size.x, size.y).toDouble(), "Width")
					changeSupport.addPropertyChangeListener(this@FilesHandler)
				}
				if (file.kind == 1) {
					model.requests.add(0, request)
				} else {
					model.requests.add(request)
				}
			}
		}
		// For kind 1, a request for the same name found at a later index, such as one queued
		// earlier by another container, is moved to the front.
		if (file.kind == 1) {
			val requests = model.requests
			for (index in 0 until requests.size) {
				val requestFile = requests[index] as? RequestFile
				if (requestFile?.getProperty("HashWithExtension") == file.fileName && index > 0) {
					requests.moveToFront(requests[index])
					break
				}
			}
		}
	}

	override fun releaseItem(item: Container, isCurrent: Boolean) {
		(item as? ContainerFile)?.run {
			// Clears both commands created in initItem.
			uploadCommand?.clear()
			openCommand?.clear()
		}
	}

	override fun cancelItem(item: Container, isCurrent: Boolean) {
		(item as? ContainerFile)?.run {
			fileName ?: return
			// The request stays while another container still waits on the same name.
			pendingFiles[fileName!!]?.run { remove(item); if (isNotEmpty()) return }

			// Requests are collected first and removed in a second pass, so model.requests is not
			// changed while forEach runs over it.
			val requests = mutableListOf<RequestFile>()
			model.requests.forEach { request ->
				val requestFile = request as? RequestFile
				if (requestFile != null && requestFile.changeSupport.propertyChangeListeners?.any { it === this@FilesHandler } == true) {
					if (requestFile.getProperty("HashWithExtension") == fileName) {
						requests.add(requestFile)
					}
				}
			}
			requests.forEach { model.requests.remove(it) }
			pendingFiles.remove(fileName!!)
		}
	}

	/**
	 * For status 3 with a non-zero duration, localFile points to a scaled copy; otherwise it
	 * points to the cached file itself.
	 */
	private fun prepareFile(file: ContainerFile) {
		file.fileName ?: return
		val cacheFile = getCachedFile(file.fileName!!)
		if (!cacheFile.exists()) return

		if (file.status != 3) {
			file.localFile = cacheFile
			return
		}

		val intScale = file.duration
		if (intScale == null || intScale == 0) {
			file.localFile = cacheFile
			return
		}

		// The scaled copy is named after the file and the duration, e.g. "a.jpg" with duration 300
		// gives "a.jpg.300".
		val localFile = File(AppUtils.directoryFiles, "${file.fileName}.$intScale")
		if (localFile.exists()) {
			file.localFile = localFile
			return
		}
		// State stays 2 until the main-dispatcher block below sets 3 or 4.
		file.state = 2

		GlobalScope.launch(Dispatchers.IO) {
			val scaleSize = file.duration?.toDouble()
			var success = false
			if (cacheFile.exists()) {
				BitmapLoader.loadOptimizedBitmap(cacheFile).let { imageFile ->
					var imageWidth: Int
					var imageHeight: Int

					try {
						val exif = ExifInterface(imageFile.absolutePath)
						imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
						imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
					} catch (e: Exception) {
						// An unreadable EXIF header leaves success false, so the container still
						// ends in state 4.
						return@let
					}

					// A zero EXIF width falls back to decoding only the bounds.
					if (imageWidth == 0) {
						val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
						BitmapFactory.decodeFile(imageFile.absolutePath, options)
						imageWidth = options.outWidth
						imageHeight = options.outHeight
					}

					// The duration value serves as the target width, with the ratio capped at 1.
					// For example, a 4000-pixel-wide image with duration 1000 loads at 0.25, while
					// a 500-wide one loads at full size.
					val loadScale = min(scaleSize?.let { imageSize -> imageSize / imageWidth } ?: 1.0, 1.0)
					BitmapLoader.load(context, imageFile, Size2((imageWidth * loadScale).toInt(), (imageHeight * loadScale).toInt()))?.let { bitmap ->
						var scale = 1.0
						val width = bitmap.width
						val height = bitmap.height
						var output = bitmap
						// The loaded bitmap may differ from the requested size, so the ratio is
						// recomputed from its actual width and can only shrink it.
						scaleSize?.let { imageSize -> scale = imageSize / width }
						if (scale > 1.0) scale = 1.0
						if (scale < 1.0) {
							output = Bitmap.createScaledBitmap(bitmap, (width * scale).toInt(), (height * scale).toInt(), true)
						}

						try {
							// Written beside it and moved into place once whole, so that a load of the
							// same file meanwhile never takes half an image.
							val part = File.createTempFile(localFile.name, null, localFile.parentFile)
							val stream = FileOutputStream(part)
							// PNG sources stay PNG; every other extension is written as JPEG at
							// quality 100.
							if (cacheFile.path.lowercase(Locale.ROOT).endsWith(".png")) {
								output.compress(Bitmap.CompressFormat.PNG, 100, stream)
							} else {
								output.compress(Bitmap.CompressFormat.JPEG, 100, stream)
							}
							stream.close()
							// success follows the rename, and any exception above leaves it false.
							success = part.renameTo(localFile)
						} catch (e: Exception) {
						}
					}
				}
			}

			// localFile is assigned on the main dispatcher even on failure, together with state 3
			// or 4.
			launch(Dispatchers.Main) {
				file.localFile = localFile
				file.state = if (success) 3 else 4
			}
		}
	}

	/**
	 * Holds the names already checked, so an asset copy is tried at most once per name for the
	 * life of this handler.
	 */
	private val requestedNames = LinkedHashSet<String>()

	// Copies a bundled asset into the files directory the first time a name is requested
	private fun getCachedFile(fileName: String): File {
		val localFile = File(AppUtils.directoryFiles, fileName)
		if (!requestedNames.contains(fileName)) {
			requestedNames.add(fileName)
			// An existing file is never overwritten, and a path that leaves the files directory is
			// never written.
			if (!localFile.exists() && isInFilesDirectory(localFile)) {
				val assets = context.assets
				try {
					assets.open("files/$fileName").use { inputStream ->
						localFile.outputStream().use { outputStream ->
							inputStream.copyTo(outputStream, 1024)
							outputStream.flush()
						}
					}
				} catch (e: FileNotFoundException) {
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}
		}
		// The File is returned whether or not it exists, so callers check exists() themselves.
		return localFile
	}

	private fun isInFilesDirectory(file: File): Boolean {
		return try {
			val basePath = File(AppUtils.directoryFiles, ".").canonicalPath
			// Canonical paths resolve ".." segments and links first. The separator suffix keeps a
			// sibling directory whose name merely starts with the same text from matching. The
			// base itself does not match, and any IOException counts as outside.
			file.canonicalPath.startsWith(basePath + File.separator)
		} catch (e: IOException) {
			false
		}
	}

	/* Events handlers */

	override fun propertyChange(event: PropertyChangeEvent?) {
		super.propertyChange(event)

		val element = event?.source
		when (element) {
			is RequestFile -> {
				when (event?.propertyName) {
					"progress" -> {
						// Progress from a download request is forwarded as a downloadProgress
						// change to every container waiting on its name.
						pendingFiles[element.getProperty("HashWithExtension")!!]?.forEach { item ->
							item.notifyChange(propName = "downloadProgress")
						}
					}
				}
			}
		}
	}

	override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
		// Only requests that reach model.pendingRequests with this handler listening are handled,
		// and each is removed from that collection at once.
		if (collection !== model.pendingRequests) return
		(element as? RequestFile)?.run {
			if (changeSupport.propertyChangeListeners?.any { it === this@FilesHandler } != true) return

			collection.remove(this)

			// A non-null cacheFile marks a request created by the upload command; otherwise it
			// is a download started by enqueueItem.
			if (cacheFile != null) {
				(owner as ContainerFile).let { container ->
					response.let { response -> container.resource = response as? FTResponseResource }
					val resource = container.resource

					if (resource?.getProperty("Hash") != null) {
						cacheFile!!.let { file ->
							val fileName = arrayOf(container.resource!!.getProperty("Hash"), container.resource!!.getProperty("Extension")).filter { StringUtils.isEmpty(it) == false }.joinToString(".")
							val destination = getCachedFile(fileName)
							// The uploaded file is deleted when a file already exists under that
							// name or the name resolves outside the files directory; otherwise it
							// is moved there.
							if (destination.exists() || !isInFilesDirectory(destination)) {
								try {
									file.delete()
								} catch (e: Exception) {
									e.printStackTrace()
								}
							} else {
								try {
									file.renameTo(destination)
								} catch (e: Exception) {
									e.printStackTrace()
								}
							}
						}
					}

					// completedCommand runs even when the response carries no Hash.
					container.completedCommand?.execute(null, false)
				}
			} else {
				// A statusCode of 0 counts as success and passes each waiter to prepareFile; any
				// other code puts every waiter in state 4. The entry is removed afterwards either
				// way.
				pendingFiles[getProperty("HashWithExtension")!!]?.toList()?.forEach { item ->
					if (response?.statusCode() == 0) {
						item.notifyChange(propName = "downloadProgress")
						prepareFile(item)
						// "state" is fired once localFile is set; a scaled image fires it when scaling ends.
						if (item.localFile != null) item.state = 3
					} else {
						item.notifyChange(propName = "downloadProgress")
						item.state = 4
					}
				}
				pendingFiles.remove(getProperty("HashWithExtension")!!)
			}
		}
	}

	override fun handle(command: Command, request: Any?, checkOnly: Boolean): Boolean {
		command.context.let { container ->
			when (container) {
				is ContainerFile -> {
					when (command) {
						container.uploadCommand -> {
							// Upload is offered only when the container has a cacheFile, and
							// checkOnly answers without creating a request.
							if (container.cacheFile == null) return false
							if (checkOnly) return true
							RequestFile().apply {
								cacheFile = container.cacheFile
								owner = container
								changeSupport.addPropertyChangeListener(this@FilesHandler)
								model.requests.add(this)
							}
						}
						container.openCommand -> {
							val fileName = container.fileName

							// A set fileName takes precedence and goes through getCachedFile;
							// otherwise cacheFile is opened, and with neither the command is
							// unavailable.
							val file = if (fileName != null) getCachedFile(fileName) else container.cacheFile ?: return false

							return openUri(Uri.fromFile(file), true, checkOnly)
						}
					}
				}
				else -> return true
			}
		}
		// Commands other than these two, and a started upload, report true.
		return true
	}
}
