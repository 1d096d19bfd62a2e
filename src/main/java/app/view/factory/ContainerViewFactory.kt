/*
 * Maps each Container subclass to a numeric view-type code, and from that code to an ItemViewTypes
 * entry or a newly built card view. viewType is the single source of the code. Both
 * getContainerType and createView subtract one from it, so the code order, the ItemViewTypes entry
 * order and the createView branches must stay aligned. toFile is a separate helper that turns a
 * file-scheme Uri into a File.
 */
package app.view.factory

import android.content.Context
import android.net.Uri
import app.agenda.AgendaItemView
import app.agenda.BaseCardView
import app.agenda.ChatMessageView
import app.agenda.ChatbotMessageView
import app.agenda.ContainerItemView
import app.agenda.FileSliderView
import app.agenda.InboxUserCellView
import app.agenda.MessageView
import app.agenda.ProjectItemView
import app.agenda.RecommendationsView
import app.agenda.TextItemView
import app.agenda.UserItemView
import app.agenda.VideoItemView
import com.alsator.template.valueObjects.ContainerChatMessage
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerRecommendations
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerText
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerVideo
import app.model.Container
import java.io.File

open class ContainerViewFactory {
    companion object {
        @JvmStatic
        fun viewType(container: Container): Int {
            // Branches are tested top to bottom and the first match wins, so the order matters for
            // any container that is an instance of more than one listed type; anything unlisted
            // gets 1.
            return when (container) {
                is ContainerProject -> 2
                is ContainerText -> 3
                is ContainerVideo -> 4
                is ContainerSession -> 5
                is ContainerInboxUser -> 9
                is ContainerUser -> 6
                is ContainerChatbotMessage -> 10
                is ContainerChatMessage -> 8
                is ContainerMessage -> 7
                is ContainerSlider -> 11
                is ContainerRecommendations -> 12
                else -> 1
            }
        }
        @JvmStatic
        fun getContainerType(container: Container): ItemViewTypes = ItemViewTypes.entries[viewType(container) - 1]

        @JvmStatic
        fun createView(context: Context, container: Container): BaseCardView {
            // The branches match the viewType code less one.
            // Unmatched values fall back to ContainerItemView.
            return when (viewType(container) - 1) {
                1 -> ProjectItemView(context)
                2 -> TextItemView(context)
                3 -> VideoItemView(context)
                4 -> AgendaItemView(context)
                5 -> UserItemView(context)
                6 -> MessageView(context)
                7 -> ChatMessageView(context)
                8 -> InboxUserCellView(context)
                9 -> ChatbotMessageView(context)
                10 -> FileSliderView(context)
                11 -> RecommendationsView(context)
                else -> ContainerItemView(context)
            }
        }
        @JvmStatic
        fun toFile(uri: Uri): File {
            // Only the exact lowercase scheme "file" passes, and a null scheme also fails this
            // check.
            if (uri.scheme != "file") {
                throw IllegalArgumentException("Uri lacks 'file' scheme: $uri")
            }
            val path = uri.path
            if (path == null) {
                throw IllegalArgumentException("Uri path is null: $uri")
            }
            return File(path)
        }
    }
}
