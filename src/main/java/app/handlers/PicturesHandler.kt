/*
 * Keeps a local "Pictures" table in step with the server and builds picture galleries and sliders
 * from it. After authentication it queues one RequestPictures. When that request reaches the
 * pending collection, onItemAdded replaces the table's rows with the response entries and refills
 * any ContainerPictures on top of the event queue through enqueueItem. A gallery link pushes a
 * ContainerPictures, and a tapped picture pushes a ContainerList that holds a ContainerSlider.
 * initItem gives that list a command and releaseItem clears it, and handle uses the command to
 * open the current slide's file.
 */
package app.handlers

import android.content.Context
import app.action.Command
import app.core.DatabaseHelper
import app.core.MainViewModel
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerPicture
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestPictures
import ftcore.valueObjects.FTResponseResource
import java.util.ArrayList
import java.util.Date
import app.model.Container
import app.model.ContainerCollection
import app.collections.StringUtils

class PicturesHandler(
    model: MainViewModel,
    database: DatabaseHelper,
    context: Context,
    dataSource: DataSource
) : ContentController(model, database, context, dataSource) {
    /**
     * Adds the request only if no RequestPictures is already queued, so repeated authentication
     * does not queue a second one.
     */
    override fun onAuthenticated() {
        if (model.requests.none { it is RequestPictures }) {
            model.requests.add(RequestPictures())
        }
    }

    /**
     * Reacts only to a RequestPictures landing in model.pendingRequests, and removes it from that
     * collection before its response is processed.
     */
    override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
        if (collection === model.pendingRequests) {
            if (element is RequestPictures) {
                collection.remove(element)
                val response = element.response
                if (response is RequestPictures.ResponsePictures) {
                    // Only a response with status code 0 touches the table; any other code leaves
                    // the stored rows as they are.
                    if (response.statusCode == 0) {
                        // The delete runs before any entry is saved, and it runs even when the
                        // response carries no Pictures list.
                        database.delete(
                            "Pictures",
                            null
                        )
                        // A missing or non-list Pictures value skips insertion, leaving the table
                        // as the delete left it.
                        val entries = response.getRawValue("Pictures") as? List<*>
                        if (entries != null) {
                            for (entry in entries) {
                                val resource = entry as FTResponseResource
                                val builder = DatabaseHelper.QueryBuilder()
                                // stays null when neither hash nor extension is present
                                var fileName: StringBuilder? = null
                                // Joins the non-blank Hash and Extension with a dot, so hash
                                // "ab12" and extension "jpg" give "ab12.jpg"; if only one is
                                // present, it is stored alone.
                                for (component in arrayOf<String?>(
                                    resource.getString("Hash"),
                                    resource.getString("Extension")
                                )) {
                                    if (!StringUtils.isBlank(component)) {
                                        if (fileName == null) {
                                            fileName = StringBuilder()
                                        }
                                        // The dot goes in only between two parts, so a lone
                                        // extension is not prefixed with one.
                                        if (fileName.length > 0) {
                                            fileName.append(".")
                                        }
                                        fileName.append(component)
                                    }
                                }
                                // The joined name is the key that enqueueItem later matches with
                                // its equality lookup on fileHash.
                                builder.putValue(fileName?.toString(),
                                    "fileHash"
                                )
                                builder.putValue(resource.getValue("Size"),
                                    "size"
                                )
                                builder.putValue(resource.getValue("PixelWidth"),
                                    "pixelWidth"
                                )
                                builder.putValue(resource.getValue("PixelHeight"),
                                    "pixelHeight"
                                )
                                // TakenOn is kept only when its raw value is a Double; anything
                                // else stores null, which enqueueItem turns into a null takenAt.
                                builder.putValue(resource.getRawValue("TakenOn") as? Double,
                                    "takenOn"
                                )
                                database.save("Pictures", builder)
                            }
                        }
                        // Refreshes an open gallery at once: if the top of the event queue is a
                        // ContainerPictures, it is rebuilt non-silently from the new rows.
                        val queue = model.eventQueue
                        val gallery = queue.peek()
                        if (gallery is ContainerPictures) {
                            enqueueItem(gallery, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * For a ContainerPictures, rebuilds its picture list from the table; for a ContainerPicture,
     * fills in its file's pixel size and may dispatch the file's show and enqueue commands.
     */
    override fun enqueueItem(item: Container, silent: Boolean) {
        if (item is ContainerPictures) {
            // A silent enqueue does nothing for a gallery, so its pictures stay as they were.
            if (!silent) {
                val builder = DatabaseHelper.QueryBuilder()
                val list: MutableList<ContainerPicture> = ArrayList()
                builder.addColumns(
                    "fileHash",
                    "takenOn"
                )
                // Rows come back sorted on takenOn with the flag set to true, and the list order,
                // and so the later slider order, follows this sort.
                builder.addSorting("takenOn", true)
                for (values in database.query("Pictures", builder)) {
                    val picture = ContainerPicture()
                    list.add(picture)
                    val file = ContainerFile()
                    file.status = 3
                    file.fileName = values.getAsString(
                        "fileHash"
                    )
                    picture.file = file
                    // stored in seconds
                    picture.takenAt = if (values.get("takenOn") == null) null else Date(
                        values.getAsLong(
                            "takenOn"
                        ) * 1000L
                    )
                    // Each picture is registered with the data source as it is built, before the
                    // finished list is assigned to the gallery.
                    dataSource.addItem(picture)
                }
                item.pictures = list
                // The "pictures" change is fired only after the whole list is assigned, so
                // observers see the complete list.
                item.fireChange(null, null, "pictures")
            }
        } else if (item is ContainerPicture) {
            // A picture without a file, or one whose name has no matching row, is left untouched.
            val file = item.file
            if (file != null) {
                val builder = DatabaseHelper.QueryBuilder()
                builder.addEquality(
                    file.fileName,
                    "fileHash"
                )
                val values = database.queryOne("Pictures", builder)
                if (values != null) {
                    // Width and height are kept only when they are stored as Int; any other type
                    // sets them to null.
                    file.pixelWidth = values["pixelWidth"] as? Int
                    file.pixelHeight = values["pixelHeight"] as? Int
                    // Runs only while the file has no enqueue command. Both commands are read
                    // after addItem, and show is dispatched before enqueue.
                    if (file.enqueueCommand == null) {
                        dataSource.addItem(file)
                        val openCommand = file.showCommand
                        if (openCommand != null) {
                            openCommand.dispatch(null, false)
                        }
                        val closeCommand = file.enqueueCommand
                        if (closeCommand != null) {
                            closeCommand.dispatch(null, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the command owned by a ContainerList and opens the file of the current slide of
     * that list's first slider. Any other command returns true without acting.
     */
    override fun handle(command: Command, data: Any?, checkOnly: Boolean): Boolean {
        val target = command.context
        if (target is ContainerList) {
            val list = target
            if (command === list.command) {
                // Only the first ContainerSlider among the entries is used.
                var slider: ContainerSlider? = null
                for (component in list.entries) {
                    if (component is ContainerSlider) {
                        slider = component
                        break
                    }
                }
                if (slider != null) {
                    val index = slider.index
                    // An out-of-range index, such as -1 or a value equal to slides.size, makes the
                    // command report false instead of failing.
                    if ((index >= 0) && ((index < slider.slides.size))) {
                        val image = slider.slides.get(slider.index)
                        val file = image.file
                        if (file != null) {
                            val openCommand = file.openCommand
                            if (openCommand != null) {
                                // checkOnly is passed on unchanged, so the result is true only
                                // when the file's open command accepts it.
                                if (openCommand.dispatch(null, checkOnly)) {
                                    return true
                                }
                            }
                        }
                    }
                }

                return false
            }
        }
        return true
    }

    /**
     * Clears the command that initItem created for a list whose source is a gallery; lists with
     * any other source are ignored.
     */
    override fun releaseItem(item: Container, silent: Boolean) {
        if (item is ContainerList) {
            if (item.source is ContainerPictures) {
                item.command?.clear()
            }
        }
    }

    /**
     * Accepts gallery links, and pictures that belong to the gallery on top of the event queue;
     * everything else returns false.
     */
    override fun dispatchCommand(item: Container, data: Any?, checkOnly: Boolean): Boolean {
        if (item is ContainerLink) {
            val link = item
            // link type 11 opens the picture gallery
            if (link.linkType == 11) {
                if (!checkOnly) {
                    val queue = model.eventQueue
                    val pictures = ContainerPictures()
                    pictures.setTitle(link.title)
                    // The pushed value is whatever addItem returns for the new gallery.
                    queue.push(dataSource.addItem(pictures))
                }
                // Returns true in checkOnly mode too, without pushing anything.
                return true
            }
        } else if (item is ContainerPicture) {
            val queue = model.eventQueue
            val peek = queue.peek()
            if (peek is ContainerPictures) {
                val pictures = peek
                // A picture from any other gallery, or one tapped while no gallery is on top, is
                // not handled.
                if (pictures.pictures.contains(item)) {
                    if (!checkOnly) {
                        val slider = ContainerSlider()
                        val slides = slider.slides
                        for (picture in pictures.pictures) {
                            slides.add(picture)
                            if (picture === item) {
                                // The slider starts at the tapped picture, so tapping the third of
                                // five pictures sets the index to 2.
                                slider.index = slides.size - 1
                            }
                        }
                        var i = 0
                        val end = slides.size
                        while (i < end) {
                            // Each slide is titled with its 1-based position, so the third of five
                            // reads "3/5"; any earlier title is overwritten.
                            slides.get(i).setTitle(String.format("%d/%d", i + 1, slides.size))
                            i++
                        }
                        val list = ContainerList()
                        list.setTitle(pictures.title)
                        list.entries = listOf<Container>(slider)
                        list.fireChange(null, null, "containers")
                        // Setting the gallery as source is what lets initItem and releaseItem
                        // recognise this list.
                        list.source = pictures
                        queue.push(dataSource.addItem(list))
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Gives a gallery-backed list its own command aimed at that list; handle matches this command
     * by identity, and releaseItem clears it.
     */
    override fun initItem(item: Container, silent: Boolean) {
        if (item is ContainerList) {
            if (item.source is ContainerPictures) {
                item.command = Command(this, item)
            }
        }
    }
}
