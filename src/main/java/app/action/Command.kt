/*
 * Ties a CommandHandler to a context object. dispatch and its alias execute pass this command, the
 * data and the flag on to the handler. Once clear or release has dropped the handler, both return
 * false.
 */
package app.action

class Command(dataSource: CommandHandler, context: Any) {
    var dataSource: CommandHandler?
    var context: Any?

    init {
        this.dataSource = dataSource
        this.context = context
    }

    fun clear() {
        dataSource = null
        context = null
    }

    fun dispatch(data: Any?, canDispatch: Boolean): Boolean {
        // With no handler left, the elvis operator gives false; otherwise the handler's own answer
        // is returned unchanged.
        return dataSource?.handle(this, data, canDispatch) ?: false
    }

    fun execute(data: Any?, checkOnly: Boolean): Boolean = dispatch(data, checkOnly)

    fun release() = clear()

    val target: Any? get() = context

    //region Interfaces
    interface CommandHandler {
        fun handle(command: Command, data: Any?, checkOnly: Boolean): Boolean
    }
    //endregion
}
