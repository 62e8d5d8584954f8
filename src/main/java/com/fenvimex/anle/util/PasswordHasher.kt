package com.fenvimex.anle.util

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Passwords are stored as "pbkdf2:<salt>:<hash>" (hex), a salted PBKDF2 hash, never as typed.
 * PBKDF2WithHmacSHA1 is the variant every supported API level (24+) has. A stored value without
 * the prefix is a password saved before hashing and is compared as it is.
 */
object PasswordHasher {
    private const val PREFIX = "pbkdf2:"
    private const val ITERATIONS = 100_000

    fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return PREFIX + salt.toHex() + ":" + derive(password, salt).toHex()
    }

    fun matches(password: String, stored: String): Boolean {
        if (!stored.startsWith(PREFIX)) return stored == password
        val (salt, hash) = stored.removePrefix(PREFIX).split(":").map { hex -> hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
        return MessageDigest.isEqual(derive(password, salt), hash)
    }

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
