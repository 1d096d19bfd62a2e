/*
 * Holds the command slots that a navigation handler fills and the views fire. Most screen and card
 * event names are aliases that read and write one of nine backing fields, so setting hideCommand
 * also replaces pauseCommand and cancelCommand. Display fields and file references are plain
 * fields. notifyChange reports edits through the inherited property-change path.
 */
package app.model

import app.action.Command
import com.alsator.template.valueObjects.ContainerFile
import java.beans.PropertyChangeEvent

/**
 * The value object that every screen, list item and content node of the app stands on: a content
 * node with an identity, the commands its handlers set and its views dispatch, and the fields that
 * decide how it is shown.
 */
open class Container : app.data.ContainerNode() {
    var id: Int? = null
    var identifier: String? = null

    // Set by NavigationCommandHandler.
    var showCommand: Command? = null
    var enqueueCommand: Command? = null
    var attachCommand: Command? = null
    var removeCommand: Command? = null
    var cancelCommand: Command? = null
    var releaseCommand: Command? = null
    var dispatchCommand: Command? = null
    var closeCommand: Command? = null
    var backCommand: Command? = null

    // Dispatched by the screens and cards. A screen's data, load, hide or dispose, pause (its
    // removal) and link are the handler's show (init), enqueue, cancel, release and dispatch; its
    // show is attach. A card's dispose is release, and its click is dispatch, which opens it.
    var hideCommand: Command?
        get() = cancelCommand
        set(value) { cancelCommand = value }
    /**
     * disappear, appear and share have their own fields and share no slot with the handler's
     * commands.
     */
    var disappearCommand: Command? = null
    var appearCommand: Command? = null
    /**
     * click and link both map to dispatchCommand, so assigning either one overwrites the other.
     */
    var clickCommand: Command?
        get() = dispatchCommand
        set(value) { dispatchCommand = value }
    /**
     * load and enqueue are the same slot.
     */
    var loadCommand: Command?
        get() = enqueueCommand
        set(value) { enqueueCommand = value }
    var shareCommand: Command? = null
    /**
     * hide and pause both alias cancelCommand, so a screen's hide and its pause run the same
     * command.
     */
    var pauseCommand: Command?
        get() = cancelCommand
        set(value) { cancelCommand = value }
    /**
     * data and show are the same slot, so the handler's show is what a screen's data event fires.
     */
    var dataCommand: Command?
        get() = showCommand
        set(value) { showCommand = value }
    /**
     * dispose and release are the same slot.
     */
    var disposeCommand: Command?
        get() = releaseCommand
        set(value) { releaseCommand = value }
    var linkCommand: Command?
        get() = dispatchCommand
        set(value) { dispatchCommand = value }
    /**
     * This is a separate open field, not an alias of any slot above, so subclasses may override
     * it.
     */
    open var command: Command? = null

    /** 1 between the bars, 2 under the navigation bar, 3 and 4 full screen. */
    var mode = 1
    var animation = 0
    var section: String? = null
    var groupId: String? = null

    /**
     * file is open so subclasses can override it; previewFile and the icon files are plain fields.
     */
    open var file: ContainerFile? = null
    var previewFile: ContainerFile? = null
    var iconFile: ContainerFile? = null
    var iconActiveFile: ContainerFile? = null

    /** The hexadecimal code point of the icon glyph, then the glyph itself once the content is read. */
    val iconCode: String? get() = getAttribute("IconCode")
    /**
     * Colors are nullable, so null means no color was given, which differs from a color value of
     * 0.
     */
    var iconColor: Int? = null
    var iconBackgroundColor: Int? = null
    var displayName: String? = null

    /**
     * Both values default to null, so a caller naming only the property sends an event without old
     * or new values; the inherited propertyChange receives it.
     */
    fun notifyChange(oldValue: Any? = null, newValue: Any? = null, propName: String) {
        propertyChange(PropertyChangeEvent(this, propName, oldValue, newValue))
    }

}
