/*
 * Turns downloaded project content into the container tree the app shows, and keeps that content
 * in step with the server. A content response names a timestamp: if a directory of that name
 * exists under the project directory the stored ContentTimestamp setting switches to it, otherwise
 * a file request is queued whose zip is later unpacked into that directory. rebuildContainers
 * reads project.xml, system.xml and data.xml from the directory named by the setting, with
 * createContainer building the nodes. It then prunes the tree, picks one language, wires per-type
 * fields and links, and registers items with dataSource. It reruns on timer ticks, after new
 * content arrives, when the user stops being authenticated, and shortly after the user's
 * categories change.
 */
package app.handlers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.collections.AppUtils
import app.collections.StringUtils
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.data.ContainerFactory
import app.data.ContainerNode
import app.data.MediaProperty
import app.data.ProjectDefinition
import app.data.ProjectNode
import app.data.ProjectXmlHandler
import app.inbox.text.UserFields
import app.inbox.text.UserPreference
import app.model.Container
import app.model.ContainerCollection
import app.model.ParsedDate
import app.ui.theme.Theme
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerChatbot
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerGroup
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerLanguage
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerNavigation
import com.alsator.template.valueObjects.ContainerNotifications
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPhone
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerRecommendations
import com.alsator.template.valueObjects.ContainerRoot
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerText
import com.alsator.template.valueObjects.ContainerVideo
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestContent
import java.beans.PropertyChangeEvent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource
import org.xml.sax.SAXException

class ContentSyncController(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) : ContentController(model, database, context, dataSource), ContainerFactory {
    /**
     * Raw categories metadata read by the last rebuild; propertyChange skips scheduling a rebuild
     * while the value is unchanged. Each rebuild nulls it first, so a rebuild that returns early
     * leaves it null and the next differing metadata value schedules a rebuild.
     */
    var lastCategories: String? = null
    /**
     * Main-looper handler holding the pending delayed rebuild, if any; its callbacks are cleared
     * before each new post, so several metadata changes within 100 ms end in a single rebuild.
     */
    var handler: Handler? = null

    /**
     * Both formats use Locale.US so digits and separators parse the same on any device locale;
     * parseDate tries this date-time format before the date-only one.
     */
    val dateTimeFormat: SimpleDateFormat
    val dateFormat: SimpleDateFormat

    /**
     * Orders sessions by their startsOn date; both arguments are cast to ContainerSession, so
     * sorting other containers throws ClassCastException. compareValues ranks null below any date,
     * so a session without StartsOn sorts before one that has a start time.
     */
    class SessionStartComparator : Comparator<Container> {
        override fun compare(a: Container, b: Container): Int {
            val dateStart = (a as ContainerSession).startsOn
            val dateEnd = (b as ContainerSession).startsOn
            var timeStart: Date? = null
            if (dateStart != null) {
                timeStart = dateStart.date
            }
            var timeEnd: Date? = null
            if (dateEnd != null) {
                timeEnd = dateEnd.date
            }
            return compareValues(timeStart, timeEnd)
        }
    }

    init {
        dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    /**
     * A PDF container reports it can handle the command when only asked (checkOnly true) but
     * returns false on a real dispatch; every other container returns false in both cases.
     */
    override fun dispatchCommand(container: Container, value: Any?, checkOnly: Boolean): Boolean {
        if (container is ContainerPdf) return checkOnly
        return false
    }

    /**
     * Makes sure model.requests holds a RequestContent, adding one only when none is present, so
     * repeated authentication does not queue duplicate content requests.
     */
    override fun onAuthenticated() {
        val requests = model.requests
        var found: RequestBase? = null
        for (request in requests) {
            if (request is RequestContent) {
                found = request
                break
            }
        }
        if (found == null) {
            model.requests.add(RequestContent())
        }
    }

    /**
     * Each tick runs the base class work first and then rebuilds the whole container tree from the
     * stored content.
     */
    override fun onTimerTick() {
        super.onTimerTick()
        rebuildContainers()
    }

    /**
     * Only text containers are touched: the first property named Text has metadata placeholders
     * expanded and is written back as an attribute. Containers with no properties, no Text
     * property or a null value are left unchanged.
     */
    override fun enqueueItem(container: Container, isNew: Boolean) {
        if (container !is ContainerText) return

        val props = container.properties ?: return
        val textProp = props.find { it.name == "Text" }
        if (textProp != null) {
            val value = textProp.value
            if (value != null) {
                container.setAttribute(textProp.name, expandMetadataPlaceholders(value))
            }
        }
    }

    /**
     * Maps an element type name from the content XML to a node instance; rebuildContainers passes
     * this controller to ProjectXmlHandler, which uses it as its ContainerFactory. Several chatbot
     * answer names share one class and differ only in the constructor argument, 1 or 2.
     */
    override fun createContainer(type: String): ContainerNode {
        when (type) {
            "ChatbotAnswerOption", "ChatbotAnswerSeller", "ChatbotAnswerSurvey" -> return ContainerChatbot.Answer(1)
            "ChatbotMessageSurvey", "ChatbotMessage" -> return ContainerChatbot.Message()
            "Dashboard" -> return ContainerDashboard()
            "Root" -> return ContainerRoot()
            "Language" -> return ContainerLanguage()
            "Photobooth" -> return ContainerPhotobooth()
            "Notifications" -> return ContainerNotifications()
            "Folder" -> return ContainerFolder()
            "Group" -> return ContainerGroup()
            "Navigation" -> return ContainerNavigation()
            "Website" -> return ContainerWebsite()
            "Text" -> return ContainerText()
            "Image" -> return ContainerImage()
            "Link" -> return ContainerLink()
            "Session" -> return ContainerSession()
            "SessionFolder" -> {
                // Session folders are the only type given a non-default view mode here, set to 1.
                val sessionsFolder = ContainerSessions()
                sessionsFolder.viewMode = 1
                return sessionsFolder
            }
            "Speaker" -> return ContainerSpeaker()
            "Video" -> return ContainerVideo()
            "Phone" -> return ContainerPhone()
            "PDF" -> return ContainerPdf()
            "Chatbot" -> return ContainerChatbot()
            "ChatbotConversation" -> return ContainerChatbot.Conversation()
            "ChatbotAnswerInput", "ChatbotAnswerQuestion" -> return ContainerChatbot.Answer(2)
            "Slider" -> return ContainerSlider()
            "Users" -> return ContainerAttendees()
            "Recommendations" -> return ContainerRecommendations()
            "RecommendationsTile" -> return ContainerRecommendations.Tile()
            else -> {
                // Unknown names still produce a plain ContainerNode so parsing can continue;
                // rebuildContainers later drops any node that is not a Container. The log line is
                // written only at debug level 1.
                if (AppUtils.debugLevel == 1) {
                    Log.d("DEBUG", String.format(Locale.US, "Ignored container type: %s", type))
                }
                return ContainerNode()
            }
        }
    }

    /**
     * Handles only requests moved into model.pendingRequests. A RequestContent is removed from
     * that collection first, then treated either as a downloaded zip (IsFileRequest) or as a
     * timestamp answer from the server.
     */
    override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
        if (collection != model.pendingRequests) return

        if (element is RequestContent) {
            collection.remove(element)
            if (element.getBoolean("IsFileRequest")) {
                // Only a response status of 0 goes on to unpacking; any other status ends handling
                // here.
                if (element.response.getStatus() != 0) return

                // The timestamp was stored as a String when this controller queued the file
                // request, so the cast matches what is stored there.
                val dirName = element.getProperty("Timestamp") as String
                // A name that resolves outside the project directory is rejected and the
                // downloaded zip is deleted without unpacking.
                val destDirectory = resolveContentDirectory(dirName)
                if (destDirectory == null) {
                    element.localFile?.delete()
                    return
                }
                // Clears any earlier contents of the target directory so it ends up holding only
                // what this zip contains.
                destDirectory.deleteRecursively()

                AppUtils.extractZip(context, element.localFile!!, destDirectory)
                element.localFile!!.delete()
                // The old timestamp directory is removed and the setting switched only after
                // extraction, so the rebuild reads complete content; when the old and new names
                // are equal the fresh directory is kept.
                val oldDirName = readSetting(this, UserPreference.ContentTimestamp)
                if (oldDirName != null && oldDirName != dirName) {
                    resolveContentDirectory(oldDirName)?.deleteRecursively()
                }
                writeSetting(UserPreference.ContentTimestamp, dirName)
                rebuildContainers()
            } else {
                // A plain content answer: if the named directory already exists, the setting
                // switches to it and a rebuild runs only when the name differs from the stored
                // one; otherwise a zip download for that timestamp is queued.
                val response = element.response
                if (response is RequestContent.ResponseContent) {
                    if (response.getProperty("Timestamp") != null) {
                        val str = response.getProperty("Timestamp").toString()
                        val dataDir = resolveContentDirectory(str) ?: return
                        if (dataDir.exists()) {
                            val oldVal = readSetting(this, UserPreference.ContentTimestamp)
                            if (oldVal != str) {
                                writeSetting(UserPreference.ContentTimestamp, str)
                                rebuildContainers()
                            }
                        } else {
                            // The content of this timestamp is not present yet, so download it
                            val requestToDownload = RequestContent()
                            requestToDownload.setProperty(true, "IsFileRequest")
                            // The zip goes to data.zip in the project directory; the file-request
                            // branch above unpacks that file and deletes it.
                            requestToDownload.localFile = File(model.project.directory, "data.zip")
                            requestToDownload.setProperty(str, "Timestamp")
                            model.requests.add(requestToDownload)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both paths are canonicalized, and the result must lie strictly inside the project directory:
     * the name abc resolves to the project directory plus abc and is accepted, while ../other or .
     * resolve outside or to the base itself and return null.
     */
    private fun resolveContentDirectory(name: String): File? {
        val base = File(model.project.directory, ".").canonicalFile
        val dir = File(model.project.directory, name).canonicalFile
        if (!dir.path.startsWith(base.path + File.separator)) return null
        return dir
    }

    /**
     * Tries "yyyy-MM-dd HH:mm" first and falls back to "yyyy-MM-dd"; containsTime records which
     * one matched. A value with a date and hours:minutes gives containsTime true, a date alone
     * gives false, and null or text neither format accepts returns null, with parse errors
     * swallowed.
     */
    fun parseDate(str: String?): ParsedDate? {
        if (str == null) return null
        var dateParsed: Date? = null
        try {
            dateParsed = dateTimeFormat.parse(str)
        } catch (e: Exception) {
        }
        val containsTime: Boolean
        if (dateParsed == null) {
            try {
                dateParsed = dateFormat.parse(str)
            } catch (e: Exception) {
            }
            containsTime = false
        } else {
            containsTime = true
        }
        if (dateParsed == null) {
            return null
        }
        return ParsedDate(dateParsed, containsTime)
    }

    /**
     * Runnable posted with a delay by propertyChange, so the rebuild runs later on the main
     * looper.
     */
    private inner class RebuildTask(private val controller: ContentSyncController) : Runnable {
        override fun run() {
            controller.rebuildContainers()
        }
    }

    /**
     * Tabs, selected tab, badges, model.language and lastCategories are reset before any early
     * return, so with no project id, no stored timestamp, no data.xml root or no language the app
     * is left without tabs or a language.
     */
    fun rebuildContainers() {
        lastCategories = null
        model.language = null
        val tabBar = model.navigation
        tabBar.tabs = ArrayList()
        tabBar.tabSelected = null
        tabBar.fireChange(null, null, "tabSelected")
        val tabFlags = LinkedHashMap<Container, String>()
        tabBar.tabsBadges = tabFlags
        tabBar.fireChange(null, null, "tabsBadges")
        val project = model.project
        if (project.id == null) return

        val timestamp = readSetting(this, UserPreference.ContentTimestamp)
        if (timestamp == null) return

        // The handler is built with this controller as its ContainerFactory. For project.xml it
        // temporarily acts as its own factory, and its previous factory is restored afterwards so
        // the data.xml parse below uses the earlier one.
        val factory = ProjectXmlHandler(this)
        val contentDir = File(project.directory, timestamp)
        val projectXml = File(contentDir, "project.xml")
        if (projectXml.exists()) {
            val previousFactory = factory.factory
            factory.factory = factory
            factory.parseFile(projectXml) as ProjectNode?
            factory.factory = previousFactory
        }

        var definition: ProjectDefinition? = null
        val systemXml = File(contentDir, "system.xml")
        if (systemXml.exists()) {
            // system.xml is read in the types pass only, into a fresh ProjectDefinition. Parse
            // errors are logged and the definition is still taken from the handler, possibly only
            // partly filled.
            factory.typesPass = true
            factory.containerPass = false
            val def = ProjectDefinition()
            factory.definition = def
            try {
                // As in parseFile, element names reach localName only with namespaces on.
                val xmlReader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().getXMLReader()
                xmlReader.setContentHandler(factory)
                FileInputStream(systemXml).use { xmlReader.parse(InputSource(it)) }
            } catch (e: ParserConfigurationException) {
                Log.e("SAX XML", "sax parse error", e)
            } catch (e: SAXException) {
                Log.e("SAX XML", "sax error", e)
            } catch (e: IOException) {
                Log.e("SAX XML", "sax parse io error", e)
            }
            definition = factory.definition
        }

        // Without system.xml the definition is null, so data.xml is parsed with no definition; a
        // missing file or a root that is not ContainerRoot ends the rebuild.
        factory.definition = definition
        val current = factory.parseFile(File(contentDir, "data.xml")) as? ContainerRoot
        if (current == null) return

        // Drop every node that is not a container
        for (node in ProjectXmlHandler.collectAll(current, ContainerNode::class.java)) {
            if (node !is Container) {
                node.parent.children.remove(node)
                node.parent = null
            }
        }

        val user = model.user
        // The user's categories are split on "###", so A###B becomes the set {A, B}.
        lastCategories = user.getMetadataValue(UserFields.UserField.Categories.code)
        val userCategories = LinkedHashSet<String>()
        val categories = user.getMetadataValue(UserFields.UserField.Categories.code)
        if (categories != null) {
            for (category in categories.split("###")) {
                userCategories.add(category)
            }
        }

        // Drop containers restricted to categories the user does not have
        for (c in ProjectXmlHandler.collectAll(current, Container::class.java)) {
            // A container's Categories attribute is split on commas without trimming. It is kept
            // when that list is empty or shares at least one entry with the user's set: A,B is
            // kept for a user with B and removed, subtree included, for a user with only C.
            val categorySet = LinkedHashSet<String>()
            val cats = c.getAttribute("Categories")
            if (cats != null) {
                for (category in cats.split(",")) {
                    categorySet.add(category)
                }
            }
            if (!categorySet.isEmpty()) {
                var match = false
                val userCategoryIterator = userCategories.iterator()
                while (userCategoryIterator.hasNext()) {
                    if (categorySet.contains(userCategoryIterator.next())) {
                        match = true
                        break
                    }
                }
                if (!match) {
                    val parent = c.parent
                    parent.children.remove(c)
                    c.parent = null
                }
            }
        }

        // Replace each group by its children
        for (group in ProjectXmlHandler.collectAll(current, ContainerGroup::class.java)) {
            // Each group is spliced out and its children take its place in order, tagged with the
            // group's id: [X, G(a, b), Y] becomes [X, a, b, Y].
            var insertIndex = group.parent.children.indexOf(group)
            for (childNode in group.children) {
                group.parent.children.add(insertIndex, childNode)
                (childNode as Container).groupId = group.nodeId
                childNode.parent = group.parent
                insertIndex++
            }
            group.parent.children.remove(group)
            group.parent = null
        }

        // Among the root's direct children, the first language is the fallback and any later
        // language whose TwoDigitISOCode equals the app's language_code replaces it. With [en, de,
        // fr] and code de the result is de, with an unknown code it is en, and among several
        // matches the last one wins.
        var targetLang: ContainerLanguage? = null
        val allChildren = current.children
        if (allChildren.isNotEmpty()) {
            val targetCode = context.resources.getString(R.string.language_code)
            val childIterator = allChildren.iterator()
            while (childIterator.hasNext()) {
                val child = childIterator.next()
                if (child is ContainerLanguage) {
                    if (targetLang == null || child.getAttribute("TwoDigitISOCode") == targetCode) {
                        targetLang = child
                    }
                }
            }
        }

        // Without any language the rebuild stops and model.language stays null.
        if (targetLang == null) return

        // The first photobooth anywhere in the tree is moved under the chosen language so the loop
        // below processes it, even if it sat under another language.
        val container = ProjectXmlHandler.collectAll(current, ContainerPhotobooth::class.java).firstOrNull()

        val langChildren = targetLang.children
        if (container != null) {
            container.parent.children.remove(container)
            langChildren.add(container)
            container.parent = targetLang
        }

        // langItems is collected up front, so detaching items inside the loop below does not
        // change which items get processed. speakersMap is keyed by UserId, and a later speaker
        // with the same id replaces an earlier one.
        val langItems = ArrayList<Container>()
        val speakersMap = LinkedHashMap<String, ContainerSpeaker>()

        for (item in ProjectXmlHandler.collectAll(targetLang, Container::class.java)) {
            langItems.add(item)
            if (item is ContainerSpeaker && item.getAttribute("UserId") != null) {
                speakersMap[item.getAttribute("UserId")!!] = item
            }
        }

        for (item in langItems) {
            val properties = item.properties
            if (properties != null) {
                for (prop in properties) {
                    // Each media property with one of four known names becomes a ContainerFile in
                    // the matching slot and is registered with dataSource; any other name skips to
                    // the next property. Status is 3 for Image, 2 for Video and 1 for any other
                    // media type.
                    if (prop is MediaProperty) {
                        val media = prop
                        val file = ContainerFile()
                        val name = media.name
                        if (name != null) {
                            when (name) {
                                "PreviewFileHash" -> item.previewFile = file
                                "IconActiveFileHash" -> item.iconActiveFile = file
                                "FileHash" -> item.file = file
                                "IconFileHash" -> item.iconFile = file
                                else -> continue
                            }
                            file.fileName = media.value
                            file.pixelWidth = media.width
                            file.pixelHeight = media.height
                            val type = media.mediaType
                            if (type == "Image") {
                                file.status = 3
                            } else if (type == "Video") {
                                file.status = 2
                            } else {
                                file.status = 1
                            }
                            dataSource.addItem(file)
                        }
                    }
                }
            }

            if (item.iconCode != null) {
                // The icon code is the hexadecimal code point of the icon glyph
                val code = String.format("%s", item.iconCode!!.toInt(16).toChar())
                item.setAttribute("IconCode", code)
                item.iconColor = Theme.parseColor(item.getAttribute("IconCodeColor"), null)
                item.iconBackgroundColor = Theme.parseColor(item.getAttribute("IconCodeColorBackground"), null)
            }

            // Folder entries are a copy of the folder's direct children at this point, after
            // pruning and group flattening.
            if (item is ContainerFolder) {
                val folderChildren = ArrayList<Container>()
                for (childObj in item.children) {
                    folderChildren.add(childObj as Container)
                }
                item.entries = folderChildren
                item.fireChange(null, null, "containers")
            }

            // Reserved target names in braces map to fixed link types; any other name, or no
            // TargetName at all, gives type 1.
            if (item is ContainerLink) {
                val linkName = item.getAttribute("TargetName")
                if (linkName != null) {
                    val type = when (linkName) {
                        "{agenda}" -> 4
                        "{chatbot}" -> 16
                        "{concierge}" -> 13
                        "{contacts}" -> 10
                        "{feed}" -> 5
                        "{home}" -> 3
                        "{inbox}" -> 6
                        "{likes}" -> 7
                        "{logout}" -> 2
                        "{moments}" -> 12
                        "{my_photos}", "{pictures}" -> 11
                        "{privacy}" -> 8
                        "{qrcode}" -> 9
                        "{qrscan}" -> 14
                        "{qrscan_seller}" -> 15
                        else -> 1
                    }
                    item.linkType = type
                } else {
                    item.linkType = 1
                }

                // Otherwise link to the container with a matching link name or id
                if (item.linkType == 1 && item.getAttribute("TargetName") != null) {
                    for (targetItem in langItems) {
                        if (item.getAttribute("TargetName") == targetItem.getAttribute("LinkName") || item.getAttribute("TargetName") == targetItem.nodeId) {
                            item.linkType = 17
                            item.target = targetItem
                            break
                        }
                    }
                }
            }

            if (item is ContainerText) {
                // Only the Headline style gives alignment 2; every other style, or none, gives 1.
                item.alignment = if (item.getAttribute("TextStyle") == "Headline") 2 else 1
            }

            if (item is ContainerImage) {
                // This runs after the media slots are filled, so an image's preview always becomes
                // its main file, replacing any file set from PreviewFileHash.
                item.previewFile = item.file
            }

            when (item) {
                is ContainerDashboard -> {
                    item.parent.children.remove(item)
                    item.parent = null
                }
                is ContainerPhotobooth -> {
                    // The photobooth is kept on the language rather than in the tree, and its
                    // images are the direct image children only.
                    targetLang.photobooth = item
                    item.parent.children.remove(item)
                    item.parent = null
                    for (childObj in item.children) {
                        if (childObj is ContainerImage) {
                            item.images += childObj
                        }
                    }
                }
                is ContainerWebsite -> {
                    item.embedded = (item.getAttribute("IsPersonalized") == "1")
                    if (item.getAttribute("Path") != null) {
                        var url = item.getAttribute("Path")!!.replace(" ", "%20").trim()
                        if (!url.startsWith("http")) {
                            url = "http://" + url
                        }
                        item.url = url
                    }
                }
                is ContainerVideo -> {
                    item.playable = (item.getAttribute("Autplay") == "1")
                }
                is ContainerSpeaker -> {
                    // A speaker's id becomes its UserId, the same key sessions use to find it
                    // through speakersMap.
                    item.nodeId = item.getAttribute("UserId")
                }
                is ContainerSession -> {
                    // Topics and UserId are each comma lists with entries trimmed, read only when
                    // the normalized attribute is non-empty, so u1, u2 names speakers u1 and u2.
                    item.startsOn = parseDate(item.getAttribute("StartsOn"))
                    item.endsOn = parseDate(item.getAttribute("EndsOn"))
                    item.isLive = item.getAttribute("IsMyAgendaEnabled") == "1"
                    val topics = StringUtils.normalize(item.getAttribute("Topics"))
                    if (!topics.isNullOrEmpty()) {
                        for (topic in item.getAttribute("Topics")!!.split(",")) {
                            item.topics.add(topic.trim())
                        }
                    }
                    val userIds = StringUtils.normalize(item.getAttribute("UserId"))
                    if (!userIds.isNullOrEmpty()) {
                        for (userId in item.getAttribute("UserId")!!.split(",").map { it.trim() }) {
                            var speaker = speakersMap[userId]
                            val sessionSpeakers = item.speakers
                            if (speaker != null) {
                                sessionSpeakers.add(speaker)
                            } else {
                                // Speaker not defined in the content: create a placeholder with the user id
                                speaker = ContainerSpeaker()
                                speakersMap[userId] = speaker
                                sessionSpeakers.add(speaker)
                                speaker.nodeId = userId
                                dataSource.addItem(speaker)
                            }
                            // The speaker's session list is re-sorted by start after each
                            // addition, so it stays in start order whatever order sessions arrive
                            // in.
                            speaker.sessions.add(item)
                            val speakerSessions = speaker.sessions
                            if (speakerSessions.size > 1) {
                                speakerSessions.sortWith(SessionStartComparator())
                            }
                        }
                    }
                }
                is ContainerChatbot -> {
                    // The chatbot is detached and kept on the language. Conversations, messages
                    // and answers are gathered from direct children of the expected classes only,
                    // and each message and answer gets a link back to its owner.
                    targetLang.chatbot = item
                    item.parent.children.remove(item)
                    item.parent = null
                    for (childObj in item.children) {
                        if (childObj is ContainerChatbot.Conversation) {
                            val conv = childObj
                            item.conversations.add(conv)
                            // finished follows PlayMultiple and paused follows LinkedOnly, each
                            // true only for the value "1"; the trigger window comes from
                            // parseDate.
                            conv.finished = conv.getAttribute("PlayMultiple") == "1"
                            conv.paused = conv.getAttribute("LinkedOnly") == "1"
                            conv.triggeredAfter = parseDate(conv.getAttribute("TriggeredAfter"))
                            conv.triggeredUntil = parseDate(conv.getAttribute("TriggeredUntil"))

                            for (msgObj in conv.children) {
                                if (msgObj is ContainerChatbot.Message) {
                                    val msg = msgObj
                                    conv.messages.add(msg)
                                    msg.conversation = conv

                                    for (ansObj in msg.children) {
                                        if (ansObj is ContainerChatbot.Answer) {
                                            val ans = ansObj
                                            msg.answers.add(ans)
                                            ans.message = msg
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                is ContainerSlider -> {
                    // Slides are the slider's direct image children, in tree order.
                    for (childObj in item.children) {
                        if (childObj is ContainerImage) {
                            item.slides.add(childObj)
                        }
                    }
                }
                is ContainerRecommendations -> {
                    // Tiles are the direct tile children, each given a validity window parsed by
                    // parseDate, null where an attribute is missing or unparseable.
                    for (childObj in item.children) {
                        if (childObj is ContainerRecommendations.Tile) {
                            val tile = childObj
                            item.tiles.add(tile)
                            tile.validFrom = parseDate(tile.getAttribute("ValidFrom"))
                            tile.validTo = parseDate(tile.getAttribute("ValidTo"))
                        }
                    }
                }
            }
            // Every collected item is registered here, including the ones detached above.
            dataSource.addItem(item)
        }

        // The language's direct children are iterated over a copy because navigation nodes are
        // removed from that list here. Each navigation's children become the tabs, so with several
        // navigations the last one's tabs remain.
        for (child in langChildren.toList()) {
            if (child is ContainerNavigation) {
                child.parent.children.remove(child)
                child.parent = null
                val navItems = ArrayList<Container>()
                val navChildIterator = child.children.iterator()
                while (navChildIterator.hasNext()) {
                    navItems.add(navChildIterator.next() as Container)
                }
                tabBar.tabs = navItems
                tabBar.fireChange(null, null, "tabs")
            }
        }

        // The language is published only after all wiring, so anything reading model.language sees
        // the finished tree.
        model.language = targetLang

        val itemQueue = model.eventQueue
        // If the top of the event queue is a home screen, it is replaced by a fresh one on tab 1.
        // The new home has no language yet, so initItem fills its entries from the new language.
        if (itemQueue.peek() is ContainerHome) {
            itemQueue.pop()
            val newHome = ContainerHome()
            newHome.selectedTab = 1
            itemQueue.push(dataSource.addItem(newHome))
        }
    }

    /**
     * Reacts only to changes on the user. A change of isAuthenticated triggers a rebuild once the
     * user is no longer authenticated. A metadata change cancels any pending rebuild before
     * comparing categories, so going from A to B and back to A within 100 ms cancels the rebuild
     * and schedules none.
     */
    override fun propertyChange(evt: PropertyChangeEvent?) {
        super.propertyChange(evt)
        if (evt?.source === model.user) {
            if (evt?.propertyName == "isAuthenticated") {
                // Skipped while the user is authenticated.
                if (!model.user.isAuthenticated) {
                    rebuildContainers()
                }
            } else if (evt?.propertyName == "metadatas") {
                handler?.removeCallbacksAndMessages(null)

                val newCategories = model.user.getMetadataValueOf(UserFields.UserField.Categories)
                if (lastCategories == newCategories) return

                val newHandler = Handler(Looper.getMainLooper())
                handler = newHandler
                newHandler.postDelayed(RebuildTask(this), 100L)
            }
        }
    }

    /**
     * A home container is refreshed only when its language differs from model.language: its
     * entries become the language's direct children and its title the language's title. With
     * model.language null the entries are empty and the title passed is null.
     */
    override fun initItem(item: Container, isNew: Boolean) {
        if (item is ContainerHome &&
                item.language !== model.language
        ) {
            item.language = model.language
            val items = ArrayList<Container>()
            val children = model.language?.children
            if (children != null) {
                for (child in children) {
                    items.add(child as Container)
                }
            }
            item.setTitle(model.language?.title)
            item.entries = items
            item.fireChange(null, null, "containers")
        }
    }
}
