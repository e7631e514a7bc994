package dev.pelvavel.auth

import com.password4j.Argon2Function
import com.password4j.BcryptFunction
import com.password4j.Password
import com.password4j.types.Argon2
import java.security.MessageDigest

/**
 * Password hashing / verification. Native hashes use Argon2id; legacy hashes
 * (BCrypt/SHA256, AuthMe-compatible) are recognised from the hash format.
 */
object Passwords {

    /**
     * Salt length and output length are in bytes.
     */
    private const val SALT_LENGTH = 16
    private const val HASH_LENGTH = 32

    /** Hashes [password] with the given Argon2id cost. */
    fun hash(password: String, memoryKib: Int, iterations: Int, parallelism: Int): String =
        Password.hash(password).addRandomSalt(SALT_LENGTH)
            .with(Argon2Function.getInstance(memoryKib, iterations, parallelism, HASH_LENGTH, Argon2.ID))
            .result

    /** Verifies [password] against a stored [hash] (Argon2id, BCrypt, or legacy SHA256). */
    fun verify(password: String, hash: String): Boolean = try {
        when {
            hash.startsWith("\$argon2") ->
                Password.check(password, hash).with(Argon2Function.getInstanceFromHash(hash))
            // Covers every BCrypt prefix that starts with "$2", such as "$2a" and "$2y".
            hash.startsWith("\$2") ->
                Password.check(password, hash).with(BcryptFunction.getInstanceFromHash(hash))
            hash.startsWith("\$SHA\$") -> verifyAuthMeSha(password, hash)
            else -> false
        }
    } catch (t: Throwable) {
        // Malformed or unreadable hashes count as a failed match instead of throwing to the
        // caller.
        false
    }

    /** True when [hash] is in a format this build can verify at all. */
    fun isSupported(hash: String): Boolean =
        hash.startsWith("\$argon2") || hash.startsWith("\$2") || hash.startsWith("\$SHA\$")

    /** True when [hash] is not an Argon2 hash. */
    fun isLegacy(hash: String): Boolean = !hash.startsWith("\$argon2")

    /** Verifies AuthMe's salted SHA256 format (`$SHA$salt$sha256(sha256(pw)+salt)`). */
    private fun verifyAuthMeSha(password: String, hash: String): Boolean {
        // "$SHA$salt$hex" splits into "", "SHA", salt and hex, so a valid hash has exactly 4
        // parts.
        val parts = hash.split('$')
        if (parts.size != 4) return false
        val expected = sha256Hex(sha256Hex(password) + parts[2])
        // Constant-time compare; the stored hex is lowercased because sha256Hex only emits
        // lowercase digits.
        return MessageDigest.isEqual(expected.toByteArray(), parts[3].lowercase().toByteArray())
    }

    fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        val sb = StringBuilder(digest.size * 2)
        for (byte in digest) {
            // High nibble first, then low, giving 64 lowercase hex characters for SHA-256.
            sb.append(Character.forDigit(byte.toInt() shr 4 and 0xF, 16))
            sb.append(Character.forDigit(byte.toInt() and 0xF, 16))
        }
        return sb.toString()
    }
}
