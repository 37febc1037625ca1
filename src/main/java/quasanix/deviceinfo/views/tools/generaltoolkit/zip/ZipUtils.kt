/*
 * Writes a file or a directory tree into a ZipOutputStream that the caller opened and must close.
 * A file becomes one entry named only by its base name. A directory is walked recursively, and an
 * empty one gets an entry of its own name. Any exception is printed and swallowed, so the caller's
 * loop continues.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit.zip

import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {

    fun zipFiles(path: String, zipOutputSteam: ZipOutputStream?) {
        if (null == zipOutputSteam) return
        try {
            val file = File(path)
            if (file.isFile) {
                val zipEntry =
                    ZipEntry(file.name)
                val inputStream = FileInputStream(file)
                zipOutputSteam.putNextEntry(zipEntry)
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                val buffer = ByteArray(4096)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    zipOutputSteam.write(buffer, 0, len)
                }
                inputStream.close()
                zipOutputSteam.closeEntry()
            } else {
                // list() returns null when the path cannot be listed, and the !! turns that into
                // an exception that the catch below absorbs.
                val fileList = file.list()!!
                if (fileList.isEmpty()) {
                    zipOutputSteam.putNextEntry(ZipEntry(file.name))
                    zipOutputSteam.closeEntry()
                }
                for (fileName in fileList) {
                    // list() yields bare names, so resolve them against the directory
                    zipFiles(File(file, fileName).path, zipOutputSteam)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
