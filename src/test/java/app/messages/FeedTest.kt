/*
 * Drives the feed end to end against the server state held by AppRun. Messages and likes are put
 * into state before sign-in. The test then taps through liking, the likes list, commenting, and a
 * post with a picked photo. Each step is followed by runUntil, which polls until both the screen
 * texts and the server state agree. The images helper counts shown pictures by aspect ratio, which
 * tells the square seeded resource apart from the 64 by 48 upload.
 */
package app.messages

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import app.AppRun
import app.agenda.TemplateScreen
import app.ui.theme.IconFont
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The feed: posts with their likes and comments, the likes list, a new post with a photo, its edit and delete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedTest {
    private val app = AppRun(sampleDataWithMessageLinks())
    private val state = app.server.state
    private val send = IconFont.getGlyph(IconFont.IconType.PaperPlaneTop)

    @After
    fun stop() = app.stop()

    @Test
    fun feed() {
        // A null receiver makes p1 a post, while c1 below names p1 as its receiver; the square 48
        // by 48 resource is what images(1.0) waits for.
        state.messages["p1"] = message("p1", 2, null, 3, "Hello from Ben", 1_700_000_000.0)
            .put("Resource", JSONObject().put("Type", "ResponseResource").put("Hash", "tab-feed").put("Extension", "png").put("PixelWidth", 48).put("PixelHeight", 48))
        state.messages["p2"] = message("p2", 3, null, 3, "Clara's post", 1_700_000_050.0)
        // Clara's comment on Ben's post and her like of it.
        state.messages["c1"] = message("c1", 3, "p1", 3, "Nice", 1_700_000_100.0)
        state.likesOf(3)["p1"] = 1_700_000_200.0
        app.signIn()
        app.tapTab("Feed")
        app.runUntil { "Hello from Ben" in app.texts() && "1 comment" in app.texts() && images(1.0) == 1 }
        assertTrue("Ben Kim" in app.texts() && "Clara's post" in app.texts())
        // The seeded time is in seconds and Date takes milliseconds, hence the three extra zeros;
        // the shown text must match the short date-time format.
        assertTrue(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(1_700_000_000_000)) in app.texts())
        // Only the author edits or deletes a post.
        assertTrue(IconFont.getGlyph(IconFont.IconType.Edit) !in app.texts())

        // Like, seen in the likes list, then unliked.
        app.tap("1 like")
        // Tapping the count toggles the signed-in user's like: the seeded like of user 3 plus this
        // one gives 2, checked at once while the server write is awaited next.
        assertTrue("2 likes" in app.texts())
        // An empty requests queue means the like has been sent, so the likes list opened next is
        // built from state that already holds it.
        app.runUntil { "p1" in state.likesOf(1) && app.activity._model.requests.isEmpty() }
        app.tapTab("Home")
        app.tap("About")
        app.tap("My likes")
        app.runUntil { "Hello from Ben" in app.texts() && "2 likes" in app.texts() }
        // The likes list holds only posts the user liked, and the second post never was.
        assertTrue("Clara's post" !in app.texts())
        app.tapTab("Feed")
        app.runUntil { "2 likes" in app.texts() }
        // Tapping the count again removes the like: 2 drops to 1, and p1 leaves likesOf(1).
        app.tap("2 likes")
        assertTrue("1 like" in app.texts())
        app.runUntil { "p1" !in state.likesOf(1) }

        // A comment.
        app.tap("1 comment")
        app.runUntil { "Nice" in app.texts() }
        app.type(app.edits()[0], "Great talk")
        app.tap(send)
        // Sender 1 is the signed-in user, and receiver p1 makes the new message a comment on the
        // first post.
        app.runUntil { state.messages.values.any { it.optString("Receiver") == "p1" && it.getInt("Sender") == 1 } && "Great talk" in app.texts() }
        app.activity.onBackPressed()
        // Back on the feed, the count includes the seeded comment and the new one.
        app.runUntil { "2 comments" in app.texts() }

        // A new post with a photo, edited, then deleted.
        app.tap("Post")
        app.tap("Library")
        val photo = File(app.activity.cacheDir, "picked.png")
        // A 64 by 48 PNG is written where the picker result will point, so its width can be
        // checked on the server.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        // The Library action started an activity for a result, and answering it with RESULT_OK and
        // the file's Uri plays the gallery's part.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        app.type(app.edits()[0], "My first post")
        app.tap(send)
        app.runUntil { state.messages.values.any { it.optString("Text") == "My first post" && it.optJSONObject("Resource") != null } }
        // The state is read under its own monitor, the same lock the test takes whenever it reads
        // what the server side writes.
        val post = synchronized(state) { state.messages.values.single { it.optString("Text") == "My first post" } }
        assertEquals(64, post.getJSONObject("Resource").getInt("PixelWidth"))
        app.runUntil { "My first post" in app.texts() && images(64 / 48.0) == 1 }

        app.tap(IconFont.getGlyph(IconFont.IconType.Edit))
        assertEquals("My first post", app.edits()[0].text.toString())
        app.type(app.edits()[0], "My edited post")
        app.tap(send)
        // post is the stored object itself, so polling it sees the edit land, and the unchanged
        // width shows the photo was kept.
        app.runUntil { post.optString("Text") == "My edited post" && "My edited post" in app.texts() }
        assertEquals(64, post.getJSONObject("Resource").getInt("PixelWidth"))

        app.tap(IconFont.getGlyph(IconFont.IconType.Xmark))
        // Deleting sets IsDeleted on the stored message instead of removing it, and the post
        // leaves the screen.
        app.runUntil { post.optBoolean("IsDeleted") && "My edited post" !in app.texts() }
    }

    /** The images of this width to height the screen on top shows. */
    private fun images(ratio: Double): Int {
        // last picks the topmost shown TemplateScreen, so screens stacked underneath are not
        // counted.
        val screen = app.views().filterIsInstance<TemplateScreen>().last { it.isShown }
        // An image matches when its width is within 2 pixels of ratio times its height: for 64 by
        // 48 and ratio 64/48, 64 − 1.333 × 48 = 0.
        return app.views(screen).count { it is ImageView && it.isShown && it.drawable?.let { image -> Math.abs(image.intrinsicWidth - ratio * image.intrinsicHeight) < 2 } == true }
    }
}
