/*
 * Builds the server data for the media tests and provides the helpers that bring a run to the home
 * screen. data copies the stub server data into the given folder and splices the CONTENT block
 * into content/data.xml just before the navigation container. It then writes the media files that
 * the content names: two PNGs, a two-page PDF and two placeholder MP4s. MediaJobsTest hands that
 * folder to AppRun and calls signInToHome before each check; png(width, height) also supplies the
 * bytes for simulated picture uploads.
 */
package app

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.alsator.template.valueObjects.ContainerHome
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream

/**
 * The sample data with a folder of media, recommendation tiles and two videos on the home screen,
 * and the way a user gets there: privacy, sign-in, the notifications step and the profile.
 */
object MediaApp {
    /**
     * Extra containers, inserted into the stub XML exactly as written; the link markup is escaped
     * because it sits inside an attribute value. The three tiles differ only in their validity
     * window: one already open, one that ended in the past and one far in the future, so only the
     * first should show. The hidden text entry and the braced link targets feed the folder and
     * link tests.
     */
    private const val CONTENT = """
        <Container Type="Folder" Id="media" Title="Media">
            <Container Type="Text" Id="contact" Title="Contact"><Property Name="Text"
                Value="Call &lt;a href='tel:+49 30 1234'&gt;the desk&lt;/a&gt;, mail &lt;a href='mailto:desk@example.org'&gt;us&lt;/a&gt; or see &lt;a href='www.example.org/map'&gt;the map&lt;/a&gt;." /></Container>
            <Container Type="Image" Id="plan" Title="Hall plan"><Property Name="FileHash" Value="plan.png" MediaType="Image" Width="400" Height="200" /></Container>
            <Container Type="Text" Id="draft" Title="Draft" IsHidden="1"><Property Name="Text" Value="Not yet" /></Container>
            <Container Type="PDF" Id="booklet" Title="Booklet"><Property Name="FileHash" Value="booklet.pdf" MediaType="PDF" /></Container>
            <Container Type="Website" Id="badge" Title="My badge"><Property Name="Path" Value="badges.example.org/me?x=1" />
                <Property Name="IsPersonalized" Value="1" /></Container>
            <Container Type="Phone" Id="hotline" Title="Hotline"><Property Name="PhoneNumber" Value="+49 30 9876" /></Container>
            <Container Type="Link" Id="photos" Title="Photos"><Property Name="TargetName" Value="{pictures}" /></Container>
            <Container Type="Link" Id="home" Title="Back home"><Property Name="TargetName" Value="{home}" /></Container>
        </Container>
        <Container Type="Recommendations" Id="tiles" Title="Recommended">
            <Container Type="RecommendationsTile" Id="tile-now"><Property Name="Text" Value="Lounge" />
                <Property Name="FileHash" Value="tile.png" MediaType="Image" Width="300" Height="200" />
                <Property Name="TargetName" Value="info" /><Property Name="ValidFrom" Value="2020-01-01 00:00" /></Container>
            <Container Type="RecommendationsTile" Id="tile-past"><Property Name="Text" Value="Breakfast" />
                <Property Name="FileHash" Value="tile.png" MediaType="Image" Width="300" Height="200" />
                <Property Name="ValidTo" Value="2020-01-01 00:00" /></Container>
            <Container Type="RecommendationsTile" Id="tile-later"><Property Name="Text" Value="Farewell" />
                <Property Name="FileHash" Value="tile.png" MediaType="Image" Width="300" Height="200" />
                <Property Name="ValidFrom" Value="2099-01-01 00:00" /></Container>
        </Container>
        <Container Type="Video" Id="teaser" Title="Teaser"><Property Name="Autplay" Value="1" />
            <Property Name="FileHash" Value="teaser.mp4" MediaType="Video" Width="640" Height="360" /></Container>
        <Container Type="Video" Id="recap" Title="Recap">
            <Property Name="FileHash" Value="recap.mp4" MediaType="Video" Width="640" Height="360" /></Container>
    """

    /**
     * Expects a folder that does not yet hold files of these names, since copyRecursively without
     * overwrite throws when a target file exists.
     */
    fun data(folder: File): File {
        File("stubs/server/data").copyRecursively(folder)
        val xml = File(folder, "content/data.xml")
        // The insertion relies on the exact indentation of the navigation container in the stub
        // XML; if that text is absent, replace changes nothing and the extra containers never
        // appear.
        xml.writeText(xml.readText().replace("        <Container Type=\"Navigation\"", "$CONTENT        <Container Type=\"Navigation\""))
        File(folder, "media").mkdirs()
        // The sizes match the Width and Height declared for each file in CONTENT.
        png(File(folder, "media/tile.png"), 300, 200)
        png(File(folder, "media/plan.png"), 400, 200)
        // A two-page document, a black square drawn amid each page.
        PDDocument().use { pdf ->
            repeat(2) { pdf.addPage(PDPage().also { page -> PDPageContentStream(pdf, page).use { it.addRect(206f, 296f, 200f, 200f); it.fill() } }) }
            pdf.save(File(folder, "media/booklet.pdf"))
        }
        // The video files are 64 zero bytes; they only need to exist so the server can serve them
        // by name.
        File(folder, "media/teaser.mp4").writeBytes(ByteArray(64))
        File(folder, "media/recap.mp4").writeBytes(ByteArray(64))
        return folder
    }

    /**
     * A solid-colour bitmap compressed losslessly to PNG bytes; the same bytes end up in files
     * here and in server uploads in the tests.
     */
    fun png(width: Int, height: Int): ByteArray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(Color.rgb(40, 120, 200)) }.let { bitmap ->
            java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }

    private fun png(file: File, width: Int, height: Int) = file.writeBytes(png(width, height))

    /**
     * Unlike the tests' own helpers, this lists every view, shown or not, in pre-order from the
     * given root.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Agrees to the privacy policy, signs in as Anna, skips the notifications and saves the profile. */
    fun AppRun.signInToHome() {
        runUntil { "Agree" in texts() }
        tap("Agree")
        // Only shown EditTexts count. zip pairs them in layout order with the address and then the
        // password, and leaves any extra fields untouched.
        val fields = views(activity.window.decorView).filterIsInstance<EditText>().filter { it.isShown }
        for ((field, text) in fields.zip(listOf("anna@example.org", "anna"))) {
            // The field takes focus first, as it would when a user places the cursor before
            // typing.
            field.requestFocus()
            field.setText(text)
        }
        tap("Log in")
        runUntil { "Skip" in texts() }
        tap("Skip")
        runUntil { "Save" in texts() }
        tap("Save")
        // Both conditions must hold: the home container is on top and its content has loaded,
        // since "Media" only appears once CONTENT has arrived.
        runUntil { activity._model.eventQueue.peek() is ContainerHome && "Media" in texts() }
        settle()
    }
}
