/*
 * Builds test data for the message tests: a temporary copy of the sample data edited by plain text
 * replacement, and JSON messages shaped like the server's stored records.
 */
package app.messages

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/** A long name, for a user whose inbox row shows no unread badge. */
const val CLARA = "Clara Stein-Oberhausen von Wittgenstein"

/** A copy of the sample data whose About folder also links to the likes list and the help desk chat, and where Clara has a long name. */
fun sampleDataWithMessageLinks(): File {
    val folder = Files.createTempDirectory("data").toFile()
    File("stubs/server/data").copyRecursively(folder)
    val users = File(folder, "users.json")
    // The replacement needs the exact JSON fragment with the short surname; if the file's text
    // differs, nothing changes and the name stays short.
    users.writeText(users.readText().replace(""""1": "Clara", "2": "Stein"""", """"1": "Clara", "2": "${CLARA.removePrefix("Clara ")}""""))
    val data = File(folder, "content/data.xml")
    val about = """<Container Type="Folder" Id="about" Title="About">"""
    // The two links are inserted right after the About folder's opening tag, so they become its
    // first children.
    data.writeText(data.readText().replace(about, about +
        """<Container Type="Link" Id="about-likes" Title="My likes"><Property Name="TargetName" Value="{likes}" /></Container>""" +
        """<Container Type="Link" Id="about-help" Title="Help desk"><Property Name="TargetName" Value="{concierge}" /></Container>"""))
    return folder
}

/** A message as the server keeps it after its sender sent it. */
fun message(id: String, sender: Int, receiver: String?, receiverRole: Int, text: String?, at: Double): JSONObject = JSONObject()
    .put("Identifier", id).put("Sender", sender).put("SenderRoleId", if (sender == 90) 6 else 0).put("Receiver", receiver ?: JSONObject.NULL)
    .put("ReceiverRoleId", receiverRole).put("VisibleFrom", at).put("Text", text ?: JSONObject.NULL).put("ChangedOn", at)
