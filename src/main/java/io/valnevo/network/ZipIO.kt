/*
 * Pairs a zip archive entry with an output file.
 */
package io.valnevo.network

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO(val entry: ZipEntry, val output: File)
