/*
 * Checks that FileKeyValueStore persists an edit to its JSON file so a new instance over the same
 * file reads it. It also checks that a clear in an edit does not wipe puts in that same edit, and
 * that an unparseable file's text is kept as a .corrupt file while the store starts empty.
 */
package ai.zallavel.desktop.storage

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileKeyValueStoreTest {

    /**
     * One temp folder per test instance; each test uses its own file name inside it.
     */
    private val dir: File = Files.createTempDirectory("kvs").toFile()

    @Test
    fun valuesWrittenByOneInstanceAreReadByTheNext() {
        val file = File(dir, "store.json")
        // gone is put and then removed in the same edit, and must read back absent.
        FileKeyValueStore(file).edit()
            .putString("theme", "dark")
            .putLong("count", 3)
            .putStringSet("ids", setOf("a", "b"))
            .putString("gone", "x")
            .remove("gone")
            .commit()

        val reopened = FileKeyValueStore(file)
        assertEquals("dark", reopened.getString("theme", null))
        assertEquals(3L, reopened.getLong("count", 0))
        assertEquals(setOf("a", "b"), reopened.getStringSet("ids", null))
        assertNull(reopened.getString("gone", null))
    }

    @Test
    fun clearThenPutKeepsThePut() {
        val store = FileKeyValueStore(File(dir, "clear.json"))
        store.edit().putString("old", "1").commit()
        // The clear must not wipe the put in the same edit; otherwise new would be null.
        store.edit().clear().putString("new", "2").commit()
        assertNull(store.getString("old", null))
        assertEquals("2", store.getString("new", null))
    }

    @Test
    fun anUnreadableFileIsSetAsideAndTheStoreStartsEmpty() {
        val file = File(dir, "broken.json").apply { writeText("{not json") }
        val store = FileKeyValueStore(file)

        assertNull(store.getString("anything", null))
        assertEquals("{not json", File(dir, "broken.json.corrupt").readText())
        // commit returns true and writes a file that a new instance can read.
        assertTrue(store.edit().putString("k", "v").commit())
        assertEquals("v", FileKeyValueStore(file).getString("k", null))
    }
}
