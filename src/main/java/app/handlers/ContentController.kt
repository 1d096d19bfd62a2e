/*
 * Keeps a controller for the main view model: it reads and writes key/value rows in the Settings
 * table, loads and saves users with their metadata and answer rows, and opens links, files and
 * dialogs. The owner calls register to subscribe to user property changes and the pending-requests
 * collection, start to run onStart and a repeating main-thread tick, resume to refresh, and
 * destroy to stop the tick and unsubscribe. Subclasses override the empty hooks onStart,
 * onTimerTick and onAuthenticated; refresh and propertyChange call onAuthenticated only while the
 * user's isAuthenticated flag is true. The DataSource and command overrides here do nothing or
 * return fixed results.
 */
package app.handlers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.core.net.toFile

import app.action.Command
import app.collections.AppUtils
import app.collections.StringUtils
import app.model.Container
import app.model.ContainerCollection
import app.model.NavUtils
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.inbox.text.UserFields
import app.inbox.text.UserPreference

import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.Navigation
import com.alsator.template.valueObjects.RequestBase

import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.File
import java.net.URI
import java.net.URL
import java.util.SortedMap
import java.util.TreeMap
import java.util.UUID
import java.util.regex.Pattern

open class ContentController(
	val model: MainViewModel,
	val database: DatabaseHelper,
	protected val context: Context,
	val dataSource: DataSource,
) : DataSource, Command.CommandHandler, NavUtils.Observer, PropertyChangeListener, ContainerCollection.Listener<RequestBase> {

	companion object {
		@JvmStatic
		protected fun readSetting(controller: ContentController, preference: UserPreference): String? {
			// Looks up the single Settings row whose key column equals the preference code and
			// reads only its value column; a missing row or a null value both give null.
			val queryBuilder = DatabaseHelper.QueryBuilder()
			queryBuilder.addEquality(preference.code, "key")
			queryBuilder.addColumns("value")

			val values = controller.database.queryOne("Settings", queryBuilder)
			if (values != null) {
				val value = values.getAsString("value")
				if (value != null) return value
			}

			return null
		}

		@JvmStatic
		protected fun newUuid(): String = UUID.randomUUID().toString()

		/** How often a started handler's onTimerTick runs; the first tick comes at the start. */
		const val TIMER_INTERVAL = 60000L
	}

	private val timer = Handler(Looper.getMainLooper())
	/**
	 * Each tick reschedules itself after running the hook, so one post keeps a chain going every
	 * TIMER_INTERVAL ms on the main looper until its callbacks are removed.
	 */
	private val timerTick: Runnable = Runnable {
		onTimerTick()
		timer.postDelayed(timerTick, TIMER_INTERVAL)
	}

	protected fun readSetting(preference: UserPreference): String? = readSetting(this, preference)

	protected fun readPreference(preference: UserPreference): String? = readSetting(this, preference)

	internal fun writePreference(preference: UserPreference, value: String?) = writeSetting(preference, value)

	internal fun writeSetting(
		preference: UserPreference,
		value: String?
	) {
		// An empty or null value counts as a delete, so the setting row is removed rather than
		// stored empty.
		val valueNormalized = StringUtils.nullIfEmpty(value)
		val delete = (valueNormalized == null) || valueNormalized.isEmpty()

		val key = preference.code
		if (delete) {
			val queryBuilder = DatabaseHelper.QueryBuilder()
			queryBuilder.addEquality(key, "key")

			database.delete("Settings", queryBuilder)
		}
		else {
			val queryBuilder = DatabaseHelper.QueryBuilder()
			// The key is both written and used as the match condition, so save updates the
			// existing row for that key or adds one.
			queryBuilder.putValue(key, "key")
			queryBuilder.putValue(value?.trim(), "value")
			queryBuilder.addEquality(key, "key")

			database.save("Settings", queryBuilder)
		}
	}

	protected open fun onAuthenticated() { }

	protected open fun onStart() { }

	protected open fun onTimerTick() { }

	fun start() {
		onStart()
		// Removing any pending tick first keeps a second start from running two tick chains at
		// once; the new post runs the first tick right away.
		timer.removeCallbacks(timerTick)
		timer.post(timerTick)
	}

	fun resume() = refresh()

	/**
	 * Stops the tick chain and drops the listeners added by register; after this no hook is called
	 * by the timer or by user changes.
	 */
	fun destroy() {
		timer.removeCallbacks(timerTick)
		unregister()
	}

	protected fun refreshIfAuthenticated() {
		// The user's isAuthenticated flag is what counts as authenticated here.
		val isAuthenticated = model.user.isAuthenticated
		if (!isAuthenticated) return

		onAuthenticated()
	}

	@CallSuper
	protected open fun refresh() {
		refreshIfAuthenticated()
	}

	@CallSuper
	open fun onAttached() { }

	/**
	 * Resets the user's loaded fields first, so a failed lookup leaves a cleared user and returns
	 * false; true means the Users row and its relation rows were read.
	 */
	protected fun loadUser(user: ContainerUser): Boolean {
		user.role = UserFields.Section.Unknown
		user.confirmed = false

		user.metadataValues.clear()
		user.answers.clear()

		user.photoFile = null

		// Speakers and message senders carry their user id in nodeId.
		val identifier = user.id ?: user.nodeId?.toIntOrNull()
		// With neither an id nor an identifier there is no key to query the Users table, so
		// nothing more is loaded.
		if ((identifier == null) && (user.identifier == null)) return false

		var result: Unit? = null

		val userQueryBuilder = DatabaseHelper.QueryBuilder()
		// The numeric id wins when both are present; the identifier column is used only as a
		// fallback.
		if (identifier != null) userQueryBuilder.addEquality(identifier, "id")
		else userQueryBuilder.addEquality(user.identifier, "identifier")

		val userData = database.queryOne("Users", userQueryBuilder)
		if (userData != null) {
			user.id = userData.getAsInteger("id")
			user.identifier = userData.getAsString("identifier")

			val roleId = userData.getAsInteger("roleId")
			// An unmatched role code falls back to Unknown rather than leaving the role null.
			user.role = UserFields.Section.Lookup.fromCode(roleId) ?: UserFields.Section.Unknown

			val confirmed = userData.getAsBoolean("isConfirmed") ?: false
			user.confirmed = confirmed

			if (userData.get("photoHash") != null) {
				val photoFile = ContainerFile().apply {
					user.photoFile = this

					status = 3
					fileName = userData.getAsString("photoHash")

					pixelWidth = userData.getAsInteger("photoWidth")
					pixelHeight = userData.getAsInteger("photoHeight")
				}

				// The photo record is handed to the data source so it is tracked with the other
				// loaded items.
				dataSource.addItem(photoFile)
			}

			result = Unit
		}

		if (result == null) {
			// For a speaker with no Users row, the first name is kept as metadata 1 so it can
			// still be shown.
			if (user is ContainerSpeaker) {
				user.setMetadataValue(1, user.firstName)
			}
			return false
		}

		val metadataQueryBuilder = DatabaseHelper.QueryBuilder()
		metadataQueryBuilder.addColumns("metadataId", "value")
		metadataQueryBuilder.addEquality(user.id, "userId")

		// Each relation row becomes one metadata entry keyed by its metadataId; a later row with
		// the same id replaces an earlier one in setMetadataValue.
		val queryResult = database.query("UsersMetadatasRelations", metadataQueryBuilder)
		queryResult.forEach { values ->
			val metadataId = values.getAsInteger("metadataId")
			val value = values.getAsString("value")

			user.setMetadataValue(metadataId, value)
		}

		val answersQueryBuilder = DatabaseHelper.QueryBuilder()
		answersQueryBuilder.addColumns("identifierQuestion", "value")
		answersQueryBuilder.addEquality(user.id, "userId")

		database.query("UsersQuestionsRelations", answersQueryBuilder).forEach { queryBuilder ->
			val question = queryBuilder.getAsString("identifierQuestion")
			val answer = queryBuilder.getAsString("value")

			user.setAnswer(question, answer)
		}

		// The mail defaults to the identifier. saveUser skips storing it while it still equals
		// the identifier.
		if (user.getMetadataValue(UserFields.UserField.Mail.code) == null) {
			user.setMetadataValue(UserFields.UserField.Mail.code, user.identifier)
		}

		return true
	}

	/**
	 * Writes the user row matched on id, then rewrites both relation tables by deleting every row
	 * for the user and inserting one row per current entry, so entries removed from the user
	 * object also disappear from the database.
	 */
	protected fun saveUser(user: ContainerUser) {
		val queryBuilder = DatabaseHelper.QueryBuilder()
		queryBuilder.putValue(user.id, "id")
		queryBuilder.putValue(user.identifier, "identifier")

		queryBuilder.putValue(user.role.code, "roleId")
		queryBuilder.putValue(user.confirmed, "isConfirmed")

		val userPhotoFile = user.photoFile
		// A user without a photo stores null in all three photo columns.
		queryBuilder.putValue(userPhotoFile?.fileName, "photoHash")
		queryBuilder.putValue(userPhotoFile?.pixelWidth, "photoWidth")
		queryBuilder.putValue(userPhotoFile?.pixelHeight, "photoHeight")

		// The first and last name are also copied into the user row.
		queryBuilder.putValue(user.getMetadataValue(UserFields.UserField.FirstName.code), "nameFirst")
		queryBuilder.putValue(user.getMetadataValue(UserFields.UserField.LastName.code), "nameLast")

		queryBuilder.addEquality(user.id, "id")

		database.save("Users", queryBuilder)

		val delQueryBuilder = DatabaseHelper.QueryBuilder()
		delQueryBuilder.addEquality(user.id, "userId")

		database.delete("UsersMetadatasRelations", delQueryBuilder)
		user.metadataValues.forEach { metadataValue ->
			// The identifier metadata is not stored when it only mirrors the user's identifier
			if ((metadataValue.key == UserFields.UserField.Mail.code) && (metadataValue.value == user.identifier)) return@forEach

			val metadataQueryBuilder = DatabaseHelper.QueryBuilder()
			metadataQueryBuilder.putValue(user.id, "userId")
			metadataQueryBuilder.putValue(metadataValue.key, "metadataId")
			metadataQueryBuilder.putValue(metadataValue.value, "value")

			database.save("UsersMetadatasRelations", metadataQueryBuilder)
		}

		val delQuestionsQueryBuilder = DatabaseHelper.QueryBuilder()
		delQuestionsQueryBuilder.addEquality(user.id, "userId")

		database.delete("UsersQuestionsRelations", delQuestionsQueryBuilder)
		user.answers.forEach { answer ->
			val metadataQueryBuilder = DatabaseHelper.QueryBuilder()
			metadataQueryBuilder.putValue(user.id, "userId")
			metadataQueryBuilder.putValue(answer.key, "identifierQuestion")
			metadataQueryBuilder.putValue(answer.value, "value")

			database.save("UsersQuestionsRelations", metadataQueryBuilder)
		}
	}

	open fun unregister() {
		model.user.removeChangeListener(this)

		val pendingRequests = model.pendingRequests
		val pendingRequestsListeners = pendingRequests.listeners
		// The contains check keeps this controller in the listener collection at most once.
		if (pendingRequestsListeners.contains(this)) pendingRequestsListeners.remove(this)
	}

	fun appContext(): Context {
		return context
	}

	/**
	 * Must be called before user property changes reach propertyChange; unregister undoes both
	 * subscriptions.
	 */
	open fun register() {
		model.user.addChangeListener(this)

		val pendingRequests = model.pendingRequests
		val pendingRequestsListeners = pendingRequests.listeners
		// Adding only when absent keeps repeated register calls from delivering each collection
		// event twice.
		if (pendingRequestsListeners.contains(this).not()) pendingRequestsListeners.add(this)
	}

	override fun onItemAdded(
		collection: ContainerCollection<RequestBase>,
		container: RequestBase
	) { }

	override fun onItemRemoved(
		collection: ContainerCollection<RequestBase>,
		container: RequestBase
	) { }

	override fun <T : Container> addItem(container: T): T {
		return container
	}

	override fun attachItem(
		container: Container,
		includeRelations: Boolean
	) { }

	override fun confirmChange(includeRelations: Boolean): Boolean? {
		return null
	}

	override fun releaseItem(
		container: Container,
		releaseRef: Boolean
	) { }

	override fun enqueueItem(
		container: Container,
		includeRelations: Boolean
	) { }

	/**
	 * Final and empty, so subclasses cannot make removal do anything through this controller.
	 */
	final override fun removeItem(container: Container?) { }

	override fun navigate(container: Navigation) { }

	override fun initItem(container: Container, includeRelations: Boolean) { }

	override fun cancelItem(container: Container, includeRelations: Boolean) { }

	override fun dispatchCommand(
		clientHandler: Container,
		contextItem: Any?,
		checkOnly: Boolean
	): Boolean {
		return false
	}

	/**
	 * Returns true for every command, so callers see every command as handled.
	 */
	override fun handle(command: Command, contextItem: Any?, checkOnly: Boolean): Boolean {
		return true
	}

	final override fun onModelChanged(observable: NavUtils, property: String?) { }

	override fun propertyChange(evt: PropertyChangeEvent?) {
		val source = evt?.source
		val property = evt?.propertyName

		// Only the isAuthenticated property of the model's user is acted on; any other source or
		// property is ignored.
		if (source === model.user) {
			if (property == "isAuthenticated") {
				refreshIfAuthenticated()
			}
		}
	}

	protected fun showAlertDialog(
		@StringRes title: Int?,
		@StringRes message: Int?,
		buttons: SortedMap<Int, DialogInterface.OnClickListener>?
	) {
		val builder = AlertDialog.Builder(context)

		if (title != null) builder.setTitle(title)
		if (message != null) builder.setMessage(message)

		when {
			// With no buttons given the dialog still gets a single OK button that just closes it.
			buttons.isNullOrEmpty() -> builder.setPositiveButton(R.string.dialog_button_ok, null)
			else -> buttons.entries.forEachIndexed { index, button ->
				when (index) {
					1 -> builder.setPositiveButton(button.key, button.value)
					2 -> builder.setNegativeButton(button.key, button.value)
					else -> builder.setNeutralButton(button.key, button.value)
				}
			}
		}

		builder.show()
	}

	/**
	 * Wraps each optional action in a click listener; entries stay keyed by their string resource
	 * id in a TreeMap, so buttons come in ascending resource id order.
	 */
	protected fun showDialog(@StringRes title: Int?, @StringRes message: Int?, buttons: SortedMap<Int, (() -> Unit)?>?) =
		showAlertDialog(title, message, buttons?.mapValuesTo(TreeMap()) { (_, action) ->
			DialogInterface.OnClickListener { _, _ -> action?.invoke() }
		})

	protected fun openUri(
		uri: Uri?,
		send: Boolean,
		checkOnly: Boolean
	): Boolean {
		// A null uri fails even when only checking, so checkOnly is true only for a non-null uri.
		if (uri == null) return false
		// A check reports success without starting any activity.
		if (checkOnly) return true

		// toFile throws for any scheme other than file, so a null file marks a non-local uri such
		// as a mailto or tel link or a web link.
		val file = try { uri.toFile() } catch (ex: Exception) { null }
		val emailOrTel = (file == null)
		val isEmail = emailOrTel && (uri.scheme?.lowercase() == "mailto")
		val isTel = emailOrTel && (uri.scheme?.lowercase() == "tel")

		// For example a tel uri becomes ACTION_SENDTO with the uri as data, a web uri with send
		// false becomes ACTION_VIEW, and a local file with send true becomes ACTION_SEND with the
		// copy as a stream.
		val action = when {
			(isEmail || isTel) -> Intent.ACTION_SENDTO
			send -> Intent.ACTION_SEND
			else -> Intent.ACTION_VIEW
		}

		val intent = try { Intent(action) }
		catch (ex: Exception) { return false }

		try {
			if (file != null) {
				// Local files are copied into the shares directory and handed out through the FileProvider
				val shareFile = File(AppUtils.directoryShares, file.name)
				if (!AppUtils.copyFile(file, shareFile)) return false

				when (file.extension.lowercase()) {
					"apng" -> intent.type = ("image/${file.extension}")
					"bmp" -> intent.type = ("image/${file.extension}")
					"gif" -> intent.type = ("image/${file.extension}")
					"jpg" -> intent.type = ("image/${file.extension}")
					"jpeg" -> intent.type = ("image/${file.extension}")
					"mp4" -> intent.type = ("video/${file.extension}")
					"png" -> intent.type = ("image/${file.extension}")
				}

				// FileProvider needs this authority to match the provider declared in the app
				// manifest; getUriForFile throws otherwise, which ends in the catch and a false
				// result.
				val permission = "${context.applicationContext.packageName}.provider"
				val uri = FileProvider.getUriForFile(context, permission, shareFile)

				intent.putExtra(Intent.EXTRA_STREAM, uri)
				// Lets the receiving app read the content uri without holding storage permission
				// itself.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}
			else {
				intent.data = uri
			}

			// If no activity can handle the intent, startActivity throws and the method returns
			// false instead of crashing.
			context.startActivity(intent)
			return true
		}
		catch (ex: Exception) { }

		return false
	}

	protected fun openLink(link: String?, checkOnly: Boolean): Boolean {
		var uri: Uri? = null

		val linkTrimmed = link?.trim()
		val linkTrimmedNullIfEmpty = StringUtils.nullIfEmpty(linkTrimmed)
		// Blank or whitespace-only links are rejected before any parsing.
		if ((linkTrimmedNullIfEmpty == null) || linkTrimmedNullIfEmpty.isEmpty()) return false

		try {
			val linkUrl = URL(link!!)
			// The multi-argument URI constructor quotes characters that are illegal in their
			// component, so a path with a space comes out with %20 in place of the space.
			val linkUri = URI(
				linkUrl.protocol, linkUrl.userInfo,
				linkUrl.host, linkUrl.port, linkUrl.path,
				linkUrl.query, linkUrl.ref
			)

			uri = Uri.parse(linkUri.toString())
		}
		catch (ex: Exception) {
			ex.printStackTrace()
		}

		// When the link cannot be parsed as a URL, the trimmed text is parsed directly instead;
		// links always open with send false.
		return openUri(uri ?: Uri.parse(linkTrimmed), false, checkOnly)
	}

	protected fun expandMetadataPlaceholders(input: String?): String? {
		val inputNullIfEmpty = StringUtils.nullIfEmpty(input)
		// Null or empty input is returned unchanged.
		if ((inputNullIfEmpty == null) || inputNullIfEmpty.isEmpty()) return input

		if (input.isNullOrEmpty()) return input
		var result: String = input

		// Each pass scans on from the end of the last value put in and replaces the matched tag, so
		// a value that itself holds a tag is kept as it is and the loop ends. For example, "Hi
		// {metadata_1} {metadata_1}" with metadata 1 = "Ann" becomes "Hi Ann Ann".
		val placeholderRegex = Pattern.compile("\\{metadata_([0-9]+)\\}")
		var start = 0
		while (true) {
			val placeholderMatcher = placeholderRegex.matcher(result)
			if (placeholderMatcher.find(start).not()) break

			val placeholderTag = placeholderMatcher.group()

			val index = placeholderMatcher.group(1)
			// An index that does not fit in an Int fails toInt and becomes 0, which the next step
			// treats as no value.
			val metadataIndex = when (index) {
				null -> 0
				else -> try { index.toInt() } catch (ex: Exception) { 0 }
			}

			// Index 0 or a missing metadata entry yields null, so the tag is removed; for example
			// "{metadata_0}x" becomes "x".
			val value = when {
				(metadataIndex <= 0) -> null
				else -> model.user.getMetadataValue(metadataIndex)
			}

			result = result.replaceRange(placeholderMatcher.start(), placeholderMatcher.end(), (value ?: ""))
			// Scanning resumes right after the inserted text, which also means a tag replaced by
			// an empty string resumes at the same position.
			start = placeholderMatcher.start() + (value ?: "").length
		}

		return result
	}

}
