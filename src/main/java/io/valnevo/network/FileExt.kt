/*
 * Unpacks a ZIP archive into a folder and packs files into ZIP entries. unzip skips entries whose
 * resolved path escapes the target folder, creates parent folders and copies file entries;
 * File.zip creates a sibling archive and writes through the list overloads.
 */
package io.valnevo.network

import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

fun File.unzip(unzipLocationRoot: File? = null) {
    // The default target is a sibling folder named after the archive, so /a/logs.zip unpacks into
    // /a/logs.
    val rootFolder =
        unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
    if (!rootFolder.exists()) rootFolder.mkdirs()
    ZipFile(this).use { zip ->
        zip
            .entries()
            .asSequence()
            .map { ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name)) }
            // skip entries whose path would land outside the target folder
            .filter { it.output.canonicalPath.startsWith(rootFolder.canonicalPath + File.separator) }
            .map { it.apply { output.parentFile?.run { if (!exists()) mkdirs() } } }
            .filter { !it.entry.isDirectory }
            .forEach { (entry, destFile) ->
                zip.getInputStream(entry).use { input -> destFile.outputStream().use { output -> input.copyTo(output) } }
            }
    }
}

fun File.zip(): File? {
    val zipFile = File(this.parent, "${this.name}.gz")

    // Returns null if a file with the archive name already exists, so an earlier archive is never
    // overwritten.
    if (!zipFile.createNewFile()) {
        Timber.d("Не получилось создать файл $zipFile с архивом логов")
        return null
    }
    zip(zipFile, listOf(this))

    return zipFile
}

/**
 * Entries are named by file name alone, without folders, and the caller must close the stream.
 */
fun zip(outStream: ZipOutputStream, files: List<File>) = files.forEach { file ->
    outStream.putNextEntry(ZipEntry(file.name))
    file.inputStream().buffered().use { origin -> origin.copyTo(outStream) }
}

fun zip(zipFile: File, files: List<File>) {
    ZipOutputStream(BufferedOutputStream(zipFile.outputStream())).use { outStream ->
        zip(outStream, files)
    }
}
