/*
 * Robolectric tests of the process-wide key-value store: a round trip of each value type and key
 * operation through getStore, then the import of SharedPreferences files by migrate and
 * migrateWithoutClear. start() empties the store before each test, so neither values nor migration
 * flags carry over between tests. Inside the migration test the steps depend on their order, since
 * later ones read files and flags left by earlier ones.
 */
package app.storage

import android.content.Context
import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // App.onCreate has called Storage.init; the store is shared by the whole process.
        Storage.getStore().clear()
    }

    @Test
    fun valuesWrittenThroughOneStoreAreReadThroughAnother() {
        val writer = Storage.getStore()
        writer.putBoolean("b", true)
        writer.putByte("bytes", byteArrayOf(1, 2, 3))
        writer.putDouble("d", 2.5)
        writer.putFloat("f", 1.5f)
        writer.putInt("i", 7)
        writer.putLong("l", 9L)
        writer.putParcelable("p", Bundle().apply { putString("k", "v") })
        writer.putString("s", "text")
        writer.putStringSet("set", mutableSetOf("a", "b"))

        val reader = Storage.getStore()
        assertTrue(reader.getBoolean("b"))
        assertArrayEquals(byteArrayOf(1, 2, 3), reader.getBytes("bytes"))
        assertEquals(2.5, reader.getDouble("d"), 0.0)
        assertEquals(1.5f, reader.getFloat("f"), 0f)
        assertEquals(7, reader.getInt("i"))
        assertEquals(9L, reader.getLong("l"))
        assertEquals("v", reader.getParcelable("p", Bundle::class.java)!!.getString("k"))
        assertEquals("text", reader.getString("s"))
        assertEquals(setOf("a", "b"), reader.getStringSet("set"))
        // A missing key gives back the default passed in, 3 here.
        assertEquals(3, reader.getInt("missing", 3))
        // A missing string key with no default reads as null.
        assertNull(reader.getString("missing"))
        assertTrue(reader.contains("s"))
        reader.remove("s")
        assertFalse(reader.contains("s"))
        // Nine keys were written and one removed, so 9 − 1 = 8 keys remain.
        assertEquals(8, reader.getAllKeys()!!.size)
    }

    @Test
    fun migrationsCopyOncePerNameUntilCleared() {
        val store = Storage.getStore()
        prefs("full").edit().putString("name", "ann").putInt("age", 30).commit()
        store.migrate("full")
        assertEquals("ann", store.getString("name"))
        assertEquals(30, store.getInt("age"))
        // The full import empties the source file once it has copied it.
        assertTrue(prefs("full").all.isEmpty())
        prefs("full").edit().putString("name", "bob").commit()
        // A second migrate of the same name copies nothing, so the store keeps the first value
        // although the file now differs.
        store.migrate("full")
        assertEquals("ann", store.getString("name"))

        prefs("kept").edit().putString("city", "rome").commit()
        store.migrateWithoutClear("kept")
        assertEquals("rome", store.getString("city"))
        // migrateWithoutClear leaves the file as it was.
        assertEquals("rome", prefs("kept").getString("city", null))
        store.putString("city", "oslo")
        // This import also runs once per name, so the value just put is not overwritten by the
        // file's.
        store.migrateWithoutClear("kept")
        assertEquals("oslo", store.getString("city"))

        // A value equal to its given default is copied by the full import but stays in the file.
        prefs("typed").edit().putInt("level", 5).putInt("score", 0).putBoolean("seen", true).commit()
        store.migrate("typed", mapOf("level" to 0, "score" to 0, "seen" to false))
        assertEquals(5, store.getInt("level"))
        assertTrue(store.getBoolean("seen"))
        // level holds 5 against a default of 0, so it leaves the file; score holds 0, equal to its
        // default 0, so it stays.
        assertFalse(prefs("typed").contains("level"))
        assertTrue(prefs("typed").contains("score"))

        // clear() also erases the flags, so a migration runs again.
        store.clear()
        store.migrate("full")
        // The file still holds the value written after the first import, and the rerun copies
        // that.
        assertEquals("bob", store.getString("name"))
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
}
