/*
 * Groups numeric-coded enums for app sections, pages and user profile fields, with code-to-value
 * maps for sections and pages. It also provides ordered lists of form and contact fields, and
 * NameFormatter, which turns a user's metadata into one display name.
 */
package app.inbox.text

import app.collections.StringUtils
import com.alsator.template.valueObjects.ContainerUser

object UserFields {
    //region Enums
    enum class Section(val code: Int) {
        Unknown(-1),

        Container(-2),
        User(0),

        Feed(3),
        Notifications(4),

        Concierge(6),

        Chatbot(8);

        companion object Lookup {
            val byCode = values().associateBy(Section::code)
            /**
             * Null or unknown codes give null; for example 8 gives Chatbot and 5 gives null.
             */
            fun fromCode(code: Int?): Section? {
                return if(code != null) byCode[code] else null
            }
        }
    }

    enum class Page(val code: Int) {
        //region Values
        Unknown(0),

        Privacy(20),
        Login(30),

        Password(40),
        Projects(50),

        Notifications(70),

        Locations(80),

        Profile(90),
        Completed(100);
        //endregion

        companion object {
            val byCode = values().associateBy { it.code }
        }
    }

    /** Known user profile fields. */
    enum class UserField(val code: Int) {
        //region Values
        // @formatter:off
        FirstName(1), LastName(2), Title(3), Saluation(4), Mail(5), Company(6), Job(7),
        /**
         * Codes are not contiguous. They are used as metadata ids, as AttendeeSync does with
         * IsMessagesEnabled and the name fields.
         */
        Categories(9),
        IsMessagesEnabled(13), QrCode(16), Website(17),
        City(34);
        // @formatter:on
        //endregion
    }
    //endregion

    //region Properties
    val formFields = listOf(UserField.Saluation, UserField.Title, UserField.FirstName, UserField.LastName,
        UserField.Mail, UserField.Website, UserField.Company, UserField.Job)

    /**
     * A subset of formFields, in its own order.
     */
    val contactFields = listOf(UserField.Mail, UserField.Website)
    //endregion

    //region Inner Classes
    object NameFormatter {
        //region Methods
        /** Joins title, first and last name with spaces; null when all are empty. */
        fun format(user: ContainerUser?): String? {
            // The builder is created only when a non-empty part is found, so all-empty parts or a
            // null user give null.
            var builder: StringBuilder? = null
            // Parts are read in the order title, first name, last name. With an empty title, first
            // name A and last name B, the result is "A B".
            val nameParts = arrayOf(
                user?.getMetadataValue(UserFields.UserField.Title.code),
                user?.getMetadataValue(UserFields.UserField.FirstName.code),
                user?.getMetadataValue(UserFields.UserField.LastName.code))
            val buildResult: String?
            for (i in nameParts.indices) {
                val name = nameParts[i]
                if(!StringUtils.isEmpty(name)) {
                    if (builder == null) {
                        builder = StringBuilder()
                    }
                    // A space goes only between parts that were added, never before the first one.
                    if(builder.length > 0) {
                        builder.append(" ")
                    }
                    builder.append(name)
                }
            }
            if (builder != null) {
                buildResult = builder.toString()
            } else {
                buildResult = null
            }
            return buildResult
        }
        //endregion
    }
    //endregion
}
