/*
 * Checks a candidate password against the limits and toggles in Settings and stops at the first
 * failure. Length bounds come first, then the deny list and player-name checks. A password of at
 * least passphraseLength characters skips the character-class and sequence rules. The two private
 * helpers scan adjacent character pairs for repeats and runs.
 */
package dev.pelvavel.auth

import dev.pelvavel.config.Settings

/**
 * Validates a new password against the configured rules. Returns a [Violation]
 * describing the first broken rule (carrying the message key + placeholders),
 * or `null` when the password is acceptable.
 */
object PasswordRules {

    class Violation(val key: String, vararg val repl: Pair<String, String>)

    fun check(password: String, playerName: String, s: Settings): Violation? {
        if (password.length < s.passwordMinLength) {
            return Violation("register.too-short", "min" to s.passwordMinLength.toString())
        }
        if (password.length > s.passwordMaxLength) {
            return Violation("register.too-long", "max" to s.passwordMaxLength.toString())
        }
        /**
         * The deny list is checked against the lowercased password, so only lowercase entries can
         * match.
         */
        if (s.deniedPasswords.contains(password.lowercase()) || password.equals(playerName, ignoreCase = true)) {
            return Violation("register.too-weak")
        }
        /**
         * Names shorter than 4 characters are ignored; for example, "Steve" blocks "mysteve12"
         * because the check ignores case.
         */
        if (playerName.length >= 4 &&
            password.length < s.passphraseLength &&
            password.lowercase().contains(playerName.lowercase())
        ) {
            return Violation("register.too-weak")
        }
        // Passphrases skip the character-class rules below.
        if (password.length >= s.passphraseLength) return null

        if (s.requireUppercase && password.none { it.isUpperCase() }) {
            return Violation("register.need-uppercase")
        }
        if (s.requireSymbol && password.all { it.isLetterOrDigit() }) {
            return Violation("register.need-symbol")
        }
        if (s.blockSequences && (hasRepeatedRun(password) || hasSequentialRun(password))) {
            return Violation("register.too-simple")
        }
        return null
    }

    private fun hasRepeatedRun(password: String): Boolean {
        var run = 1
        for (i in 1 until password.length) {
            // The run resets on any change, so "aab1" peaks at 2 and passes while "xaaa" reaches 3
            // and fails.
            run = if (password[i] == password[i - 1]) run + 1 else 1
            if (run >= 3) return true
        }
        return false
    }

    private fun hasSequentialRun(password: String): Boolean {
        val lower = password.lowercase()
        var asc = 1
        var desc = 1
        for (i in 1 until lower.length) {
            // This compares character codes, so a step of plus or minus 1 continues a run; "abcd"
            // or "4321" reaches 4 and fails, while "abc" stops at 3.
            val diff = lower[i] - lower[i - 1]
            asc = if (diff == 1) asc + 1 else 1
            desc = if (diff == -1) desc + 1 else 1
            if (asc >= 4 || desc >= 4) return true
        }
        return false
    }
}
