/*
 * Generates base32 TOTP secrets, builds otpauth URIs for authenticator apps, and checks 6-digit
 * codes by recomputing HMAC-SHA1 codes for the current 30-second counter and its neighbours.
 * base32 and debase32 share one alphabet, so a generated secret decodes back to its own bytes.
 */
package dev.pelvavel.twofactor

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Minimal RFC 6238 TOTP (HmacSHA1, 30s, 6 digits) + base32. */
object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private val random = SecureRandom()

    fun generateSecret(): String {
        // 20 random bytes are 160 bits, which encode to exactly 32 base32 characters with no
        // leftover bits.
        val bytes = ByteArray(20).also { random.nextBytes(it) }
        return base32(bytes)
    }

    /** Validates [input] against [secret] within ±[driftWindows] 30s windows. */
    fun verify(secret: String, input: String, driftWindows: Int = 1): Boolean {
        val code = input.trim().replace(" ", "")
        // Spaces are stripped first, so "123 456" passes; anything other than exactly six digits
        // fails.
        if (!code.matches(Regex("\\d{6}"))) return false
        // Counter is whole 30-second steps since the epoch, so 95 seconds gives 3; with
        // driftWindows 1, counters 2, 3 and 4 are tried.
        val now = System.currentTimeMillis() / 1000 / 30
        for (i in -driftWindows..driftWindows) {
            if (codeAt(secret, now + i) == code) return true
        }
        return false
    }

    /** otpauth URI (issuer + account) for QR / manual entry. */
    fun otpauthUrl(issuer: String, account: String, secret: String): String {
        val label = "$issuer:$account".urlEncode()
        return "otpauth://totp/$label?secret=$secret&issuer=${issuer.urlEncode()}&digits=6&period=30"
    }

    fun codeAt(secret: String, counter: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(debase32(secret), "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // The low nibble of the last hash byte picks a 4-byte window, so 0x5c gives offset 12 and
        // reads bytes 12 to 15 of the 20-byte hash; masking the top bit keeps the value
        // non-negative.
        val off = hash[hash.size - 1].toInt() and 0x0f
        val bin = ((hash[off].toInt() and 0x7f) shl 24) or
                ((hash[off + 1].toInt() and 0xff) shl 16) or
                ((hash[off + 2].toInt() and 0xff) shl 8) or
                (hash[off + 3].toInt() and 0xff)
        // Keeps the last six digits, zero-padded, so 1234567890 becomes "567890" and 42 becomes
        // "000042".
        return "%06d".format(Locale.ROOT, bin % 1_000_000)
    }

    private fun base32(data: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 0x1f])
                bits -= 5
            }
        }
        // The leftover 1 to 4 bits are left-aligned into one final character; no padding is added.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1f])
        return out.toString()
    }

    private fun debase32(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in s.trim().uppercase(Locale.ROOT).replace(" ", "").replace("=", "")) {
            val v = ALPHABET.indexOf(c)
            // Characters outside the alphabet are ignored, and any final group of fewer than 8
            // bits is dropped.
            if (v < 0) continue
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return out.toByteArray()
    }

    /**
     * Turns + into %20, because URLEncoder writes spaces as + in form encoding.
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
