package dev.pelvavel.security

import dev.pelvavel.PelvaVel
import dev.pelvavel.auth.Passwords
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Protects stored secrets with a key kept in the data folder (`secret.key`): TOTP secrets are
 * encrypted at rest, backup codes are stored as peppered digests.
 *
 * AES-CTR keeps the ciphertext as long as the secret, so an encrypted 32-character TOTP secret
 * still fits the 64-character column.
 */
class Secrets(private val plugin: PelvaVel) {

    private var aesKey: SecretKeySpec? = null
    private var pepper: ByteArray? = null
    private val random = SecureRandom()

    /** False when the key could not be read or created; secrets are then stored as they are. */
    val available: Boolean get() = aesKey != null

    init {
        val file = File(plugin.dataFolder, "secret.key")
        try {
            val key = if (file.exists()) {
                Base64.getDecoder().decode(file.readText().trim())
            } else {
                ByteArray(KEY_BYTES).also { random.nextBytes(it) }.also { bytes ->
                    plugin.dataFolder.mkdirs()
                    file.writeText(Base64.getEncoder().encodeToString(bytes))
                    // Readable by the server's own user only.
                    file.setReadable(false, false); file.setReadable(true, true)
                }
            }
            check(key.size == KEY_BYTES) { "secret.key has ${key.size} bytes instead of $KEY_BYTES" }
            aesKey = SecretKeySpec(key.copyOfRange(0, 32), "AES")
            pepper = key.copyOfRange(32, KEY_BYTES)
        } catch (t: Throwable) {
            plugin.logger.severe("Could not load ${file.path} ($t) - TOTP secrets will be stored unencrypted.")
        }
    }

    fun isEncrypted(value: String): Boolean = value.startsWith(ENCRYPTED)

    /** Null stays null; without a key, or when already encrypted, the value is returned unchanged. */
    fun encrypt(plain: String?): String? {
        val key = aesKey
        if (plain == null || key == null || isEncrypted(plain)) return plain
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(nonce + ByteArray(4)))
        return ENCRYPTED + Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Plaintext (not yet migrated) values pass through. An encrypted value without its key throws,
     * so the account fails to load instead of losing its second factor.
     */
    fun decrypt(stored: String?): String? {
        if (stored == null || !isEncrypted(stored)) return stored
        val key = aesKey ?: throw IllegalStateException("An encrypted TOTP secret cannot be read without secret.key")
        val raw = Base64.getDecoder().decode(stored.removePrefix(ENCRYPTED))
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(raw.copyOfRange(0, NONCE_BYTES) + ByteArray(4)))
        return String(cipher.doFinal(raw, NONCE_BYTES, raw.size - NONCE_BYTES), Charsets.UTF_8)
    }

    /** Digest of a backup code, keyed with the pepper; the legacy digest when there is no key. */
    fun digest(code: String): String {
        val key = pepper ?: return legacyDigest(code)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return DIGEST + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(normalize(code).toByteArray()))
    }

    /** The older, unkeyed form: the SHA-256 hex of the code. */
    fun legacyDigest(code: String): String = Passwords.sha256Hex(normalize(code))

    fun isLegacyDigest(stored: String): Boolean = !stored.startsWith(DIGEST)

    /** Compares against every entry, so the time taken does not tell where a match was. */
    fun containsConstantTime(stored: List<String>, candidate: String): Boolean {
        var found = false
        for (s in stored) found = found or MessageDigest.isEqual(s.toByteArray(), candidate.toByteArray())
        return found
    }

    /** Backup codes are upper case; surrounding spaces and case as typed do not matter. */
    private fun normalize(code: String) = code.trim().uppercase()

    private companion object {
        const val KEY_BYTES = 64
        const val NONCE_BYTES = 12
        const val ENCRYPTED = "enc:"
        const val DIGEST = "h1:"
    }
}
