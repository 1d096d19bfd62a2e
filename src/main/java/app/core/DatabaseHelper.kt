package app.core

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import android.util.Pair
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Opens the file named "Database" at schema version 1. When a later build passes a higher version,
 * onUpgrade drops and recreates every table, so no row survives that change.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    "Database",
    null,
    1) {
    /**
     * Assigned once in the init block at the end of the class, and every method works through this
     * one handle.
     */
    private val database: SQLiteDatabase
    /**
     * Column names per table, filled on the first save to that table and not refreshed afterwards.
     */
    private val columnCache = LinkedHashMap<String, List<String>>()
    private val columnTypeCache = LinkedHashMap<String, Map<String, String>>()

    //region public
    fun delete(table: String, query: QueryBuilder?) {
        // With no builder, or a builder holding no equalities or conditions, where is null and
        // every row of the table is removed.
        val where = query?.buildWhere()
        database.delete(table, where, null)
    }

    /** The names of all tables of the schema. */
    val tables: List<String>
        get() = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name != 'android_metadata'", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }

    /** Deletes every row of the given tables; the tables themselves stay. */
    fun clear(tables: List<String>) = tables.forEach { delete(it, null) }

    /**
     * Goes through save, so a builder whose where clause matches existing rows updates them
     * instead of adding a row.
     */
    fun insert(table: String, query: QueryBuilder) = save(table, query)

    /**
     * Same as query, so a null builder returns every row with all columns.
     */
    fun select(table: String, query: QueryBuilder?) = query(table, query)

    /**
     * Closes the handle held since construction before the helper's own close; later calls would
     * use that closed handle.
     */
    override fun close() {
        database.close()
        super.close()
    }
    //endregion

    override fun onCreate(database: SQLiteDatabase?) {
        // Nothing to do without a database.
        if (database == null)
            return

        // Trackings table.
        database.execSQL("CREATE TABLE Trackings ('identifier' TEXT NOT NULL PRIMARY KEY, 'action' INTEGER NOT NULL, 'createdOn' REAL NOT NULL, 'target' TEXT, 'data' TEXT)")

        // Users table.
        database.execSQL("CREATE TABLE Users ('id' INTEGER NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'roleId' INTEGER NOT NULL, 'isConfirmed' BOOL NOT NULL, 'nameFirst' TEXT, 'nameLast' TEXT, 'photoHash' TEXT, 'photoWidth' INTEGER, 'photoHeight' INTEGER)")
        database.execSQL("CREATE INDEX niUsersRoleId ON Users (roleId)")

        // Users metadata table.
        database.execSQL("CREATE TABLE UsersMetadatas ('id' INTEGER NOT NULL PRIMARY KEY, 'name' TEXT NOT NULL)")
        // No primary key or unique index here, so the same userId and metadataId pair can be
        // stored more than once.
        database.execSQL("CREATE TABLE UsersMetadatasRelations ('userId' INTEGER NOT NULL, 'metadataId' INTEGER NOT NULL, 'value' TEXT NOT NULL)")
        database.execSQL("CREATE INDEX niUsersMetadatasRelationsUserId ON UsersMetadatasRelations (userId)")

        // Users questions.
        database.execSQL("CREATE TABLE UsersQuestions ('identifier' TEXT NOT NULL PRIMARY KEY, 'typeId' INTEGER NOT NULL, 'text' TEXT NOT NULL, 'isMandatory' BOOL NOT NULL, 'sorting' INTEGER NOT NULL)")
        database.execSQL("CREATE TABLE UsersQuestionsAnswers ('identifier' TEXT NOT NULL PRIMARY KEY, 'identifierQuestion' TEXT NOT NULL, 'text' TEXT NOT NULL, 'sorting' INTEGER NOT NULL)")
        database.execSQL("CREATE INDEX niUsersQuestionsAnswersIdentifierQuestion ON UsersQuestionsAnswers (identifierQuestion)")
        database.execSQL("CREATE TABLE UsersQuestionsRelations ('identifierQuestion' TEXT NOT NULL, 'userId' INTEGER NOT NULL, 'value' TEXT NOT NULL)")
        database.execSQL("CREATE INDEX niUsersQuestionsRelationsUserId ON UsersQuestionsRelations (userId)")

        // Projects table.
        database.execSQL("CREATE TABLE Projects ('id' INTEGER NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'name' TEXT, 'startsOn' REAL, 'endsOn' REAL, 'location' TEXT)")

        // Setting table.
        database.execSQL("CREATE TABLE ProjectsSettings ('projectId' INTEGER NOT NULL, 'settingId' INTEGER NOT NULL, 'value' TEXT NOT NULL)")
        database.execSQL("CREATE INDEX niProjectsSettingsProjectId ON ProjectsSettings (projectId)")
        database.execSQL("CREATE TABLE Settings ('key' INTEGER NOT NULL PRIMARY KEY, 'value' TEXT NOT NULL)")

        // Session table.
        database.execSQL("CREATE TABLE Sessions ('identifier' TEXT NOT NULL PRIMARY KEY)")

        // Sessions sync table.
        database.execSQL("CREATE TABLE SessionsSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'createdOn' REAL NOT NULL, 'isAgenda' BOOL NOT NULL)")
        database.execSQL("CREATE INDEX niSessionsSyncsIdentifier ON SessionsSyncs (identifier)")

        // Message table.
        database.execSQL("CREATE TABLE Messages ('identifier' TEXT NOT NULL PRIMARY KEY, 'sender' INTEGER NOT NULL, 'senderRoleId' INTEGER NOT NULL, 'receiver' TEXT, 'receiverRoleId' TEXT, 'visibleFrom' REAL NOT NULL, 'text' TEXT, 'data' TEXT, 'fileHash' TEXT, 'fileWidth' INTEGER, 'fileHeight' INTEGER)")
        database.execSQL("CREATE INDEX niMessagesReceiver ON Messages (receiver)")
        database.execSQL("CREATE INDEX niMessagesReceiverRoleId ON Messages (receiverRoleId)")
        database.execSQL("CREATE INDEX niMessagesSender ON Messages (sender)")
        database.execSQL("CREATE INDEX niMessagesSenderRoleId ON Messages (senderRoleId)")
        database.execSQL("CREATE TABLE MessagesInbox ('sender' INTEGER, 'receiver' TEXT)")
        database.execSQL("CREATE INDEX niMessagesInboxReceiver ON MessagesInbox (receiver)")
        database.execSQL("CREATE INDEX niMessagesInboxSender ON MessagesInbox (sender)")
        database.execSQL("CREATE TABLE MessagesUnreads ('messageIdentifier' TEXT NOT NULL PRIMARY KEY, 'senderId' INTEGER NOT NULL, 'senderRoleId' INTEGER NOT NULL, 'visibleFrom' REAL NOT NULL)")
        database.execSQL("CREATE INDEX niMessagesUnreadsSenderId ON MessagesUnreads (senderId)")

        // Likes table.
        database.execSQL("CREATE TABLE Likes ('identifier' TEXT NOT NULL PRIMARY KEY, 'createdOn' REAL, 'count' INTEGER NOT NULL)")

        // Likes sync table.
        database.execSQL("CREATE TABLE LikesSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifier' TEXT NOT NULL, 'createdOn' REAL NOT NULL, 'isLiked' BOOL NOT NULL)")
        database.execSQL("CREATE INDEX niLikesSyncsIdentifier ON LikesSyncs (identifier)")

        // Contacts table.
        database.execSQL("CREATE TABLE Contacts ('userId' INTEGER NOT NULL PRIMARY KEY)")
        database.execSQL("CREATE TABLE ContactsRequests ('userId' INTEGER NOT NULL PRIMARY KEY, 'createdOn' REAL NOT NULL, 'isSent' BOOL NOT NULL)")

        // Pictures table.
        database.execSQL("CREATE TABLE Pictures ('fileHash' TEXT NOT NULL PRIMARY KEY, 'pixelWidth' INTEGER NOT NULL, 'pixelHeight' INTEGER NOT NULL, 'takenOn' REAL NOT NULL, 'size' INTEGER NOT NULL)")

        // Chatbot sessions table.
        database.execSQL("CREATE TABLE ChatbotSessions ('identifier' TEXT NOT NULL PRIMARY KEY, 'identifierConversation' TEXT NOT NULL, 'startedOn' REAL NOT NULL, 'endedOn' REAL)")
        database.execSQL("CREATE INDEX niChatbotSessionsidentifierConversation ON ChatbotSessions (identifierConversation)")
        database.execSQL("CREATE TABLE ChatbotSessionsSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifierSession' TEXT NOT NULL)")

        // Chatbot answers table.
        database.execSQL("CREATE TABLE ChatbotAnswers ('identifier' TEXT NOT NULL PRIMARY KEY, 'identifierAnswer' TEXT NOT NULL, 'identifierMessage' TEXT NOT NULL, 'identifierSession' TEXT NOT NULL, 'value' TEXT NOT NULL)")
        database.execSQL("CREATE INDEX niChatbotAnswersIdentifierSession ON ChatbotAnswers (identifierSession)")
        database.execSQL("CREATE TABLE ChatbotAnswersSyncs ('identifierSync' TEXT NOT NULL PRIMARY KEY, 'identifierAnswer' TEXT NOT NULL)")
    }

    /**
     * Only reached when the helper's version is higher than the file's, and all data is then
     * discarded rather than migrated.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Nothing to do without a database.
        if (database == null)
            return

        // Drop all tables and recreate.
        dropAllTables(database)
    }

    //region data access
    fun dropAllTables(database: SQLiteDatabase) {
        // Get all table names.
        val cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name != 'android_metadata'", null)
        // Names are collected and the cursor closed before any DROP runs, so no table is dropped
        // while sqlite_master is still being read.
        val tables = ArrayList<String>()

        // Fill list of tables to drop.
        if (cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                tables.add(cursor.getString(cursor.getColumnIndex("name")))
                cursor.moveToNext()
            }

        // Clean up cursor.
        cursor.close()

        // Drop all tables.
        for (table in tables) {
            // SQLite drops a table's indexes with it, so onCreate can create the same index names
            // again afterwards.
            database.execSQL("DROP TABLE $table")
        }

        // Recreate
        this.onCreate(database)
    }

    /**
     * Counts rows matching the builder's where clause, or every row when there is none. The Long
     * from queryNumEntries is narrowed to Int.
     */
    fun count(table: String, query: QueryBuilder?) : Int {
        val where = query?.buildWhere()
        return DatabaseUtils.queryNumEntries(database, table, where).toInt()
    }

    /**
     * Upserts one row. Unset columns are filled with null, then rows matching the where clause are
     * updated. A new row is inserted only when there is no where clause or the update changed
     * nothing.
     */
    fun save(table: String, query: QueryBuilder) {
        // Fill columns cache for table if not already done.
        if (!columnCache.containsKey(table)) {
            // LIMIT 0 returns no rows but the cursor still reports the table's column names, so
            // this reads the column list without reading data.
            val cursor = database.rawQuery("SELECT * FROM $table LIMIT 0", null)
            val columns = cursor.columnNames
            columnCache[table] = when (columns.size) {
                0 -> emptyList()
                1 -> listOf(columns[0])
                else -> columns.toList()
            }
            cursor.close()
        }

        // Fill missing values with null.
        val columns = columnCache.getValue(table)
        // This is the builder's own ContentValues, so the nulls added below stay in the builder
        // for any later save that reuses it. With no values at all, every column is written as
        // null.
        val values = query.values ?: ContentValues()

        for (column in columns)
            // put stores keys quoted, such as 'count', so both forms are checked, and a missing
            // column is added under its bare name. Example for Likes after put("a","identifier")
            // and put(3,"count"): createdOn is absent and gets putNull("createdOn").
            if (!values.containsKey(column) && !values.containsKey("'$column'"))
                values.putNull(column)

        // Update existing item, otherwise insert it.
        val where = query.buildWhere()
        // An update writes every key in values, including the nulls filled in above, so a matched
        // row loses any column the builder did not set. With no where clause the || short-circuits
        // and update is never called.
        if (where == null || database.update(table, values, where, null) == 0)
            database.insert(table, null, values)
    }

    /**
     * Sets the limit to 1 on the caller's builder itself, so the builder keeps that limit
     * afterwards. Returns null when no row matches.
     */
    fun queryOne(table: String, query: QueryBuilder) : ContentValues? {
        // Limit the query to a single item.
        query.limit = 1
        return query(table, query).singleOrNull()
    }

    /**
     * Returns each row as ContentValues keyed by bare column name, typed by the column's declared
     * type. A null builder selects all columns and rows, with no order or limit.
     */
    fun query(table: String, query: QueryBuilder?) : ArrayList<ContentValues> {
        // Create return list.
        val items = ArrayList<ContentValues>()

        // Check if table is already crawled.
        if (!columnTypeCache.containsKey(table)) {
            // Ensure correct data types are available.
            val columnTypes = HashMap<String, String>()
            val query = "PRAGMA table_info($table)"
            val cursor = this.database.rawQuery(query, null)

            // Fill list with column names and types.
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast) {
                    val column = cursor.getString(cursor.getColumnIndex("name"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    // Lowercasing lets the uppercase types written in onCreate, such as TEXT,
                    // match the lowercase branches below.
                    columnTypes[column] = type.lowercase()
                    cursor.moveToNext()
                }

            // Close cursor and write column types to cache.
            cursor.close()
            columnTypeCache[table] = columnTypes
        }

        // Query database.
        val columnTypes = columnTypeCache.getValue(table)
        // The projection is a copy of the builder's columns, where null means all columns.
        // Sortings join as "createdOn DESC,identifier ASC", and a limit n becomes "0,n": offset 0,
        // at most n rows.
        val cursor = this.database.query(
            table,
            query?.getColumns()?.toTypedArray(),
            query?.buildWhere(),
            null,
            null,
            null,
            query?.sortings?.map { "${it.first} ${if (it.second) "ASC" else "DESC"}" }?.joinToString(","),
            query?.limit?.let { "0,$it" })

        // Process cursor results.
        cursor.moveToFirst()
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        while (!cursor.isAfterLast) {
            // Create a new item for result list.
            val item = ContentValues()
            items.add(item)

            // Put all values as content values.
            for (key in columnTypes.keys) {
                // Check if column exists. Otherwise proceed with next one.
                val index = cursor.getColumnIndex(key)
                // Cached columns that were left out of the projection have no index in this cursor
                // and are absent from the item.
                if (index < 0)
                    continue

                // Process null values.
                if (cursor.isNull(index)) {
                    // A stored NULL becomes an explicit null entry whatever the declared type, so
                    // containsKey is still true for that column.
                    item.putNull(key)
                    continue
                }

                // Process all by datatype assigned values.
                val type = columnTypes[key]
                val success = when(type) {
                    "bool" -> {
                        // Only 1 reads as true, so a stored 0, 2 or -1 all come back as false.
                        val value = cursor.getInt(index) == 1
                        item.put(key, value)
                        true
                    }
                    "integer" -> {
                        // getInt yields an Int, so integer columns come back as Int rather than
                        // Long.
                        val value = cursor.getInt(index)
                        item.put(key, value)
                        true
                    }
                    "null" -> {
                        item.putNull(key)
                        true
                    }
                    "real" -> {
                        val value = cursor.getDouble(index)
                        item.put(key, value)
                        true
                    }
                    "text" -> {
                        val value = cursor.getString(index)
                        item.put(key, value)
                        true
                    }
                    else -> {
                        // A column with any other declared type is logged below and gets no entry
                        // in the item.
                        false
                    }
                }

                // Log non valid type.
                if (!success) {
                    Log.d("DataBase", "Unknown DataType: $type")
                }
            }
            cursor.moveToNext()
        }

        // Clean up cursor.
        cursor.close()
        return items
    }
    //endregion

    //region QueryBuilder
    class QueryBuilder {
        /**
         * Pairs of column and ascending flag, applied in the order they were added.
         */
        var sortings: ArrayList<Pair<String, Boolean>>? = null
        /**
         * Row cap for query, where null means no LIMIT clause.
         */
        var limit: Int? = null
        /**
         * Projection for query; it stays null, meaning all columns, until addColumns adds a name.
         */
        private var columns: ArrayList<String>? = null
        /**
         * Row for save, keyed by quoted column name; save also writes its null fillers into this
         * object.
         */
        internal var values: ContentValues? = null
        /**
         * Pairs of column and value in the order added, each becoming one test in the WHERE
         * clause.
         */
        private var equalities: ArrayList<Pair<String, Any?>>? = null
        /**
         * Raw SQL fragments, appended unchanged after the equality tests.
         */
        private var conditions: ArrayList<String>? = null

        //region public
        companion object {
            /**
             * Strips one enclosing pair of single quotes before wrapping the name, so quoting
             * twice gives the same result: both name and 'name' become 'name'.
             */
            fun quote(value: String) : String {
                var text = value
                if (text.startsWith("'") && text.endsWith("'"))
                    text = text.substring(1, text.length-1)
                return "'$text'"
            }
        }

        /**
         * Appends names in order and keeps duplicates. Calling it with no names leaves the
         * projection null.
         */
        fun addColumns(vararg columns: String) {
            for (column in columns) {
                if (this.columns == null)
                    this.columns = ArrayList()
                this.columns!!.add(column)
            }
        }

        /**
         * Takes the value first, then the column. A null value becomes an IS NULL test rather than
         * = NULL.
         */
        fun addEquality(value: Any?, column: String) {
            if (equalities == null)
                equalities = ArrayList()
            equalities?.add(Pair(column, value))
        }

        /**
         * Alias of addEquality with the same argument order. Repeated calls accumulate and are
         * AND-ed; none replaces another.
         */
        fun where(value: Any?, column: String) = addEquality(value, column)

        /**
         * The fragment goes into the WHERE clause unescaped, so it has to be complete SQL such as
         * "count > 2".
         */
        fun addCondition(condition: String) {
            if (conditions == null)
                conditions = ArrayList()
            conditions?.add(condition)
        }

        /**
         * Earlier calls sort first, and ascending false gives DESC.
         */
        fun addSorting(column: String, ascending: Boolean) {
            if (sortings == null)
                sortings = ArrayList()
            sortings?.add(Pair(column, ascending))
        }

        /**
         * Builds a builder with its own lists and its own ContentValues, so changing the copy
         * leaves this one unchanged. Values pass through putAll, where re-quoting leaves 'name' as
         * it is.
         */
        fun copy(): QueryBuilder {
            val copy = QueryBuilder()
            values?.let { copy.putAll(it) }
            equalities?.forEach { copy.addEquality(it.second, it.first) }
            conditions?.forEach { copy.addCondition(it) }
            columns?.forEach {
                if (copy.columns == null)
                    copy.columns = ArrayList()
                copy.columns!!.add(it)
            }
            sortings?.forEach { copy.addSorting(it.first, it.second) }
            limit?.let { copy.limit = it }
            return copy
        }
        //endregion

        //region internal
        internal fun getColumns() : ArrayList<String>? {
            // Returns a new list so callers cannot change the builder's projection. A null result
            // means all columns.
            val array = columns?: return null
            return ArrayList<String>().apply { addAll(array) }
        }

        /**
         * Returns null when there is neither an equality nor a condition; delete, count and save
         * take that as no WHERE clause. Example: where("abc","identifier"), where(true,"isLiked"),
         * where(null,"createdOn") and addCondition("count > 2") give "identifier = 'abc' AND
         * isLiked = 1 AND createdOn IS NULL AND count > 2".
         */
        internal fun buildWhere() : String? {
            // Proceed if there are values to check.
            if (equalities.isNullOrEmpty() && conditions.isNullOrEmpty())
                return null

            // Process all values and add them as equality check.
            val where = ArrayList<String>()
            for (equality in equalities ?: emptyList()) {
                var value = equality.second
                // sqlEscapeString quotes strings and doubles any inner quote. Booleans become 1 or
                // 0, matching how bool columns are read back, and other values are written as
                // their toString text.
                value = when (value) {
                    is String -> DatabaseUtils.sqlEscapeString(value)
                    is Boolean -> if (value) "1" else "0"
                    null -> {
                        // This is an exception with unspecific values as "null" does not match anything.
                        where.add("${equality.first} IS NULL")
                        continue
                    }
                    else -> value
                }
                where.add("${equality.first} = $value")
            }

            // Add all conditions.
            where.addAll(conditions ?: emptyList())

            // Join all checks with "AND".
            return where.joinToString(" AND ")
        }

        /**
         * Stores under the quoted column name, which save accepts alongside the bare name. Only
         * the listed types are stored; anything else, such as a ByteArray, is logged and dropped.
         */
        internal fun putValue(value: Any?, column: String) {
            // Put value according to its data type.
            val quotedColumn = QueryBuilder.quote(column)
            if (values == null)
                values = ContentValues()
            when(value) {
                null -> values!!.putNull(quotedColumn)
                is Boolean -> values!!.put(quotedColumn, value)
                is String -> values!!.put(quotedColumn, value)
                is Byte -> values!!.put(quotedColumn, value)
                is Int -> values!!.put(quotedColumn, value)
                is Short -> values!!.put(quotedColumn, value)
                is Long -> values!!.put(quotedColumn, value)
                is Float -> values!!.put(quotedColumn, value)
                is Double -> values!!.put(quotedColumn, value)
                else -> Log.d("", "Unsupported data type for storing in ContentValues.")
            }
        }

        /**
         * Same argument order as addEquality: value first, then column.
         */
        fun put(value: Any?, column: String) = putValue(value, column)

        /**
         * Each key is quoted here and again in putValue. Because quote is idempotent, the stored
         * key ends up as 'name' either way.
         */
        internal fun putAll(values: ContentValues) {
            // Add all values from content values.
            for (key in values.keySet()) {
                val column = quote(key)
                // values.get returns the boxed value, so its runtime type picks the matching
                // branch in putValue.
                putValue(values.get(key), column)
            }
        }
        //endregion
    }
    //endregion

    init {
        database = writableDatabase

        // This should keep the rollback journal in memory.
        database.rawQuery("PRAGMA journal_mode = MEMORY", null).use { it.moveToFirst() }

        // This should turn off sync to enhance performance while writing.
        database.rawQuery("PRAGMA synchronous = OFF", null).use { it.moveToFirst() }
    }
}
