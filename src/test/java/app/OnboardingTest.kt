/*
 * Walks the app's onboarding against the stub server: privacy terms, login and its errors, project
 * choice, password reset, the notifications step, the profile form with a photo, and the dashboard
 * with logout. start copies the stub data into the cache folder and edits users.json and data.xml
 * to add a second project, link containers and a dashboard entry under Info. Only then does it
 * start AppRun, so every test must call start first. Screens are found through views and screen,
 * and labels come from string resources. Results are read from the shown views, AlertDialog
 * shadows, the local database and the requests the server received.
 */
package app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.agenda.DashboardScreen
import app.agenda.HomeNotificationsTemplate
import app.agenda.LoginPage
import app.agenda.PasswordPage
import app.agenda.ProfileScreen
import app.agenda.ProjectItemView
import app.agenda.TemplateScreen
import app.agenda.TermsView
import app.core.DatabaseHelper
import app.handlers.PushPermissionHandler
import app.handlers.PushTokenListener
import app.overlay.BusyOverlay
import app.overlay.TabBarView
import app.ui.theme.Theme
import app.widget.CustomButton
import app.widget.LinkTextView
import com.dgtl.obermark.R
import java.io.File
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import app.agenda.WizardNotificationsView

/** Privacy, login, password reset, notifications, profile and dashboard, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {
    /**
     * Set by start; the After hook relies on start having run.
     */
    private lateinit var app: AppRun
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = app.stop()

    /**
     * Resolves a string resource, so the checks follow the app's own texts.
     */
    private fun s(id: Int) = context.getString(id)

    /** The sample data, with a later second project for Anna, none for Ben, and a dashboard under Info. */
    private fun start() {
        val data = File(context.cacheDir, "server-data")
        // Overwrite is on, so the copy succeeds even if the folder already holds these files.
        File("stubs/server/data").copyRecursively(data, true)
        val users = JSONObject(File(data, "users.json").readText())
        // The second project is a copy of the first made by a JSON round trip, so editing it
        // leaves the first unchanged. It then gets its own id, name and a later start.
        users.getJSONArray("Projects").put(JSONObject(users.getJSONArray("Projects").getJSONObject(0).toString())
            .put("Id", 2).put("Name", "Later Summit").put("StartsOn", 1900000000))
        // The first user gets both projects and the second gets none. The login test expects the
        // later project to be listed first and the user without projects to get a server error.
        users.getJSONArray("Users").getJSONObject(0).put("Projects", JSONArray("[1,2]"))
        users.getJSONArray("Users").getJSONObject(1).put("Projects", JSONArray())
        File(data, "users.json").writeText(users.toString())
        val link = { id: String, title: String, target: String ->
            "<Container Type=\"Link\" Id=\"$id\" Title=\"$title\"><Property Name=\"TargetName\" Value=\"$target\" /></Container>"
        }
        val xml = File(data, "content/data.xml")
        // Both replacements need the exact XML text in the stub file; if either text is missing,
        // that part of the data stays as copied.
        xml.writeText(xml.readText()
            .replace("<Container Type=\"Dashboard\" Id=\"dashboard\" Title=\"Dashboard\" />",
                "<Container Type=\"Dashboard\" Id=\"dashboard\" Title=\"Dashboard\">" +
                    link("legal", "Legal", "{privacy}") + link("logout", "Log out", "{logout}") + "</Container>")
            .replace("<Container Type=\"Folder\" Id=\"info\" Title=\"Info\">",
                "<Container Type=\"Folder\" Id=\"info\" Title=\"Info\">" + link("mine", "My profile", "dashboard")))
        app = AppRun(data)
        // Settles once so the first screen is on display before a test looks at it.
        app.settle()
    }

    /**
     * Unlike MediaApp.views, this descends only into shown groups, so views inside hidden screens
     * are left out. The root and each direct child are still listed whatever their state.
     */
    private fun views(view: View = app.activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup && view.isShown) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The screen on top. */
    private fun screen(): TemplateScreen = views().filterIsInstance<TemplateScreen>().last { it.isShown }

    private fun button(text: String): CustomButton =
        views().filterIsInstance<CustomButton>().last { button -> views(button).any { (it as? TextView)?.text?.toString() == text } }

    /** Types into the field labelled [label]: the field before the label, or the first one after it. */
    private fun type(label: String, text: String) {
        // The label is found by its text; its siblings in the same parent are the candidate
        // fields.
        val labelView = app.view(label)
        val siblings = (labelView.parent as ViewGroup).let { parent -> (0 until parent.childCount).map { parent.getChildAt(it) } }
        val index = siblings.indexOf(labelView)
        // The field just before the label wins if it is an EditText; otherwise the first EditText
        // from the label onward is used. first() fails when there is none.
        app.type((siblings.getOrNull(index - 1) as? EditText) ?: siblings.drop(index).filterIsInstance<EditText>().first(), text)
    }

    /**
     * Null when no dialog has been shown yet or the dialog has no message.
     */
    private fun dialogText() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /** Taps what shows [text], and lets nothing else run yet. */
    private fun press(text: String) {
        var view: View = app.view(text)
        // Climbs from the text to the nearest ancestor with a click listener. Unlike app.tap, it
        // does not settle afterwards, so a test can check the state in between.
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
    }

    private fun dialogTap(text: String) {
        // The cast fails if no dialog has been shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Tries the positive, negative and neutral buttons in turn and clicks the one with that
        // label.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .map { dialog.getButton(it) }.first { it.text == text }.performClick()
        app.settle()
    }

    /**
     * Returns the requests of one type that the stub server received, in order of arrival.
     */
    private fun received(type: String) = app.server.received.filter { it.getString("Type") == type }

    private fun logIn(mail: String, password: String) {
        // Agrees to the terms only if they are showing, so the helper works both on first start
        // and after a failed attempt.
        if (screen() is TermsView) app.tap(s(R.string.terms_button_agree))
        type(s(R.string.login_identifier), mail)
        type(s(R.string.login_password), password)
        app.tap(s(R.string.login_button_login))
    }

    @Test
    fun privacyAgreeGoesOnAndDisagreeStays() {
        start()
        assertTrue(screen() is TermsView)
        app.tap(s(R.string.terms_button_disagree))
        // Disagreeing brings up a dialog and keeps the terms screen.
        assertEquals(s(R.string.terms_dialog_disagree_text_privacy), dialogText())
        assertTrue(screen() is TermsView)
        app.tap(s(R.string.terms_button_agree))
        assertTrue(screen() is LoginPage)
    }

    @Test
    fun loginErrorsThenProjectsNewestFirst() {
        start()
        logIn("anna@example.org", "")
        // With an empty password the login button stays disabled.
        assertFalse(button(s(R.string.login_button_login)).isEnabled)
        logIn("anna@example.org", "wrong")
        app.runUntil { dialogText() == s(R.string.login_dialog_error_login) }
        logIn("ben@example.org", "ben")
        // The second user has no projects; the server error dialog shows and login stays on
        // screen.
        app.runUntil { dialogText() == s(R.string.dialog_error_server) }
        assertTrue(screen() is LoginPage)
        logIn("anna@example.org", "anna")
        app.runUntil { views().any { it is ProjectItemView && it.isShown } }
        val names = views().filterIsInstance<ProjectItemView>().map { it.labelName.text.toString() }
        // Projects are listed with the latest start first, so the added project comes before the
        // sample one.
        assertEquals(listOf("Later Summit", "Sample Summit"), names)
        app.tap("Sample Summit")
        app.runUntil { screen() is WizardNotificationsView }
        app.runUntil { received("RequestUser").isNotEmpty() }
        // The user request carries the id of the chosen project.
        assertEquals(1, received("RequestUser").last().getInt("ProjectId"))
    }

    @Test
    fun theSpinnerTurnsWhileTheLoginIsOnItsWay() {
        start()
        app.tap(s(R.string.terms_button_agree))
        type(s(R.string.login_identifier), "anna@example.org")
        type(s(R.string.login_password), "anna")
        val busy = app.views().filterIsInstance<BusyOverlay>().single()
        // The server holds its reply until the busy overlay has faded in.
        synchronized(app.server.state) {
            press(s(R.string.login_button_login))
            shadowOf(Looper.getMainLooper()).idleFor(350, TimeUnit.MILLISECONDS)
            assertEquals(View.VISIBLE to View.VISIBLE, busy.visibility to busy._viewLoading.visibility)
        }
        app.runUntil { views().any { it is ProjectItemView && it.isShown } }
        app.settle()
        // Once the reply arrives and the project list shows, the overlay and its loading view are
        // gone.
        assertEquals(View.GONE to View.GONE, busy.visibility to busy._viewLoading.visibility)
    }

    @Test
    fun passwordResetNeedsAnAddressAndReturnsToLogin() {
        start()
        app.tap(s(R.string.terms_button_agree))
        app.tap(s(R.string.login_button_password))
        assertTrue(screen() is PasswordPage)
        // Reset stays disabled until an address is typed.
        assertFalse(button(s(R.string.password_button_reset)).isEnabled)
        type(s(R.string.password_identifier), "ben@example.org")
        button(s(R.string.password_button_reset)).performClick()
        app.runUntil { dialogText() == s(R.string.password_dialog_reset_success) }
        assertTrue(screen() is LoginPage)
        // Exactly one password request went out, carrying the typed address.
        assertEquals("ben@example.org", received("RequestPassword").single().getString("Mail"))
    }

    @Test
    fun notificationsAllowStoresAsksAndGoesOn() {
        start()
        logIn("david@example.org", "david")
        app.runUntil { screen() is WizardNotificationsView }
        app.tap(s(R.string.wizard_notifications_button_handle))
        // Allowing notifications stores "1" under settings key 6 before the permission prompt is
        // answered.
        val setting = app.activity._database.queryOne("Settings", DatabaseHelper.QueryBuilder().apply { addEquality(6, "key") })
        assertEquals("1", setting!!.getAsString("value"))
        val asked = shadowOf(app.activity).lastRequestedPermission
        // Only the notifications permission is requested.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Feeding the grant back through the activity moves the flow on to the profile screen.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.settle()
        assertTrue(screen() is ProfileScreen)
        // Firebase hands the token to the app's listener; the app sends it.
        PushTokenListener(app.activity._controller.handlers.filterIsInstance<PushPermissionHandler>().single()).onSuccess("token-1")
        app.runUntil { received("RequestPush").isNotEmpty() }
        assertEquals("token-1", received("RequestPush").single().getString("Token"))
    }

    @Test
    fun profileSaveChecksAnswersUploadsThePhotoAndGoesHome() {
        start()
        logIn("clara@example.org", "clara")
        // The user's reply, with the field names, arrives while the notifications step shows.
        app.runUntil { screen() is WizardNotificationsView && received("RequestUser").isNotEmpty() && app.activity._model.requests.isEmpty() }
        app.tap(s(R.string.wizard_button_skip))
        assertTrue(screen() is ProfileScreen)
        type("Company", "Fabrikam Labs")
        type("Dietary requirements", "Vegan")
        listOf("Design", "Data").forEach { app.tap(it) }
        // The second switch in the form; the saved update below carries "0" for metadata 13.
        views(screen()).filterIsInstance<SwitchCompat>()[1].performClick()
        app.tap(s(R.string.profile_button_save))
        val required = views(screen()).filterIsInstance<LinkTextView>().single { it.text.toString() == "What brings you to the summit?" }
        // The unanswered required question turns the theme's error colour and the save sends
        // nothing.
        assertEquals(Theme.colorError, required.currentTextColor)
        assertTrue(received("RequestUserUpdate").isEmpty())
        // Hiring is tapped after Learning and replaces it, so the goal question saves only a-hire.
        listOf("Learning", "Hiring").forEach { app.tap(it) }
        // A photo from the library.
        val photo = File(context.cacheDir, "picked.png")
        // A 64 by 48 PNG in the cache folder; its bytes are kept to check later that the file is
        // unchanged.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = photo.readBytes()
        // The first button on the profile screen opens the photo source dialog, and item 1 picks
        // from the library.
        views(screen()).filterIsInstance<CustomButton>().first().performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        // The pick result is fed back with the file's URI, as a gallery app would return it.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        app.tap(s(R.string.profile_button_save))
        app.runUntil { screen() is HomeNotificationsTemplate }
        val update = received("RequestUserUpdate").single().getJSONObject("User")
        // Maps each metadata id to its value; opt yields null where a value is missing.
        val values = update.getJSONArray("Metadatas").let { list -> (0 until list.length()).associate { list.getJSONObject(it).getInt("Id") to list.getJSONObject(it).opt("Value") } }
        assertEquals("Fabrikam Labs", values[6])
        assertEquals("0", values[13])
        val answers = update.getJSONArray("Questions").let { list -> (0 until list.length()).associate { list.getJSONObject(it).getString("Identifier") to list.getJSONObject(it).opt("Answer") } }
        // Multiple-choice answers are joined with ### in tap order, and the text question carries
        // its typed text.
        assertEquals(mapOf("q-goal" to "a-hire", "q-topics" to "a-design###a-data", "q-diet" to "Vegan"), answers)
        assertEquals(1, received("RequestResourceUpload").size)
        // The photo's width of 64 reaches the update, alongside exactly one resource upload.
        assertEquals(64, update.getJSONObject("Photo").getInt("PixelWidth"))
        // The upload took the app's own copy: the user's picture stays where it was, unchanged.
        assertTrue(photo.readBytes().contentEquals(picked))
    }

    @Test
    fun dashboardEditsLegalAndLogoutBackToPrivacy() {
        start()
        logIn("anna@example.org", "anna")
        app.runUntil { views().any { it is ProjectItemView && it.isShown } }
        app.tap("Sample Summit")
        app.runUntil { screen() is WizardNotificationsView }
        app.tap(s(R.string.wizard_button_skip))
        app.tap(s(R.string.profile_button_save))
        app.runUntil { screen() is HomeNotificationsTemplate }
        // The tab bar is built from the content, which may still be on its way.
        app.runUntil { views().any { (it as? TabBarView.TabButton)?.container?.title == "Info" } }
        app.tapTab("Info")
        app.tap("My profile")
        assertTrue(screen() is DashboardScreen)
        assertTrue(app.texts().contains("Anna Berg"))
        app.tap(s(R.string.dashboard_button_edit))
        assertTrue(screen() is ProfileScreen)
        // An edit that is cancelled leaves the user as it was.
        type("Company", "Fabrikam Labs")
        app.tap(s(R.string.profile_button_cancel))
        // The model still holds the original company value, since cancel discards the typed text.
        assertEquals("Northwind", app.activity._model.user.getMetadataValue(6))
        app.tap("Legal")
        // The Legal link opens the terms, and agreeing returns to the dashboard rather than to
        // login.
        assertTrue(screen() is TermsView)
        app.tap(s(R.string.terms_button_agree))
        assertTrue(screen() is DashboardScreen)
        // Coming back to the app queues a user refresh; logging out right then still ends at privacy.
        app.controller.pause().resume()
        // press rather than tap, so the logout dialog is checked before anything else runs.
        press("Log out")
        assertEquals(s(R.string.dialog_logout_text), dialogText())
        assertTrue(screen() is DashboardScreen)
        dialogTap(s(R.string.dialog_logout_button_logout))
        assertTrue(screen() is TermsView)
        assertTrue(app.texts().contains(s(R.string.terms_button_agree)))
        // Logging out empties the Users table as well as returning to the terms.
        assertEquals(0, app.activity._database.count("Users", null))
    }
}
