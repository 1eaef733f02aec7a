/*
 * Stores one Smil object as XML in the app's files directory using the Simple XML Persister, and
 * reads it back. It also hands out temporary files in the cache directory, named with a timestamp
 * suffix. Save and load both resolve the same fixed path, so each save overwrites the previous
 * copy. Errors in either direction are logged and swallowed, and load then returns null.
 */
package io.valnevo.network

import android.content.Context
import io.valnevo.model.Smil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.simpleframework.xml.core.Persister
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

object SmilLocalCache {

    const val SMIL_FILENAME = "smil_local"
    /**
     * The whole extension must be digits, so "smil_local", whose extension is empty, is not
     * treated as temporary.
     */
    private val tempFileExtensionRegex = "\\d+".toRegex()

    suspend fun saveSmil(context: Context, smil: Smil) {
        val tag = "saveSmilToCache"
        try {
            val xmlFile = File(getSmilFilesDir(context), SMIL_FILENAME)
            val serializer = Persister()
            withContext(Dispatchers.IO) {
                serializer.write(smil, xmlFile)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
    }

    suspend fun loadSmil(context: Context): Smil? {
        val tag = "loadSmilFromCache"
        try {
            val xmlFile = File(getSmilFilesDir(context), SMIL_FILENAME)
            val serializer = Persister()
            return withContext(Dispatchers.IO) {
                // The file is read fully into a string on the IO dispatcher before parsing; a
                // missing file throws and ends in the null return below.
                serializer.read(Smil::class.java, InputStreamReader(FileInputStream(xmlFile)).use { it.readText() })
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        return null
    }

    internal fun getSmilFilesDir(context: Context): File {
        val dir = File(context.filesDir, "smil")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    internal fun getSmilFilesTmpDir(context: Context): File {
        val dir = File(context.cacheDir, "smil/tmp")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun listLoadedFilesNames(context: Context): List<String> {

        // listFiles yields null if the directory can't be read, which maps to an empty list.
        return getSmilFilesDir(context).listFiles { file ->
            file.isFile
                    && !file.hasTempFilename()
        }?.map { it.name } ?: emptyList()

    }

    fun getTmpFile(context: Context, filename: String): File {
        val dir = getSmilFilesTmpDir(context)
        val tmpFilename = filename.createTempFilename()
        return File(dir, tmpFilename)
    }

    /**
     * For "a.xml" at 1700 ms this gives "a.xml.1700", whose extension "1700" matches the temp
     * pattern.
     */
    private fun String.createTempFilename() =
        "$this.${System.currentTimeMillis()}"


    // Temp files carry a numeric timestamp as their extension
    private fun File.hasTempFilename() =
        extension.matches(tempFileExtensionRegex)
}
