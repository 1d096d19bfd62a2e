/*
 * Runs the user's onboarding and session flow. It turns answers to login, password-reset and user
 * requests into local database rows, session preferences and navigation screens. The user's page
 * (UserFields.Page) drives the flow: advanceState moves it one step, saves through
 * saveSessionState and then calls showCurrentScreen, which makes the matching container the only
 * screen on the stack. saveSessionState and loadSessionState move model.user and model.project to
 * and from preferences and the Projects and ProjectsSettings tables, and callers that change
 * either object save and then reload, so isAuthenticated and the theme colors follow the stored
 * data. initItem gives containers their Commands and releaseItem frees them, while handle and
 * dispatchCommand answer those commands; when checkOnly is true they only report whether a command
 * may run.
 */
package app.handlers

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerProjects
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.ContainerWizardBase
import com.alsator.template.valueObjects.ContainerWizardLocations
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.ContainerWizardWelcome
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestLogin
import com.alsator.template.valueObjects.RequestPassword
import com.alsator.template.valueObjects.RequestUser
import app.action.Command
import app.agenda.TermsType
import app.model.Container
import app.model.ContainerBinding
import app.model.ContainerCollection
import app.core.DatabaseHelper
import app.core.DatabaseHelper.QueryBuilder
import app.core.MainViewModel
import app.inbox.text.NotificationHolder
import app.inbox.text.ColorCode
import app.inbox.text.UserFields
import app.inbox.text.UserPreference
import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource
import app.ui.theme.Theme
import app.collections.AppUtils
import app.collections.StringUtils
import java.util.Comparator
import java.util.Date
import java.util.LinkedHashMap
import java.util.TreeMap

/**
 * Presenter for the privacy, login, password, project, wizard, profile and dashboard screens. It
 * works only through the model, database, context and dataSource that it hands to
 * ContentController.
 */
internal class UserFlowPresenter(
    model: MainViewModel,
    database: DatabaseHelper,
    context: Context,
    dataSource: DataSource
) : ContentController(model, database, context, dataSource) {

    /**
     * Runs at construction, before any other method, so model.user and model.project already hold
     * the stored session when screens are first chosen.
     */
    init {
        // Restore application state
        loadSessionState()

        // Intermediate onboarding states start over from the beginning
        val userState = model.user.state

        // Privacy, Login, Password and Projects are pages in the middle of onboarding. A restart
        // from any of them goes back to Unknown, which showCurrentScreen then advances to Privacy.
        // Notifications, Locations, Profile and Completed are kept across a restart.
        if (
            userState == UserFields.Page.Privacy ||
            userState == UserFields.Page.Login ||
            userState == UserFields.Page.Password ||
            userState == UserFields.Page.Projects) {
            with(model) { user.state = UserFields.Page.Unknown }
            // Saved right away so the stored UserState preference matches the reset page.
            saveSessionState()
        }
    }

    /**
     * Adds one user refresh. The find guard stops a second RequestUser from being queued while one
     * is still waiting in model.requests.
     */
    override fun onAuthenticated() {
        if (model.requests.find { it is RequestUser } != null) {
            return
        }

        val request = RequestUser()
        model.requests.add(request)
    }

    /**
     * Only the responses collection is handled. Each answered request appears there and is removed
     * as soon as its type is recognised, so the same answer is not handled twice.
     */
    override fun onItemAdded(
        collection: ContainerCollection<RequestBase>,
        element: RequestBase
    ) {
        if (collection != model.responses) {
            return
        }

        // A login answer is read with the user response shape below: request.response is cast to
        // ResponseUser.
        val isResponded = element is RequestLogin
        val stack = model.stack

        if (isResponded) {
            collection.remove(element)
            // Clears the activity that handle set when the login was sent.
            model.updateActivity(null)

            val request = element

            val response = request.response as? RequestUser.ResponseUser

            // Code 0 with at least one project logs the user in. Every other case falls through to
            // the dialog below, including a code 0 answer whose project list is empty.
            if (response != null && response.code() == 0) {
                @Suppress("UNCHECKED_CAST")
                val projectsResponse = response.getValue("Projects") as? MutableList<RequestUser.ResponseProject>

                if (projectsResponse != null && projectsResponse.isNotEmpty()) {
                    model.user.update(response)
                    // The page is set to Projects before dispatching because dispatchCommand
                    // rejects a ContainerProject on any other page.
                    model.user.state = UserFields.Page.Projects

                    // With exactly one project it is chosen directly. If dispatchCommand declines,
                    // the list below is shown instead.
                    if (projectsResponse.size == 1) {
                        val container = ContainerProject()

                        container.update(projectsResponse[0])

                        if (dispatchCommand(container, null, false)) {
                            return
                        }
                    }

                    // The projects are sorted by ProjectStartComparator and each one is wrapped in
                    // its own ContainerProject.
                    val projectsSorted = projectsResponse.sortedWith(ProjectStartComparator())
                    val projectContainers = projectsSorted.map {
                        ContainerProject().also { container -> container.update(it) }
                    }

                    val projectsContainer = ContainerProjects()

                    with(projectsContainer) {
                        entries = projectContainers

                        // Raises the change for "containers" after entries is replaced, then sets
                        // the localised title.
                        notifyChange(null, null, "containers")
                        setTitle(context.resources.getString(R.string.projects_navigation_title))
                    }

                    // Pushed on top of the current stack. showCurrentScreen, by contrast, clears
                    // the stack first.
                    stack.push(dataSource.bind(projectsContainer))

                    return
                }
            }

            // Code 1 gets the login-specific message. Any other code, including 0 with no
            // projects, gets the generic server error.
            showDialog(
                null, when (request.response.code()) {
                    1 ->
                        R.string.login_dialog_error_login
                    else -> R.string.dialog_error_server
                }, null
            )
        } else if (element is RequestPassword) {
            collection.remove(element)
            model.updateActivity(null)

            val request = element

            // A dialog is shown for every outcome. On success the password screen is closed as
            // well.
            showDialog(
                null, when (request.response.code()) {
                    0 ->
                        R.string.password_dialog_reset_success
                    else -> R.string.dialog_error_server
                }, null
            )

            if (request.response.code() == 0) {
                // The screen is closed only if it is still on top. If the user has already left
                // it, nothing more happens.
                val activeContainer = stack.peek() as? ContainerPassword

                activeContainer?.let {
                    it.closeCommand?.execute(null, false)
                }
            }
        } else if (element is RequestUser) {
            collection.remove(element)

            val request = element

            // Only a request that carries a user() value clears the activity here, and only such a
            // request navigates or shows the error dialog below. A refresh without it updates data
            // silently.
            if (request.user() != null) {
                model.updateActivity(null)
            }

            val response = request.response

            when {
                // Codes 1 and 2 wipe the local data and the session through cancelAllRequests,
                // unless that wipe is what answered this request.
                request.response.code() == 1 ||
                        request.response.code() == 2 ->
                    if (model.user.isAuthenticated) cancelAllRequests()

                response is RequestUser.ResponseUser -> {
                    // Metadata names are replaced as a whole: the table is emptied and refilled,
                    // so ids missing from the answer disappear.
                    database.delete("UsersMetadatas", null)

                    @Suppress("UNCHECKED_CAST")
                    (response.getValue("Metadatas") as? MutableList<RequestUser.ResponseMetadata>)?.let { metadatas ->
                        metadatas.forEach {
                            val values = QueryBuilder()

                            with(values) {
                                // QueryBuilder.put takes the value first and the column name
                                // second.
                                put(it.getInteger("Id"), "id")
                                put(it.getString("Name"), "name")
                            }

                            database.insert("UsersMetadatas", values)
                        }
                    }

                    // Answers are linked to questions by identifier, so both tables are emptied
                    // together and no answer is left without its question.
                    database.delete("UsersQuestions", null)
                    database.delete("UsersQuestionsAnswers", null)

                    @Suppress("UNCHECKED_CAST")
                    (response.getValue("Questions") as? MutableList<RequestUser.ResponseQuestion>)?.let { questions ->
                        questions.forEachIndexed { index, question ->
                            val values = QueryBuilder()

                            with(values) {
                                put(question.getString("Identifier"), "identifier")
                                put(question.getBoolean("IsMandatory"), "isMandatory")
                                put(question.getString("Text"), "text")
                                put(question.getInteger("TypeId"), "typeId")
                                // The list position becomes the sorting value. initItem sorts by
                                // it to rebuild the questions in response order, for example 0, 1,
                                // 2 for three questions.
                                put(index, "sorting")
                            }

                            database.insert("UsersQuestions", values)

                            @Suppress("UNCHECKED_CAST")
                            (question.getValue("Answers") as? MutableList<RequestUser.ResponseQuestionAnswer>)?.let { answers ->
                                answers.forEach {
                                    val values = QueryBuilder()

                                    with(values) {
                                        put(it.getString("Identifier"), "identifier")
                                        // The parent question's identifier is stored with each
                                        // answer. initItem uses this column to attach options to
                                        // questions.
                                        put(question.getString("Identifier"), "identifierQuestion")
                                        put(it.getString("Text"), "text")
                                        // Every answer is stored with sorting 0, unlike questions,
                                        // which get their list index.
                                        put(0, "sorting")
                                    }

                                    database.insert("UsersQuestionsAnswers", values)
                                }
                            }
                        }
                    }

                    model.user.update(response)

                    @Suppress("UNCHECKED_CAST")
                    (response.getValue("Projects") as? MutableList<RequestUser.ResponseProject>)?.let { projects ->
                        for (item in projects) {
                            // Only the project already selected is refreshed. If the answer lacks
                            // it, model.project stays as it was, and no other project is selected.
                            if (item.getInteger("Id") != model.project.id) {
                                continue
                            }

                            model.project.update(item)

                            break
                        }
                    }

                    // Save, then load: the save stores the refreshed user and project, and the
                    // reload recomputes isAuthenticated and the theme colors from what was stored.
                    saveSessionState()
                    loadSessionState()

                    if (request.user() != null) {
                        // On the Completed page a saved profile closes the top screen. During
                        // onboarding it moves to the next page instead, for example from Profile
                        // to Completed.
                        if (model.user.state == UserFields.Page.Completed) {
                            stack.pop()
                        } else {
                            advanceState()
                        }
                    }
                }

                else -> {
                    // Refreshes without a user() value fail without a dialog.
                    if (request.user() != null) {
                        showDialog(null, R.string.dialog_error_server, null)
                    }
                }
            }
        }
    }

    /**
     * Empties every database table and reloads the session. It then answers all pending requests
     * with code 1 and moves the flow on through advanceState.
     */
    fun cancelAllRequests() {
        database.clear(database.tables)
        // With Projects empty, the reload finds no project, so isAuthenticated becomes false
        // before the requests are answered.
        loadSessionState()

        with(model) {
            // Pending requests are answered with a failure status
            while (requests.size > 0) {
                // Taking the last element each time empties the list from the end. Because
                // isAuthenticated is already false, a RequestUser answered here with code 1 does
                // not start another wipe in onItemAdded.
                val request = requests.last()
                val response = FTResponse()

                response.setCode(1)

                request.response = response
                requests.remove(request)
                responses.add(request)
            }

            // Cleared once, after every request has been answered.
            updateActivity(null)
        }

        advanceState()
    }

    /**
     * Rebuilds model.user and model.project from preferences and the database. It starts from
     * blank fields so nothing from the previous state survives a load.
     */
    fun loadSessionState() {
        with(model) {
            user.id = null
            user.identifier = null
            user.state = UserFields.Page.Unknown

            // loadUser is called once here with a null id and again below after the stored id is
            // restored.
            loadUser(user)

            project.id = null
            project.identifier = null
            project.name = null
            project.location = null
            project.startsOn = null
            project.endsOn = null
            project.settings.clear()

            val storedUserId = readPreference(UserPreference.UserId)

            if (storedUserId != null) {
                // The preference holds user.id as decimal text, as written by saveSessionState.
                user.id = Integer.parseInt(storedUserId)
            }

            // The page and the project are restored only when a user id is stored. Otherwise the
            // user stays on Unknown with no project.
            if (user.id != null) {
                val storedState = readPreference(UserPreference.UserState)

                if (storedState != null) {
                    val index = Integer.parseInt(storedState)

                    // A stored code missing from byCode falls back to Unknown, which restarts
                    // onboarding.
                    user.state = UserFields.Page.byCode[index] ?: UserFields.Page.Unknown
                }

                loadUser(user)

                // Only one Projects row is read. saveSessionState empties the table before each
                // write and inserts at most one row.
                database.queryOne("Projects", QueryBuilder())?.let {
                    project.id = it.getAsInteger("id")
                    project.identifier = it.getAsString("identifier")
                    project.name = it.getAsString("name")
                    project.location = it.getAsString("location")

                    // Dates are stored in seconds
                    project.startsOn = if (it.get("startsOn") != null) Date(it.getAsLong("startsOn") * 1000L) else null

                    // For example, a stored 1500 becomes Date(1500000). A null column leaves the
                    // date null.
                    project.endsOn = if (it.get("endsOn") != null) Date(it.getAsLong("endsOn") * 1000L) else null
                }

                // Settings are read only when a project was found.
                project.id?.let {
                    val query = QueryBuilder()

                    query.where(it, "projectId")

                    (database.select("ProjectsSettings", query) as ArrayList<ContentValues>).forEach {
                        val settingId = it.getAsInteger("settingId")
                        val key = if (settingId != null) ColorCode.byCode[settingId] else null

                        // Rows whose settingId is missing or matches no ColorCode are
                        // skipped.
                        if (key == null) return@forEach

                        val value = it.getAsString("value")

                        project.settings[key] = value
                    }
                }
            }

            // Authenticated means both a user id and a project id are set. A user who has logged
            // in but has not yet chosen a project is not authenticated.
            val isAuthenticated = user.id != null && project.id != null

            // The change is raised only when the value actually flips, so repeated loads do not
            // announce it again.
            if (isAuthenticated != user.isAuthenticated) {
                user.isAuthenticated = isAuthenticated
                user.notifyChange(null, null, "isAuthenticated")
            }

            // The theme defaults are recomputed on every load from the Color1 and Color2 settings.
            // colorPrimary and colorAccent are passed as the second argument to parseColor.
            with(Theme) {
                colorPrimaryDefault = parseColor(project.settings[ColorCode.Color1], colorPrimary)!!

                colorAccentDefault = parseColor(project.settings[ColorCode.Color2], colorAccent)!!
            }
        }
    }

    /**
     * Writes the in-memory session back. Projects and ProjectsSettings are always emptied and then
     * refilled from model.project, so they hold at most the current project.
     */
    fun saveSessionState() {
        // committedId is the user id from the previous save. It is read before the preferences are
        // overwritten, so that user's rows can still be deleted.
        val committedId: Int?
        val storedUserId = readPreference(UserPreference.UserId)

        committedId = if (storedUserId != null) Integer.parseInt(storedUserId) else null

        database.delete("Projects", null)
        database.delete("ProjectsSettings", null)

        with(model) {
            // A null user.id clears both preferences and deletes the previously stored user's
            // rows. The project tables stay empty because they were deleted above.
            if (user.id == null) {
                writePreference(UserPreference.UserId, null)
                writePreference(UserPreference.UserState, null)

                committedId?.let {
                    database.delete("Users", QueryBuilder().apply { where(it, "id") })
                    database.delete("UsersMetadatasRelations", QueryBuilder().apply { where(it, "userId") })
                }
            } else {
                writePreference(UserPreference.UserId, user.id.toString())
                // The page is stored by its numeric code, which loadSessionState maps back through
                // byCode.
                writePreference(UserPreference.UserState, user.state.code.toString())

                saveUser(user)

                // Without a project id nothing is written to the project tables. The next load
                // then finds no project, and isAuthenticated stays false.
                project.id?.let {
                    val values = QueryBuilder()

                    with(values) {
                        put(it, "id")
                        put(project.identifier, "identifier")
                        put(project.name, "name")
                        put(project.location, "location")
                        // Dates are stored in seconds, the unit that loadSessionState multiplies
                        // by 1000. For example, 1500000 ms is stored as 1500.0.
                        put(project.startsOn?.let { date -> date.time / 1000.0 }, "startsOn")
                        put(project.endsOn?.let { date -> date.time / 1000.0 }, "endsOn")
                    }

                    database.insert("Projects", values)

                    // One ProjectsSettings row is written per setting, keyed by the ColorCode's
                    // code, which loadSessionState maps back with byCode.
                    project.settings.entries.forEach {
                        val values = QueryBuilder()

                        with(values) {
                            put(project.id, "projectId")
                            put(it.key.code, "settingId")
                            put(it.value, "value")
                        }

                        database.insert("ProjectsSettings", values)
                    }
                }
            }
        }
    }

    /**
     * Picks the container for the current page and makes it the only screen on the stack. It does
     * nothing when that screen is already showing.
     */
    fun showCurrentScreen() {
        val userState = model.user.state

        with(model) {
            val container: Container? = when (userState) {
                // Unknown has no screen. advanceState moves to Privacy and calls this method
                // again, and the null here stops the outer call.
                UserFields.Page.Unknown -> {
                    advanceState()
                    null
                }

                // The type is part of the check, so a terms screen of the other type on top is
                // still replaced.
                UserFields.Page.Privacy ->
                    if ((stack.peek() as? ContainerTerms)?.type != TERMS_TYPE_PRIVACY) ContainerTerms(TERMS_TYPE_PRIVACY) else null

                UserFields.Page.Login -> if (stack.peek() !is ContainerLogin) ContainerLogin() else null

                UserFields.Page.Password -> if (stack.peek() !is ContainerPassword) ContainerPassword() else null

                // Projects has no screen here. The project list is pushed by onItemAdded after
                // login.
                UserFields.Page.Projects -> return

                UserFields.Page.Notifications -> if (stack.peek() !is ContainerWizardNotifications) ContainerWizardNotifications() else null

                UserFields.Page.Locations -> if (stack.peek() !is ContainerWizardLocations) ContainerWizardLocations() else null

                UserFields.Page.Profile -> if (stack.peek() !is ContainerProfile) ContainerProfile() else null

                // Completed checks the stack's first element with firstOrNull, while every other
                // page checks peek.
                UserFields.Page.Completed -> if (stack.firstOrNull() !is ContainerHome) ContainerHome() else null

                else -> null
            }

            // A null means the right screen is already present or the page has no screen. Either
            // way the stack is left untouched.
            if (container == null) {
                return
            }

            // The new screen replaces the whole navigation stack
            while (!stack.isEmpty()) {
                stack.pop()
            }

            stack.push(dataSource.bind(container))
        }
    }

    /**
     * Moves the page one step along Unknown, Privacy, Login, Projects, Notifications, Profile,
     * Completed. It then saves and shows the new screen. Password returns to Login, and Locations
     * moves on to Profile, although no branch here leads to Locations.
     */
    fun advanceState() {
        val userState = model.user.state

        with(model) {
            when (userState) {
                UserFields.Page.Unknown -> user.state = UserFields.Page.Privacy

                UserFields.Page.Privacy -> user.state = UserFields.Page.Login

                // Login does not advance here. Leaving it needs a successful login answer, which
                // sets Projects in onItemAdded. The return also skips the save and the screen
                // refresh.
                UserFields.Page.Login -> return

                UserFields.Page.Password -> user.state = UserFields.Page.Login

                UserFields.Page.Projects -> user.state = UserFields.Page.Notifications

                UserFields.Page.Notifications -> user.state = UserFields.Page.Profile

                UserFields.Page.Locations -> user.state = UserFields.Page.Profile

                UserFields.Page.Profile -> user.state = UserFields.Page.Completed

                // Completed is the last page. The return skips the save and the refresh.
                UserFields.Page.Completed -> return

                else -> {}
            }
        }

        // Pages without a branch reach this point unchanged and are still saved and shown.
        saveSessionState()

        showCurrentScreen()
    }

    /**
     * Handles only a password screen on top and returns true for it. Without force it first steps
     * from Password back to Login. It returns null for any other screen.
     */
    override fun confirmChange(force: Boolean): Boolean? {
        val allow = model.stack.peek() is ContainerPassword

        if (allow) {
            if (!force) {
                // On the Password page, showCurrentScreen inside advanceState replaces the stack
                // with a new login screen, and the next line sets animation on that screen.
                advanceState()

                (model.stack.peek() as? ContainerLogin)?.animation = 3
            }

            return true
        }

        return null
    }

    /**
     * Answers the commands created in initItem, chosen by command.target. When checkOnly is true
     * it only reports availability and changes nothing. Branches that do not return early end with
     * true.
     */
    override fun handle(command: Command, value: Any?, checkOnly: Boolean): Boolean {
        val base = command.target
        val model = this.model

        if (base is ContainerWizardBase) {
            if (command == base.nextCommand) {
                // Only the wizard screen on top may advance, so a screen lower in the stack cannot
                // move the flow.
                if (model.stack.peek() != base) {
                    return false
                }

                if (!checkOnly) {
                    advanceState()
                }

            } else if (command == base.skipCommand) {
                // The welcome step cannot be skipped. Other wizard steps treat skip exactly like
                // next.
                if (base is ContainerWizardWelcome) {
                    return false
                }

                // Runs nextCommand with the same value and checkOnly. Returns false when the
                // screen has no nextCommand.
                return base.nextCommand?.execute(value, checkOnly) ?: false
            }
        }

        if (base is ContainerTerms) {
            if (command == base.acceptCommand) {
                if (!checkOnly) {
                    // A privacy screen opened from login, profile or the legal link, when the page
                    // is past Privacy, is simply closed. On the Privacy page, accepting moves
                    // onboarding on to Login.
                    if (base.type == TERMS_TYPE_PRIVACY
                        && model.user.state != UserFields.Page.Privacy
                    ) {
                        model.stack.pop()

                    } else {
                        advanceState()
                    }
                }
            } else if (command == base.declineCommand) {
                if (!checkOnly) {
                    // Declining only shows a dialog. The page and the stack stay as they are.
                    showDialog(
                        R.string.terms_dialog_disagree_title, when (base.type) {
                            TERMS_TYPE_TERMS -> R.string.terms_dialog_disagree_text_terms
                            TERMS_TYPE_PRIVACY -> R.string.terms_dialog_disagree_text_privacy
                            else -> throw NoWhenBranchMatchedException()
                        }, null
                    )
                }
            }
        } else if (base is ContainerLogin) {
            if (command == base.forgotPasswordCommand) {
                if (!checkOnly) {
                    // Setting Password and showing it swaps the login screen for the password
                    // screen. confirmChange later brings the user back to Login.
                    model.user.state = UserFields.Page.Password

                    showCurrentScreen()
                }
            } else if (command == base.loginCommand) {
                // Both fields must be non-empty after normalize. The same test runs for checkOnly
                // calls, so availability follows the field contents.
                listOf(base.identifier, base.password).forEach {
                    val value = StringUtils.normalize(it)

                    if (value == null || value.isEmpty()) {
                        return false
                    }
                }

                if (!checkOnly) {
                    // The activity stays set until onItemAdded handles the RequestLogin answer.
                    model.updateActivity(ContainerBinding(this))

                    val request = RequestLogin()

                    with(request) {
                        setValue(base.identifier, "Identifier")
                        setValue(base.password, "Password")
                    }

                    model.requests.add(request)
                }

                return true
            } else if (command == base.privacyCommand) {
                if (!checkOnly) {
                    model.stack.push(dataSource.bind(ContainerTerms(TERMS_TYPE_PRIVACY)))
                }
            }
        } else if (base is ContainerPassword) {
            if (command == base.submitCommand) {
                // Submitting needs a non-empty identifier, which is sent as the Mail value.
                val value = StringUtils.normalize(base.identifier)

                if (value == null || value.isEmpty()) {
                    return false
                }

                if (!checkOnly) {
                    model.updateActivity(ContainerBinding(this))

                    val request = RequestPassword()

                    with(request) {
                        setValue(base.identifier, "Mail")
                    }

                    model.requests.add(request)
                }
            }
        } else if (base is ContainerWizardWelcome) {
            if (command == base.startCommand) {
                return base.nextCommand?.execute(value, checkOnly) ?: false
            }
        } else if (base is ContainerProfile) {
            if (command == base.privacyCommand) {
                if (!checkOnly) {
                    model.stack.push(dataSource.bind(ContainerTerms(TERMS_TYPE_PRIVACY)))
                }
            } else if (command == base.termsCommand) {
                if (!checkOnly) {
                    model.stack.push(dataSource.bind(ContainerTerms(TERMS_TYPE_TERMS)))
                }
            } else if (command == base.saveCommand) {
                if (!checkOnly) {
                    // An activity that this presenter already holds is not replaced, for example
                    // when saving resumes after the photo upload.
                    if (model.activity?.owner !== this) {
                        model.updateActivity(ContainerBinding(this))
                    }

                    // A picked photo is uploaded first, saving resumes once the upload completes
                    base.photoFile?.takeIf {
                        it.cacheFile != null && it.resource == null
                    }?.let {
                        // Created once and reused on later saves. Its target is the file, so
                        // handle's ContainerFile branch receives it.
                        if (it.completedCommand == null) {
                            it.completedCommand = Command(this, it)
                        }

                        // The file is set up on the dataSource around the upload call and released
                        // right after it.
                        dataSource.initItem(it, true)

                        val committed = it.uploadCommand?.execute(null, false) == true

                        dataSource.releaseItem(it, true)

                        // A failed upload call ends the save with an error. On success the
                        // activity stays set and the method returns true without sending the user
                        // request yet.
                        if (!committed) {
                            model.updateActivity(null)

                            showDialog(null, R.string.dialog_error_server, null)
                        }

                        return committed
                    }

                    // Sends every form field plus IsMessagesEnabled, except Mail.
                    val metadatas = (UserFields.formFields + UserFields.UserField.IsMessagesEnabled)
                        .filter {
                            it != UserFields.UserField.Mail
                        }

                    val metadataRequests = metadatas.map {
                        RequestUser.ResponseMetadata().also { action ->
                            action.setValue(it.code, "Id")
                            action.setValue(base.getMetadataValue(it.code), "Value")
                        }
                    }

                    val questionRequests = base.questions.map {
                        RequestUser.ResponseQuestion().also { action ->
                            action.setValue(it.identifier, "Identifier")
                            // Reads back the Identifier just set, so each answer is looked up by
                            // its own question's identifier.
                            action.setValue(base.getAnswer(action.getString("Identifier")!!), "Answer")
                        }
                    }

                    val userResponse = RequestUser.ResponseUser()

                    userResponse.setValue(base.confirmed, "IsConfirmed")
                    userResponse.setValue(metadataRequests, "Metadatas")
                    userResponse.setValue(questionRequests, "Questions")

                    base.photoFile?.also { file ->
                        with(userResponse) {
                            // An uploaded resource is sent as it is. Otherwise a Photo is sent
                            // whose Hash is the file name up to its first dot, so "abc.jpg" gives
                            // "abc". With neither, no Photo is sent.
                            if (file.resource != null) {
                                setValue(file.resource, "Photo")

                            } else if (file.fileName != null) {
                                setValue(FTResponseResource(), "Photo")

                                userResponse.photo()!!.also { request ->
                                    request.setValue(file.fileName!!.split(".").first(), "Hash")
                                }
                            }
                        }
                    }

                    // The request carries the User value, and its answer comes back to
                    // onItemAdded's RequestUser branch.
                    val updateRequest = RequestUser()

                    updateRequest.setValue(userResponse, "User")

                    model.requests.add(updateRequest)
                }
            } else if (command == base.doneCommand) {
                // Done is available only on the Completed page and only for the profile on top.
                // During onboarding the profile is left through saveCommand.
                if (model.user.state != UserFields.Page.Completed) {
                    return false
                }

                if (model.stack.peek() != base) {
                    return false
                }

                if (!checkOnly) {
                    model.stack.pop()
                }
            }
        } else if (base is ContainerDashboard) {
            if (command == base.profileCommand) {
                if (!checkOnly) {
                    model.stack.push(dataSource.bind(ContainerProfile()))
                }
            }
        } else if (base is ContainerFile) {
            // Only the photo of the profile on top counts. A completion for any other file is
            // rejected.
            if (command == base.completedCommand) {
                val profile = model.stack.peek() as? ContainerProfile

                if (profile == null || base !== profile.photoFile) {
                    return false
                }

                if (!checkOnly) {
                    // A set resource means the upload finished. The save then runs again and skips
                    // the upload step this time.
                    if (base.resource != null) {
                        profile.saveCommand?.execute(null, false)
                    } else {
                        model.updateActivity(null)

                        showDialog(null, R.string.dialog_error_server, null)
                    }
                }
            }
        }

        return true
    }

    /**
     * Gives each container its Commands, all built with this presenter and the container, and
     * releaseItem must release the same set. Unless force is true, ContainerUser screens are also
     * filled from the metadata and question tables.
     */
    override fun initItem(container: Container, force: Boolean) {
        if (container is ContainerWizardBase) {
            container.nextCommand = Command(this, container)

            container.skipCommand = Command(this, container)
        }

        if (container is ContainerUser) {
            if (!force) {
                val metadataMap = LinkedHashMap<Int, ContentValues>()

                (database.select("UsersMetadatas", null) as ArrayList<ContentValues>).forEach {
                    val id = it.getAsInteger("id")

                    metadataMap[id] = it
                }

                val options = container.options

                options.clear()

                (if (container !is ContainerProfile) UserFields.contactFields else UserFields.formFields).forEach {
                    val item = metadataMap[it.code]
                    val name = item?.getAsString("name") ?: ""

                    options.add(ContainerUser.Option(it.code, name))
                }

                val questions = container.questions

                questions.clear()

                // Maps each question identifier to its question, so the answers query below can
                // attach options to it.
                var map = LinkedHashMap<String, ContainerUser.Question>()

                with(QueryBuilder()) {
                    addSorting("sorting", true)

                    (database.select("UsersQuestions", this) as ArrayList<ContentValues>).forEach {
                        val question = ContainerUser.Question().also {
                            questions.add(it)
                        }

                        question.identifier = it.getAsString("identifier")
                        question.required = it.getAsBoolean("isMandatory")
                        question.text = it.getAsString("text")

                        val id = it.getAsInteger("typeId")

                        // A missing or unknown typeId falls back to QuestionType.Unknown.
                        question.type = id?.let { ContainerUser.QuestionType.byCode[id] } ?: ContainerUser.QuestionType.Unknown

                        // Every question row needs an identifier; the !! throws on a row without
                        // one.
                        map[question.identifier!!] = question
                    }
                }

                with(QueryBuilder()) {
                    addSorting("sorting", true)

                    (database.select("UsersQuestionsAnswers", this) as ArrayList<ContentValues>).forEach { values ->
                        val question = map[values.getAsString("identifierQuestion")]

                        // Answers whose identifierQuestion matches no loaded question are dropped.
                        question?.let {
                            it.options.add(
                                ContainerUser.Metadata().also { metadata ->
                                    metadata.identifier = values.getAsString("identifier")
                                    metadata.text = values.get("text") as? String
                                }
                            )
                        }
                    }
                }
            }
        }

        if (container is ContainerTerms) {
            container.acceptCommand = Command(this, container)

            container.declineCommand = Command(this, container)

        } else if (container is ContainerLogin) {
            container.forgotPasswordCommand = Command(this, container)

            container.loginCommand = Command(this, container)

            container.privacyCommand = Command(this, container)

        } else if (container is ContainerPassword) {
            container.submitCommand = Command(this, container)

        } else if (container is ContainerWizardWelcome) {
            container.startCommand = Command(this, container)

        } else if (container is ContainerProfile) {
            container.privacyCommand = Command(this, container)

            container.termsCommand = Command(this, container)

            container.saveCommand = Command(this, container)

            container.doneCommand = Command(this, container)

            // Fills the profile from model.user after its commands are set.
            container.copyFrom(model.user)

            container.photoFile?.also {
                dataSource.bind(it)
            }

        } else if (container is ContainerDashboard) {
            container.profileCommand = Command(this, container)

            // The dashboard gets a new bound ContainerUser. enqueueItem copies model.user into it.
            container.user = dataSource.bind(ContainerUser())
        }
    }

    /**
     * Mirror of initItem: it releases each Command that initItem creates, so a command added there
     * must also be released here.
     */
    override fun releaseItem(container: Container, force: Boolean) {
        if (container is ContainerWizardBase) {
            container.nextCommand?.release()

            container.skipCommand?.release()
        }

        if (container is ContainerTerms) {
            container.acceptCommand?.release()

            container.declineCommand?.release()

        } else if (container is ContainerLogin) {
            container.forgotPasswordCommand?.release()

            container.loginCommand?.release()

            container.privacyCommand?.release()

        } else if (container is ContainerPassword) {
            container.submitCommand?.release()

        } else if (container is ContainerWizardWelcome) {
            container.startCommand?.release()

        } else if (container is ContainerProfile) {
            container.privacyCommand?.release()

            container.termsCommand?.release()

            container.saveCommand?.release()

            container.doneCommand?.release()

        } else if (container is ContainerDashboard) {
            container.profileCommand?.release()
        }
    }

    override fun dispatchCommand(container: Container, value: Any?, checkOnly: Boolean): Boolean {
        if (container is ContainerProject) {
            // A project can be chosen only on the Projects page. On any other page the call
            // returns false.
            if (model.user.state != UserFields.Page.Projects) {
                return false
            }

            if (!checkOnly) {
                with(model.project) {
                    id = container.id
                    identifier = container.identifier
                    name = container.name
                    location = container.location
                    startsOn = container.startsOn
                    endsOn = container.endsOn
                    settings = container.settings

                    // Save, then load, makes the chosen project the stored one. isAuthenticated
                    // becomes true when a user id is also set.
                    saveSessionState()
                    loadSessionState()

                    if (model.user.isAuthenticated) {
                        val message = NotificationHolder.Message()

                        with(message) {
                            count = 2
                        }

                        // The message is sent only if a listener is registered.
                        NotificationHolder.listener?.onMessage(message)
                    }

                    // Moves the page from Projects to Notifications.
                    advanceState()
                }
            }

            return true
        }

        if (container is ContainerLink) {
            // Logout asks first. Only the logout button runs cancelAllRequests; the cancel button
            // carries no action.
            if (container.linkType == LINK_TYPE_LOGOUT) {
                if (!checkOnly) {
                    showDialog(
                        null, R.string.dialog_logout_text,
                        TreeMap<Int, (() -> Unit)?>().apply {
                            this[R.string.dialog_logout_button_logout] = {
                                cancelAllRequests()
                            }
                            this[R.string.dialog_button_cancel] = null
                        })
                }

                return true
            }

            // The legal link pushes the privacy terms over the current stack, so accepting there
            // closes it again through handle.
            if (container.linkType == LINK_TYPE_LEGAL) {
                if (!checkOnly) {
                    model.stack.push(dataSource.bind(ContainerTerms(TERMS_TYPE_PRIVACY)))
                }

                return true
            }

            if (container.linkType == LINK_TYPE_QR_CODE) {
                // The ticket needs a non-empty QR code. enqueueItem disables the link by the same
                // test, so the two must stay in sync.
                if (StringUtils.normalize(model.user.getMetadataValue(UserFields.UserField.QrCode.code)).let {
                        it == null || it.isEmpty()
                    }) {
                    return false
                }

                if (!checkOnly) {
                    model.stack.push(
                        dataSource.bind(
                            ContainerTicket(
                                model.user,
                                model.project
                            ).apply {
                                setTitle(container.title)
                            }
                        )
                    )
                }

                return true
            }
        }

        // Returns false for any other container or link type.
        return false
    }

    /**
     * Refreshes containers when they are enqueued: the dashboard's user copy and QR link state,
     * and the query string of embedded websites.
     */
    override fun enqueueItem(container: Container, force: Boolean) {
        if (container is ContainerDashboard) {
            val dashboardUser = container.user

            dashboardUser.copyFrom(model.user)

            val photoFile = dashboardUser.photoFile

            if (null != photoFile) {
                dataSource.bind(photoFile)
            }

            // The disabled state is recomputed on every enqueue, so the link follows the current
            // QR code value.
            container.entries.forEach {
                if (it is ContainerLink) {
                    with(it) {
                        if (linkType == LINK_TYPE_QR_CODE) {
                            isDisabled = StringUtils.normalize(
                                model.user.getMetadataValue(UserFields.UserField.QrCode.code)
                            ).let {
                                it == null || it.isEmpty()
                            }
                        }
                    }
                }
            }
        } else if (container is ContainerWebsite) {
            // force true, or a page that is not embedded, leaves the url unchanged.
            if (!force) {
                with(container) {
                    if (!embedded) return

                    url?.let { url ->
                        Uri.parse(url)?.also { uri ->
                            val map = LinkedHashMap<String, String?>()

                            // Existing parameters keep their order, and the values set below
                            // replace any with the same name. For a repeated name only the first
                            // value is kept, as getQueryParameter returns.
                            uri.queryParameterNames?.forEach {
                                map[it] = uri.getQueryParameter(it)
                            }

                            map["u"] = model.user.identifier
                            map["p"] = model.project.identifier
                            map["l"] = context.resources.getString(R.string.language_code)
                            map["d"] = 2.toString()

                            // The query is cleared and rebuilt from the map, so each name appears
                            // once.
                            val uriBuilder = uri.buildUpon().clearQuery()

                            map.entries.forEach {
                                uriBuilder.appendQueryParameter(it.key, it.value)
                            }

                            this.url = uriBuilder.build().toString()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the screen for the restored page, which the constructor already loaded.
     */
    override fun onStart() {
        showCurrentScreen()
    }

    // Sorts projects by descending start date
    private class ProjectStartComparator : Comparator<Any?> {
        /**
         * Both arguments must be ResponseProject; the casts throw otherwise. StartsOn is passed b
         * first and a second to AppUtils.compare, which reverses the order it gives for (a, b).
         */
        override fun compare(a: Any?, b: Any?): Int {
            val projectB = b as RequestUser.ResponseProject
            val projectA = a as RequestUser.ResponseProject
            val startB = projectB.getDouble("StartsOn")
            val startA = projectA.getDouble("StartsOn")

            return AppUtils.compare(startB, startA)
        }
    }

    /**
     * The constants are compared with ContainerTerms.type and ContainerLink.linkType in handle,
     * dispatchCommand and enqueueItem.
     */
    private companion object {
        // Variants of the terms screen
        val TERMS_TYPE_TERMS = TermsType.TERMS
        val TERMS_TYPE_PRIVACY = TermsType.PRIVACY

        // Dashboard link types
        const val LINK_TYPE_LOGOUT = 2
        const val LINK_TYPE_LEGAL = 8
        const val LINK_TYPE_QR_CODE = 9
    }
}
