/*
 * Gives two string helpers: a SHA-1 hash as unpadded Base64, and a lookup of the first
 * name="value" attribute.
 */
package com.fenlerex.plugin.utils

import android.util.Base64
import java.security.MessageDigest

object TextUtils {
    fun encodePassword(password: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            val hashBytes = digest.digest(password.toByteArray())
            return Base64.encodeToString(hashBytes, Base64.NO_WRAP).trimEnd('=')
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun extractAttribute(source: String, attrName: String): String? {
        // Only the first match counts, and an empty quoted value never matches, so it gives null.
        val regex = Regex("${attrName}=\"([^\"]+)\"")
        return regex.find(source)?.groups?.get(1)?.value
    }
}
