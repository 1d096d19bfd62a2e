/*
 * Holds a user's account fields, metadata values keyed by integer code and question answers keyed
 * by identifier, both in insertion-ordered maps. update refills all of this from a server response
 * and sends each map write through setMetadataValue or setAnswer, which trim values and drop empty
 * ones. copyFrom copies another user's maps as new maps instead of sharing them. The nested types
 * describe profile questions, their choices and metadata entries.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.collections.StringUtils
import app.inbox.text.UserFields
import app.model.Container

open class ContainerUser : Container() {
    var photo: Command? = null
    var banner: Command? = null
    var confirmed: Boolean = false
    var photoFile: ContainerFile? = null
    var isAuthenticated: Boolean = false
    var state: UserFields.Page = UserFields.Page.Unknown
    var role: UserFields.Section = UserFields.Section.Unknown

    var metadataValues: MutableMap<Int, String> = LinkedHashMap()
    var answers: MutableMap<String, String> = LinkedHashMap()

    val options: ArrayList<Option> = ArrayList()
    val questions: ArrayList<Question> = ArrayList()

    /**
     * Maps each kind of question to an integer code.
     */
    enum class QuestionType(val code: Int) {
        Unknown(0),
        SelectSingle(1),
        SelectMulti(2),
        Input(3);

        companion object {
            /**
             * A lookup from code to constant; an unknown code yields null.
             */
            val byCode = QuestionType.values().associateBy { it.code }
        }

    }

    /**
     * identifier and text are aliases of value and name. value is never null, because setting a
     * null identifier stores an empty string.
     */
    class Metadata {
        var name: String? = null
        var value: String = ""
        var identifier: String?
            get() = value
            set(value) { this.value = value ?: "" }
        var text: String?
            get() = name
            set(value) { name = value }

    }

    /**
     * One profile question. Its choices are Metadata entries, and its type starts as Unknown.
     */
    class Question {
        var required: Boolean = false
        var identifier: String? = null
        var text: String = ""
        var type: QuestionType = QuestionType.Unknown
        val options: ArrayList<Metadata> = ArrayList()

    }

    class Option(val code: Int, val label: String?) {

    }

    /**
     * Copies the id, identifier, role, confirmed flag and both maps from original. Other fields,
     * such as photo, banner, isAuthenticated, state, options and questions, keep their current
     * values.
     */
    fun copyFrom(original: ContainerUser) {
        this.id = original.id
        this.identifier = original.identifier
        this.role = original.role
        this.confirmed = original.confirmed
        // Copies the maps, so clearing or editing one user's maps leaves the other's as they are.
        this.metadataValues = LinkedHashMap(original.metadataValues)
        this.answers = LinkedHashMap(original.answers)
        // The photo is rebuilt rather than shared: a new ContainerFile with status 3 that copies
        // only the name and pixel size. A null original photo leaves it null.
        this.photoFile = null
        if (original.photoFile != null) {
            this.photoFile = ContainerFile()
            photoFile!!.status = 3
            photoFile!!.fileName = original.photoFile!!.fileName
            photoFile!!.pixelWidth = original.photoFile!!.pixelWidth
            photoFile!!.pixelHeight = original.photoFile!!.pixelHeight
        }
    }

    /**
     * Overwrites the id, identifier, role and confirmed flag from data, then rebuilds the
     * metadata, the answers and the photo. Each map is cleared first, so entries missing from the
     * response are removed.
     */
    fun update(data: RequestUser.ResponseUser) {
        id = data.getInteger("Id")
        identifier = data.getString("Identifier")
        // When fromCode returns null for the role code, the role falls back to Unknown.
        role = UserFields.Section.fromCode(data.getInteger("RoleId")) ?: UserFields.Section.Unknown
        confirmed = data.getBoolean("IsConfirmed")

        metadataValues.clear()
        val metadatas = data.getValue("Metadatas")
        if (metadatas is List<*>) {
            for (item in metadatas) {
                if (item is RequestUser.ResponseMetadata) {
                    // Id must be present or the !! throws; setMetadataValue drops blank values and
                    // trims the rest.
                    setMetadataValue(item.getInteger("Id")!!, item.getString("Value"))
                }
            }
        }

        answers.clear()
        val questions = data.getValue("Questions")
        if (questions is List<*>) {
            for (item in questions) {
                if (item is RequestUser.ResponseQuestion) {
                    // Identifier must be present or the !! throws; setAnswer drops empty answers.
                    setAnswer(item.getString("Identifier")!!, item.getString("Answer"))
                }
            }
        }

        // Reset first, so a response without a resource clears the photo.
        photoFile = null
        if (data.resource != null) {
            this.photoFile = ContainerFile()
            photoFile!!.status = 3
            val nameParts = arrayOf(data.resource!!.getString("Hash"), data.resource!!.getString("Extension"))
            // joins the non-empty parts with "."
            var builder: StringBuilder? = null
            for (part in nameParts) {
                if (!StringUtils.isEmpty(part)) {
                    if (builder == null) {
                        builder = StringBuilder()
                    }
                    if (builder.length > 0) {
                        builder.append(".")
                    }
                    builder.append(part)
                }
            }
            photoFile!!.fileName = builder?.toString()
            photoFile!!.pixelWidth = data.resource!!.getInteger("PixelWidth")
            photoFile!!.pixelHeight = data.resource!!.getInteger("PixelHeight")
        }
    }

    fun getMetadataValue(code: Int): String? {
        return metadataValues[code]
    }

    /**
     * Looks the value up by the field's integer code.
     */
    fun getMetadataValueOf(userField: UserFields.UserField): String? {
        return getMetadataValue(userField.code)
    }

    /**
     * Stores the value trimmed by Kotlin, so "  Anna " becomes "Anna". When StringUtils.trim
     * returns null or an empty string, the code is removed instead of being stored.
     */
    fun setMetadataValue(code: Int, value: String?) {
        val trimmed = StringUtils.trim(value)
        if (trimmed == null || trimmed.isEmpty()) {
            metadataValues.remove(code)
        } else {
            metadataValues[code] = value?.trim()!!
        }
    }

    /**
     * Writes by the field's integer code, following the same trimming and removal rule.
     */
    fun setMetadataValueOf(userField: UserFields.UserField, value: String?) {
        setMetadataValue(userField.code, value)
    }

    fun getAnswer(identifier: String): String? {
        return answers[identifier]
    }

    /**
     * Follows the same rule as setMetadataValue, keyed by the question identifier.
     */
    fun setAnswer(identifier: String, value: String?) {
        val trimmed = StringUtils.trim(value)
        if (trimmed == null || trimmed.isEmpty()) {
            answers.remove(identifier)
        } else {
            answers[identifier] = value?.trim()!!
        }
    }
}
