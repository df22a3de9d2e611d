package com.gardafen.members.sdk.utils

import android.content.Context
import android.util.Base64
import com.gardafen.members.sdk.ApiInstance
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

object FileUtils {

    /**
     * <p>Creates a file in the SharedDocuments dir handled by the SDK.</p>
     * <p>
     * <b>Note that it does not create the actual file, which you still need to do.</b>
     * </p>
     *
     * @param fullFilename name of the file, including the extension.
     * @throws SecurityException if the Storage Permission is not granted.
     */
    @JvmStatic
    @Throws(SecurityException::class)
    fun createFileInSharedDir(context: Context, fullFilename: String): File {
        val sharedDocumentsDir = Misc.getSharedDocumentsDir(context)
        // Only a path is built here; nothing is written to disk.
        return File(sharedDocumentsDir, fullFilename)
    }

    /**
     * @param base64File to decode
     * @param outFile to write the decoded bytes
     * @throws IOException if there's an error writing to the output file.
     * @throws IllegalArgumentException if the input is not valid Base64.
     */
    @JvmStatic
    @Throws(IllegalArgumentException::class, IOException::class)
    fun decodeBase64(base64File: String, outFile: File) {
        val decodedBytes = Base64.decode(base64File, Base64.DEFAULT)
        // false means truncate, so any existing content of outFile is replaced.
        FileOutputStream(outFile, false).use { fos ->
            fos.write(decodedBytes)
            fos.flush()
        }
    }

    @JvmStatic
    fun loadFileContentFromAsset(fileName: String): String? {
        try {
            ApiInstance.getContext().assets.open(fileName).use { inputStream ->
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                return String(buffer, Charset.forName("UTF-8"))
            }
        } catch (e: IOException) {
            // I/O failures are logged and turn into a null return; other exceptions still
            // propagate.
            Logger.TDLogD(this, e.message)
        }

        return null
    }
}
