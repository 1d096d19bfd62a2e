/*
 * Opens a photobooth screen from a link, then turns each picture taken there into a share screen.
 * dispatchCommand builds and pushes the photobooth from the language data. initItem and
 * releaseItem create and clear its header command, and handle reacts to that command. Each picture
 * becomes a cached file container wrapped in a pushed share container.
 */
package app.handlers

import android.content.Context
import app.action.Command
import app.model.Container
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.lists.CollectionUtils
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import java.io.File
import java.util.Collections

class PhotoboothHandler(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) :
	ContentController(model, database, context, dataSource)
{
	override fun handle(
        command: Command,
        picture: Any?,
        checkOnly: Boolean
    ): Boolean
    {
        val photobooth = command.context
        if (photobooth is ContainerPhotobooth)
        {
			if (command === photobooth.header)
            {
				// The taken picture is passed as the command argument
				val filePath = picture as? File ?: return false
				if (checkOnly) return true
				val data = ContainerFile()
				// Registered through dataSource.addItem before its status and cache file are set.
				val newFile = dataSource.addItem(data)
				newFile.status = 3
				newFile.cacheFile = filePath
				val stack = model.eventQueue
				val newShare = ContainerPhotoboothShare(newFile)
				// The share screen copies the title of the photobooth it came from.
				newShare.setTitle(photobooth.title)
				val shareContainer = dataSource.addItem(newShare)
				stack.push(shareContainer)
			}
		}
        return true
	}

	override fun releaseItem(container: Container, isCurrent: Boolean)
    {
        if (container is ContainerPhotobooth)
        {
			container.header?.clear()
		}
	}

	override fun dispatchCommand(destination: Container, argument: Any?, checkOnly: Boolean): Boolean
    {
        if (destination is ContainerLink)
        {
			if (destination.linkType == 12)
            {
				// The link is refused when the current language has no photobooth data. The later
				// !! relies on this check.
				if (model.language?.photobooth == null) return false
				if (checkOnly) return true
				val data = ContainerPhotobooth()
				data.mode = 2
				data.setTitle(destination.title)
				data.images = model.language!!.photobooth!!.images
				model.eventQueue.push(dataSource.addItem(data))
				return true
			}
		}
        return false
	}

	override fun initItem(container: Container, isCurrent: Boolean)
    {
        if (container is ContainerPhotobooth)
        {
            container.header = Command(this, container)
            // Show the images in random order
            val shuffled = CollectionUtils.mutableCopy(container.images)
            Collections.shuffle(shuffled)
            container.images = CollectionUtils.readOnlyCopy(shuffled)
        }
	}
}
