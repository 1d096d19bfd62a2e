package app.inbox.text

import java.util.Date

object NotificationHolder {
    //region Properties
    var listener: MessageListener? = null
    //endregion

    //region Interfaces
    interface MessageListener {
        fun onMessage(message: Message)
    }
    //endregion

    //region Inner Classes
    class Message {
        var title: String? = null
        var text: String? = null
        /**
         * Fixed when the message object is created. The count starts at one.
         */
        val timestamp: Date = Date()
        var count: Int = 1
    }
    //endregion
}
