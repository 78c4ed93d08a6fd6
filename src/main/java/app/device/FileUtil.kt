/*
 * Stream and file helpers built around one copy routine. copyFile and unzip open streams, pass
 * them to copy, and close them through closeQuietly, so close errors are only logged. unzip also
 * uses ensureDir and ensureDirPath to create the destination and parent directories before
 * writing. deleteRecursively and deleteFile remove trees bottom-up.
 */
package app.device

import android.text.TextUtils
import reflectutil.Logger
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object FileUtil {

    private val TAG = "FileUtil"
    private val BUFFER_SIZE = 8192

    /**
     * 安静的关闭closeable可能关闭异常
     * Closes the specified closable object.
     *
     * @param closeable the closable object to close, may be null
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            Logger.logException(
                TAG, "close", e
            )
        }
    }

    @Throws(IOException::class)
    fun copy(
        input: InputStream,
        output: OutputStream,
        length: Long
    ) {
        var length = length
        // A non-negative length caps the bytes written, and each read asks for at most min(length,
        // 8192) bytes. For length 10000, the first read of 8192 bytes is written whole, leaving
        // 1808; the next read writes only its first 1808 bytes and stops. A negative length copies
        // until end of stream.
        if (length >= 0) {
            val buffer = ByteArray(BUFFER_SIZE)
            val bytesToRead = Math.min(length.toInt(), buffer.size)
            var numRead = input.read(buffer, 0, bytesToRead)
            while (numRead != -1) {
                if (length <= numRead) {
                    output.write(buffer, 0, length.toInt())
                    break
                }
                output.write(buffer, 0, numRead)
                length -= numRead.toLong()
                numRead = input.read(buffer, 0, bytesToRead)
            }
        } else {
            val buffer = ByteArray(BUFFER_SIZE)
            var numRead = input.read(buffer)
            while (numRead != -1) {
                output.write(buffer, 0, numRead)
                numRead = input.read(buffer)
            }
        }
        // Output is flushed, but neither stream is closed; closing is left to the caller.
        output.flush()
    }

    @Throws(IOException::class)
    fun copyFile(source: File, target: File) {
        val fis = FileInputStream(source)
        // FileOutputStream creates or truncates the target before copying starts.
        val fos = FileOutputStream(target)
        try {
            copy(fis, fos, -1)
        } finally {
            closeQuietly(fis)
            closeQuietly(fos)
        }
    }

    fun unzip(zipFile: File?, destDir: File?): Boolean {
        // Returns false without touching disk for a null or missing archive, a null destination,
        // or a destination that is an existing plain file.
        if (zipFile == null ||
            !zipFile.exists() ||
            destDir == null || (destDir.exists() && destDir.isFile)
        ) {
            return false
        }
        ensureDir(destDir)
        try {
            ZipFile(zipFile).use { zip ->
                val entries: Enumeration<*> = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement() as ZipEntry

                    /*分割后面的部分*/
                    val zipEntryName: String = entry.getName().replace(
                        "^.*?/".toRegex(),
                        ""
                    )
                    Logger.e("decompressZipFile", entry)
                    if (entry.isDirectory) {
                        ensureDir(File(destDir, entry.getName()))
                        continue
                    }
                    val file = File(destDir, entry.getName())
                    // 跳过指向目标目录之外的条目
                    if (!file.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                        continue
                    }
                    //去除掉文件名
                    val parentPath: String = file.getParent()
                    ensureDirPath(parentPath)
                    val input = zip.getInputStream(entry)
                    val out = FileOutputStream(file)
                    try {
                        copy(input, out, -1)
                    } finally {
                        closeQuietly(input)
                        closeQuietly(out)
                    }
                }
            }
        } catch (e: Throwable) {
            Logger.logError(TAG, e)
            return false
        }
        return true
    }


    fun deleteRecursively(fileOrDirectory: File) {
        if (!fileOrDirectory.isDirectory()) {
            deleteFile(fileOrDirectory)
        } else {
            // Children are removed depth-first, but the directory passed in is left in place. A
            // null listing ends the call quietly.
            val files = fileOrDirectory.listFiles()
            if(files == null){
                return
            }
            files.forEach { file ->
                if (file.isDirectory()) {
                    deleteRecursively(file)
                }
                deleteFile(file)
            }
        }
    }

    fun deleteFile(file: File?): Boolean {
        // True when there was nothing to delete or the delete succeeded.
        return file == null || !file.exists() || file.delete()
    }

    fun ensureDir(file: File?): File? {
        if (file != null && !file.exists()) {
            // The mkdirs result is ignored, so callers get the same File back even if creation
            // failed.
            file.mkdirs()
        }
        return file
    }

    fun ensureDirPath(path: String): File? {
        return if (!TextUtils.isEmpty(path)) {
            ensureDir(File(path))
        } else null
    }
}
