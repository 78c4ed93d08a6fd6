/*
 * Tests FileUtil.unzip on archives built in a temporary folder. Nested entries and a directory
 * entry must come out byte for byte, and an entry whose path climbs out with ../ must not be
 * written above the target. A missing archive, a file that is no zip, and a plain file as the
 * target must each make it return false.
 */
package app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes the entries in order; a null payload makes an entry with no data, as used for a
     * directory entry. Each call creates res.zip with newFile, which fails if that file already
     * exists, so a test calls this once.
     */
    private fun zipOf(vararg entries: Pair<String, ByteArray?>): File {
        val zip = tmp.newFile("res.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, data) in entries) {
                out.putNextEntry(ZipEntry(name))
                data?.let { out.write(it) }
                out.closeEntry()
            }
        }
        return zip
    }

    @Test
    fun unzipsNestedEntriesAndSkipsThoseOutsideTheTarget() {
        // A repeating pattern, so a lost or misplaced chunk changes the extracted bytes.
        val big = ByteArray(20_000) { (it % 251).toByte() }
        val zip = zipOf("images/" to null, "images/a.jpg" to big, "model/m.tflite" to "model".toByteArray(), "../evil.txt" to "x".toByteArray())
        val dest = File(tmp.root, "ai_data")

        assertTrue(FileUtil.unzip(zip, dest))
        assertTrue(File(dest, "images/a.jpg").readBytes().contentEquals(big))
        assertEquals("model", File(dest, "model/m.tflite").readText())
        // The ../ entry would land here, one level above dest, if its path were followed.
        assertFalse(File(tmp.root, "evil.txt").exists())
    }

    @Test
    fun refusesMissingZipAndFileTarget() {
        assertFalse(FileUtil.unzip(File(tmp.root, "none.zip"), tmp.root))
        assertFalse(FileUtil.unzip(zipOf("a" to ByteArray(1)), tmp.newFile("plain")))
        assertFalse(FileUtil.unzip(tmp.newFile("broken.zip").apply { writeText("not a zip") }, File(tmp.root, "out")))
    }
}
