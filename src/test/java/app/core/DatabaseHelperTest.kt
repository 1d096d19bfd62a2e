/*
 * Tests DatabaseHelper against Robolectric's SQLite. save updates the row that matches its
 * equality clause, or inserts a new row when none matches. onUpgrade rebuilds whichever database
 * object it is passed.
 */
package app.core

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val database = DatabaseHelper(RuntimeEnvironment.getApplication())

    /**
     * With a value, the builder matches on key and also writes key and value, so save can update
     * or insert; with null, only the key clause is set, for queryOne and delete.
     */
    private fun setting(key: Int, value: String?) = DatabaseHelper.QueryBuilder().apply {
        addEquality(key, "key")
        if (value != null) {
            putValue(key, "key")
            putValue(value, "value")
        }
    }

    @Test
    fun saveUpdatesTheMatchingRowElseInserts() {
        // Two saves to key 3 and one to key 4 leave two rows, and key 3 holds the later value.
        database.save("Settings", setting(3, "first"))
        database.save("Settings", setting(3, "second"))
        database.save("Settings", setting(4, "other"))

        assertEquals(2, database.count("Settings", null))
        assertEquals("second", database.queryOne("Settings", setting(3, null))!!.getAsString("value"))
        database.delete("Settings", setting(3, null))
        assertEquals(1, database.count("Settings", null))
    }

    @Test
    fun upgradeRebuildsTheDatabaseItIsGiven() {
        // An in-memory database with a stray table: after onUpgrade that table is gone and
        // Settings exists, as read back from sqlite_master.
        val old = SQLiteDatabase.create(null)
        old.execSQL("CREATE TABLE Old ('id' INTEGER)")
        database.onUpgrade(old, 1, 2)
        val tables = old.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }
        assertFalse("Old" in tables)
        assertTrue("Settings" in tables)
        old.close()
    }
}
