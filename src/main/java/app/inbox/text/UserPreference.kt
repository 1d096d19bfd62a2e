/*
 * Numeric codes for stored user settings. AttendeeSync reads and writes AttendeesTimestamp through
 * it, and byCode maps codes back to values.
 */
package app.inbox.text

enum class UserPreference(val code: Int) {
    //region Values
    UserId(1),
    UserState(2),
    ContentTimestamp(3),
    AttendeesTimestamp(4),
    MessagesTimestamp(5),
    IsPushAllowed(6),
    NotificationsClosed(7);
    //endregion

    companion object {
        private val byCode = values().associateBy(UserPreference::code)
    }
}
