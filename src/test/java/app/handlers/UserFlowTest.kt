package app.handlers

import android.app.AlertDialog
import app.agenda.TermsType
import app.inbox.text.UserFields
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerProjects
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.RequestUser
import com.dgtl.obermark.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer

/**
 * The onboarding handler against the stand-in server, with the screens' part played by hand: each
 * pushed container is initialised as its screen would have it, and its commands are dispatched.
 */
@RunWith(RobolectricTestRunner::class)
class UserFlowTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val app = HandlerChain(context, "http://127.0.0.1:${server.port}/", "interface", "files", "user")
    private val stack = app.model.stack

    @After
    fun stopServer() = server.stop()

    private fun top() = stack.peek()!!.also { app.initItem(it, false) }

    private fun lastDialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun signIn(password: String = "anna"): ContainerLogin {
        app.handlers.forEach { it.start() }
        (top() as ContainerTerms).acceptCommand!!.dispatch(null, false)
        val login = top() as ContainerLogin
        login.identifier = "anna@example.org"
        login.password = password
        login.loginCommand!!.dispatch(null, false)
        return login
    }

    private fun logOut() {
        assertTrue(app.dispatchCommand(ContainerLink().apply { linkType = 2 }, null, false))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).map { dialog.getButton(it) }
            .first { it.text == context.getString(R.string.dialog_logout_button_logout) }.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun privacyDisagreeStaysAndAgreeGoesOnToLogin() {
        app.handlers.forEach { it.start() }
        val terms = top() as ContainerTerms
        assertEquals(TermsType.PRIVACY, terms.type)
        terms.declineCommand!!.dispatch(null, false)
        assertEquals(context.getString(R.string.terms_dialog_disagree_text_privacy), lastDialogText())
        assertTrue(stack.peek() === terms)
        terms.acceptCommand!!.dispatch(null, false)
        assertTrue(top() is ContainerLogin)
    }

    @Test
    fun loginNeedsBothFieldsAndShowsWrongCredentials() {
        val login = signIn("wrong")
        app.runUntil { app.model.activity == null }
        assertEquals(context.getString(R.string.login_dialog_error_login), lastDialogText())
        login.password = " "
        assertFalse(login.loginCommand!!.dispatch(null, true))
    }

    @Test
    fun loginChoosesTheOnlyProjectAndSkipGoesOnToTheProfile() {
        signIn()
        app.runUntil { stack.peek() is ContainerWizardNotifications }
        assertEquals(1, app.model.project.id)
        assertTrue(app.model.user.isAuthenticated)
        (top() as ContainerWizardNotifications).skipCommand!!.dispatch(null, false)
        assertTrue(top() is ContainerProfile)
        assertEquals(UserFields.Page.Profile, app.model.user.state)
    }

    @Test
    fun severalProjectsAreListedNewestFirstAndNoneIsAServerError() {
        val data = File(context.filesDir, "data").also { File("stubs/server/data").copyRecursively(it, true) }
        val users = JSONObject(File(data, "users.json").readText())
        users.getJSONArray("Projects").put(JSONObject(users.getJSONArray("Projects").getJSONObject(0).toString())
            .put("Id", 2).put("Name", "Later Summit").put("StartsOn", 1900000000))
        users.getJSONArray("Users").getJSONObject(0).put("Projects", JSONArray("[1,2]"))
        users.getJSONArray("Users").getJSONObject(1).put("Projects", JSONArray())
        File(data, "users.json").writeText(users.toString())
        server.stop()
        val other = StubServer(server.port, data).apply { start() }
        try {
            signIn()
            app.runUntil { stack.peek() is ContainerProjects }
            val projects = top() as ContainerProjects
            assertEquals(context.getString(R.string.projects_navigation_title), projects.title)
            assertEquals(listOf("Later Summit", "Sample Summit"), projects.containers.map { (it as ContainerProject).name })
            assertTrue(app.dispatchCommand(projects.containers[1], null, false))
            assertEquals(1, app.model.project.id)
            assertTrue(top() is ContainerWizardNotifications)
            (top() as ContainerWizardNotifications).skipCommand!!.dispatch(null, false)
            logOut()
            (top() as ContainerTerms).acceptCommand!!.dispatch(null, false)
            (top() as ContainerLogin).apply { identifier = "ben@example.org"; password = "ben" }.loginCommand!!.dispatch(null, false)
            app.runUntil { app.model.activity == null }
            assertEquals(context.getString(R.string.dialog_error_server), lastDialogText())
            assertTrue(top() is ContainerLogin)
        } finally {
            other.stop()
        }
    }

    @Test
    fun passwordResetNeedsAnAddressAndGoesBackToLogin() {
        (signIn("x")).forgotPasswordCommand!!.dispatch(null, false)
        val password = top() as ContainerPassword
        assertFalse(password.submitCommand!!.dispatch(null, true))
        password.identifier = "ben@example.org"
        password.submitCommand!!.dispatch(null, false)
        app.runUntil { server.received.any { it.getString("Type") == "RequestPassword" } && app.model.activity == null }
        assertEquals(context.getString(R.string.password_dialog_reset_success), lastDialogText())
        assertEquals(true, app.confirmChange(false))
        assertTrue(top() is ContainerLogin)
    }

    @Test
    fun profileSavesAnswersByQuestionAndGoesHome() {
        signIn()
        app.runUntil { stack.peek() is ContainerWizardNotifications && app.database.count("UsersQuestions", null) > 0 }
        (top() as ContainerWizardNotifications).nextCommand!!.dispatch(null, false)
        val profile = top() as ContainerProfile
        assertEquals(listOf("q-goal", "q-topics", "q-diet"), profile.questions.map { it.identifier })
        assertEquals("a-network", profile.getAnswer("q-goal"))
        assertEquals("Learning", profile.questions[0].answers[0].text)
        profile.setAnswer("q-diet", "Vegan")
        profile.saveCommand!!.dispatch(null, false)
        app.runUntil { stack.peek() is ContainerHome }
        val update = server.received.last { it.getString("Type") == "RequestUserUpdate" }.getJSONObject("User")
        val answers = update.getJSONArray("Questions").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        assertEquals("Vegan", answers.first { it.getString("Identifier") == "q-diet" }.getString("Answer"))
        assertEquals(UserFields.Page.Completed, app.model.user.state)
    }

    @Test
    fun dashboardEditsTheProfileAndLogoutReturnsToPrivacy() {
        signIn()
        app.runUntil { stack.peek() is ContainerWizardNotifications && app.database.count("UsersQuestions", null) > 0 }
        val dashboard = ContainerDashboard()
        app.initItem(dashboard, false)
        app.enqueueItem(dashboard, false)
        assertEquals("Anna", dashboard.user.getMetadataValue(1))
        dashboard.profileCommand!!.dispatch(null, false)
        assertTrue(top() is ContainerProfile)
        // A refresh on resume queues a user request; logout answers it with a failure.
        app.handlers.forEach { it.resume() }
        assertTrue(app.model.requests.any { it is RequestUser })
        logOut()
        assertEquals(TermsType.PRIVACY, (top() as ContainerTerms).type)
        assertEquals(UserFields.Page.Privacy, app.model.user.state)
        assertEquals(0, app.database.count("Users", null))
    }
}
