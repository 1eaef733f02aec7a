/*
 * Checks that the running app is signed with an expected certificate. The constructor hashes the
 * package's first signing certificate with SHA-1 and hex-encodes the digest. validSignature
 * compares that text with a fixed hex string and throws IllegalStateException on mismatch. Any
 * failure while reading or hashing throws the same exception.
 */
package io.valnevo.utils.signature

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

class Signature(context: Context) {
    private val hexRelease: StringBuilder = StringBuilder()
        .append("d")
        .append("3")
        .append("a")
        .append("1")
        .append("f")
        .append("5")
        .append("9")
        .append("2")
        .append("0")
        .append("e")
        .append("e")
        .append("d")
        .append("d")
        .append("9")
        .append("1")
        .append("7")
        .append("b")
        .append("a")
        .append("6")
        .append("4")
        .append("f")
        .append("2")
        .append("6")
        .append("7")
        .append("0")
        .append("3")
        .append("8")
        .append("7")
        .append("3")
        .append("7")
        .append("2")
        .append("6")
        .append("8")
        .append("8")
        .append("b")
        .append("2")
        .append("3")
        .append("e")
        .append("a")
        .append("9")
    private val hexString: StringBuilder

    init {
        var hex = StringBuilder()
        try {
            val me: PackageManager = context.packageManager
            val packageInfo = me.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val sigs: Array<out android.content.pm.Signature>? = packageInfo.signatures
            val sha1 = MessageDigest.getInstance("SHA1")
            // An empty signature array makes first() throw, and a null array leaves cert null so
            // digest throws; both end in the catch below.
            val cert = sigs?.first()?.toByteArray()
            val publickey: ByteArray? = sha1.digest(cert)
            if (publickey != null) {
                for (b in publickey) {
                    // The 0xff mask drops the sign of negative bytes, and OR-ing 0x100 forces
                    // three hex digits so substring keeps two with a leading zero. For example,
                    // byte 0x0A gives "10a" and then "0a".
                    val appendString = Integer.toHexString((b.toInt() and 0xff) or 0x100).substring(1, 3)
                    hex.append(appendString)
                }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Application invalid")
        }
        hexString = hex
    }

    fun validSignature() {
        // Compared as strings, so the case of the hex letters matters; the computed digest is
        // always lowercase.
        if (hexString.toString() != hexRelease.toString()) {
            throw IllegalStateException("Application invalid")
        }
    }
}
