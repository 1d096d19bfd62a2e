/*
 * Keeps a local contacts list and outgoing contact requests in step with the server, and offers
 * commands that create new requests. New requests are saved in ContactsRequests with isSent false,
 * and onAuthenticated queues one RequestContacts carrying every unsent row. When that request
 * reaches pendingRequests, onItemAdded does three things: it marks the carried rows sent, replaces
 * the Contacts table with the server's list, and rebuilds a ContainerContacts screen on top of the
 * event queue. If rows are still unsent, it queues another round. enqueueItem fills that screen
 * from Contacts.
 */
package app.handlers

import android.content.Context
import app.action.Command
import app.model.Container
import app.model.ContainerCollection
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.ui.theme.IconFont
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerContacts
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestContacts
import java.util.Date

class ContactsHandler(
	viewModel: MainViewModel,
	database: DatabaseHelper,
	context: Context,
	dataSource: DataSource
) : ContentController(viewModel, database, context, dataSource) {
	/**
	 * At most one RequestContacts waits in model.requests; if one is already there, nothing
	 * happens. With no unsent rows the request is still queued, only without a Contacts entry.
	 */
	override fun onAuthenticated() {
		var registered = false

		for (request in model.requests) {
			if (request is RequestContacts) {
				registered = true
				break
			}
		}

		if (!registered) {
			val request = RequestContacts()

			val query = DatabaseHelper.QueryBuilder()
			query.addEquality(false, "isSent")

			val items = database.query("ContactsRequests", query)

			if (items.isNotEmpty()) {
				val contacts = ArrayList<RequestContacts.ResponseContact>()

				for (item in items) {
					val contact = RequestContacts.ResponseContact()
					contacts.add(contact)
					contact.put(item.getAsDouble("createdOn"), "CreatedOn")
					contact.put(item.getAsInteger("userId"), "UserId")
				}

				request.put(contacts, "Contacts")
			}

			model.requests.add(request)
		}
	}

	override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
		if (collection !== model.pendingRequests) {
			return
		} else if (element is RequestContacts) {
			// The request is taken out of pendingRequests before its status is checked, so a
			// failed one is dropped as well.
			collection.remove(element)

			// Only a response whose status is 0 goes on; a missing response also stops here, because
			// null is unequal to 0.
			if (element.response?.getStatus() != 0) {
				return
			}

			// Each carried contact's stored row is copied, set to isSent true and saved back under
			// the same userId condition. An entry that is not a ResponseContact throws
			// ClassCastException.
			val contacts = element.get("Contacts") as? List<*>

			if (contacts != null) {
				for (item in contacts) {
					val contact = item as RequestContacts.ResponseContact
					val requestQuery = DatabaseHelper.QueryBuilder()
					with(contact) {
						requestQuery.addEquality(getValue("UserId"), "userId")
					}

					val request = database.queryOne("ContactsRequests", requestQuery)

					if (request != null) {
						val sentRow = DatabaseHelper.QueryBuilder()
						sentRow.putAll(request)
						sentRow.putValue(true, "isSent")
						with(contact) {
							sentRow.addEquality(getValue("UserId"), "userId")
						}
						database.save("ContactsRequests", sentRow)
					}
				}
			}

			val result = element.response as? RequestContacts.ResponseContacts

			if (result != null) {
				// The server's list replaces the whole Contacts table, so a user missing from the
				// response loses their row.
				database.delete("Contacts", null)

				val items = result.get("Contacts") as? List<*>

				if (items != null) {
					for (item in items) {
						// Each entry must be a Double, and the id is truncated, so 42.0 becomes
						// 42. The user's request row, sent or not, is then deleted.
						item as Double

						val userId = item.toInt()
						val contactRow = DatabaseHelper.QueryBuilder()
						contactRow.putValue(userId, "userId")
						database.save("Contacts", contactRow)

						val requestQuery = DatabaseHelper.QueryBuilder()
						requestQuery.addEquality(userId, "userId")
						database.delete("ContactsRequests", requestQuery)
					}
				}

				// Only a contacts screen on top of the event queue is rebuilt from the new table.
				val context = model.eventQueue.peek() as? ContainerContacts

				if (context != null) {
					enqueueItem(context, false)
				}

				val unsentQuery = DatabaseHelper.QueryBuilder()
				unsentQuery.addEquality(false, "isSent")

				// Rows saved while this request was in flight are still unsent, so they get a
				// request of their own.
				if (database.count("ContactsRequests", unsentQuery) > 0) {
					onAuthenticated()
				}
			}
		}
	}

	/**
	 * Rebuilds the entries from scratch on each call. A Contacts row is shown only when Users
	 * holds a confirmed row with that id. Each kept row becomes a ContainerAttendee passed through
	 * dataSource.addItem, and the change is announced under "containers".
	 */
	override fun enqueueItem(container: Container, immediate: Boolean) {
		if (container is ContainerContacts) {
			val components = ArrayList<Container>()

			val items = database.query("Contacts", null)

			for (item in items) {
				val userId = item.getAsInteger("userId")
				val query = DatabaseHelper.QueryBuilder()

				query.addEquality(userId, "id")
				query.addEquality(true, "isConfirmed")

				if (database.count("Users", query) == 0) {
					continue
				}

				val component = ContainerAttendee()
				components.add(component)

				component.id = userId

				dataSource.addItem(component)
			}

			container.entries = components
			container.fireChange(null, null, "containers")
		}
	}

	/**
	 * False means the contact action is not possible for this context; with checkOnly the same
	 * checks run and nothing is saved. Both paths refuse a user who is already a contact or
	 * already has a request row. The banner path also refuses the current user, and refuses when
	 * either side is unconfirmed.
	 */
	override fun handle(command: Command, property: Any?, checkOnly: Boolean): Boolean {
		val context = command.context

		if (context is ContainerMessage) {
			if (command === context.note) {
				val userId = context.extras?.get("4") as String?

				userId ?: return false
				val contactQuery = DatabaseHelper.QueryBuilder()
				contactQuery.addEquality(userId, "userId")

				if (database.count("Contacts", contactQuery) > 0) {
					return false
				}

				val requestQuery = DatabaseHelper.QueryBuilder()
				requestQuery.addEquality(userId, "userId")

				if (database.count("ContactsRequests", requestQuery) > 0) {
					return false
				}

				// With checkOnly set, only the checks run and the call returns true without
				// saving.
				if (!checkOnly) {
					val requestRow = DatabaseHelper.QueryBuilder()
					requestRow.putValue(userId, "userId")
					// createdOn is stored in seconds with a fraction, so 1500 ms becomes 1.5.
					requestRow.putValue(Date().time / 1000.0, "createdOn")
					requestRow.putValue(false, "isSent")

					database.save("ContactsRequests", requestRow)

					// Queues the new row for sending, unless a RequestContacts is already waiting.
					onAuthenticated()
				}
			} else if (command === context.label) {
				// For the label command, openLink alone decides the result.
				val link = context.extras?.get("5") as String?

				return openLink(link, checkOnly)
			}
		} else if (context is ContainerUser) {
			if (command === context.banner) {
				if (context.id == model.user.id) {
					return false
				} else if (!model.user.confirmed) {
					return false
				} else if (!context.confirmed) {
					return false
				}

				val contactQuery = DatabaseHelper.QueryBuilder()
				contactQuery.addEquality(context.id, "userId")

				if (database.count("Contacts", contactQuery) > 0) {
					return false
				}

				val requestQuery = DatabaseHelper.QueryBuilder()
				requestQuery.addEquality(context.id, "userId")

				if (database.count("ContactsRequests", requestQuery) > 0) {
					return false
				}

				if (!checkOnly) {
					val requestRow = DatabaseHelper.QueryBuilder()
					requestRow.putValue(context.id, "userId")
					requestRow.putValue(Date().time / 1000.0, "createdOn")
					requestRow.putValue(false, "isSent")
					database.save("ContactsRequests", requestRow)
					showAlertDialog(
						R.string.user_contact_request_dialog_title,
						R.string.user_contact_request_dialog_text,
						null
					)

					onAuthenticated()
				}
			}
		}

		// Any context or command not matched above also reports true.
		return true
	}

	/**
	 * Clears the commands initItem attached. The banner is left alone when immediate is true,
	 * because initItem only creates it when immediate is false.
	 */
	override fun releaseItem(container: Container, immediate: Boolean) {
		if (container is ContainerMessage) {
			container.note?.clear()
			container.label?.clear()
		} else if (container is ContainerUser) {
			if (!immediate) {
				container.banner?.clear()
			}
		}
	}

	/**
	 * Only ContainerLink items with linkType 10 are claimed; returning false lets later handlers
	 * in the registry try the link.
	 */
	override fun dispatchCommand(container: Container, property: Any?, checkOnly: Boolean): Boolean {
		if (container is ContainerLink) {
			if (container.linkType == 10) {
				// Link type 10 is claimed even when checkOnly, but a screen is pushed only when
				// not.
				if (!checkOnly) {
					val contacts = ContainerContacts()
					contacts.source = container.target
					model.eventQueue.push(dataSource.addItem(contacts))
				}

				return true
			}
		}

		return false
	}

	/**
	 * Attaches the commands that handle and releaseItem rely on: note and label on every message,
	 * and a banner on a user only when immediate is false.
	 */
	override fun initItem(container: Container, immediate: Boolean) {
		if (container is ContainerContacts) {
			container.loadState = IconFont.IconType.UserPlus
			container.emptyText = context.resources.getString(R.string.contacts_empty)
		} else if (container is ContainerMessage) {
			container.note = Command(this, container)
			container.label = Command(this, container)
		} else if (container is ContainerUser) {
			if (!immediate) {
				container.banner = Command(this, container)
			}
		}
	}
}
