/*
 * Turns the sort dialog's choice into the attendees container's count and re-runs its enqueue
 * command.
 */
package app.agenda

import android.content.DialogInterface

/**
 * The attendees' sort dialog: item 0 sorts by first name (count 1), item 1 by last name (count 2),
 * item 2 cancels; a new order reloads the list.
 */
class SortDialogListener(private val screen: AttendeesListView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other index, button indices included, returns before the count changes, so nothing
        // reloads.
        screen._attendeesContainer.count = when (which) {
            0 -> 1
            1 -> 2
            else -> return
        }
        screen._attendeesContainer.enqueueCommand?.dispatch(null, false)
    }
}
