/*
 * Stores one Smil document and the app's loaded files under app storage. saveSmil and loadSmil
 * write and read the Smil as XML through a Simple XML Persister on the IO dispatcher, logging and
 * swallowing errors, so a failed load returns null. Temp files are placed in cache/smil/tmp with a
 * millisecond timestamp appended to their name. listLoadedFilesNames lists files/smil but leaves
 * out names whose extension is all digits, which is the shape of those temp names. Each directory
 * getter creates its directory on first use.
 */
package io.valnevo.network

import android.content.Context

import io.valnevo.model.Smil

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.simpleframework.xml.core.Persister

import timber.log.Timber

object FileCache {

    /**
     * Must match the whole extension, e.g. "a.mp4.123" has extension "123" and counts as a temp
     * name, while "a.mp4" does not.
     */
    private val tempFileExtensionRegex = "\\d+".toRegex()
    const val SMIL_FILENAME = "smil_local"

    suspend fun saveSmil(context: Context, smil: Smil) {
        val cacheDir = getSmilFilesDir(context)
        try {
            val smilCache = File(cacheDir, SMIL_FILENAME)
            val serializer = Persister()
            withContext(Dispatchers.IO) {
                serializer.write(smil, smilCache)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "saveSmilToCache")
        }
    }

    suspend fun loadSmil(context: Context): Smil? {

        val cacheDir = getSmilFilesDir(context)
        try {
            val smilCache = File(cacheDir, SMIL_FILENAME)
            val serializer = Persister()
            return withContext(Dispatchers.IO) {
                // The whole file is read into a string before parsing; a missing or malformed file
                // throws and ends in the catch.
                serializer.read(Smil::class.java, InputStreamReader(FileInputStream(smilCache)).use { it.readText() })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "loadSmilFromCache")
        }
        return null
    }

    fun listLoadedFilesNames(context: Context): List<String> {
        // listFiles gives null if the directory can't be read, which becomes an empty list;
        // "smil_local" has no extension, so it is listed too.
        return getSmilFilesDir(context)
                .listFiles { file -> file.isFile && !file.hasTempFilename() }
                ?.map { it.name } ?: emptyList()
    }

    fun getTmpFile(context: Context, filename: String): File {
        return File(getSmilFilesTmpDir(context), createTempFilename(filename))
    }

    internal fun getSmilFilesDir(context: Context): File {
        val smilCache = File(context.filesDir, "smil")
        if (!smilCache.exists()) {
            smilCache.mkdirs()
        }
        return smilCache
    }

    internal fun getSmilFilesTmpDir(context: Context): File {
        val smilTmp = File(context.cacheDir, "smil/tmp")
        if (!smilTmp.exists()) {
            smilTmp.mkdirs()
        }
        return smilTmp
    }

    private fun createTempFilename(name: String) = "$name.${System.currentTimeMillis()}"

    private fun File.hasTempFilename() = tempFileExtensionRegex.matches(extension)
}
