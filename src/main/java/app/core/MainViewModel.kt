/*
 * Holds app-wide view state on top of NavUtils: the current ContainerBinding, an optional dialog,
 * and containers for user, project, navigation, queued events, requests and language. Several
 * members are second names for others: activity reads state, overlay reads and writes dialog,
 * stack is eventQueue and responses is pendingRequests.
 */
package app.core

import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.DialogBase
import com.alsator.template.valueObjects.Navigation
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.ContainerLanguage
import app.model.Container
import app.model.ContainerBinding
import app.model.ContainerCollection
import app.model.ContainerStack
import app.model.NavUtils

class MainViewModel : NavUtils() {
    //region state
    @JvmField
    var state: ContainerBinding? = null
    val activity: ContainerBinding? get() = state
    internal var dialog: DialogBase? = null
    internal var overlay: DialogBase?
        get() = dialog
        set(value) { dialog = value }
    //endregion

    //region internal
    internal val user = ContainerUser()
    internal val project = ContainerProject()
    internal val navigation = Navigation()
    internal val eventQueue = ContainerStack<Container>()
    internal val requests = ContainerCollection<RequestBase>()
    internal val pendingRequests = ContainerCollection<RequestBase>()
    internal val stack get() = eventQueue
    internal val responses get() = pendingRequests
    internal var language: ContainerLanguage? = null
    //endregion

    //region public
    fun setState(state: ContainerBinding?) {
        // Assigning the public field directly skips the "busy" notification raised on the next
        // line.
        this.state = state
        notifyPropertyChanged("busy")
    }

    fun updateActivity(state: ContainerBinding?) = setState(state)
    //endregion
}
