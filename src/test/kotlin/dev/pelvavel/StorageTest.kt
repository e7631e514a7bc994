/*
 * Registers a player, sets up TOTP and fails a login on one start, then reads audit.log and the
 * account row after the stop. Finally it plants a plaintext secret to check that a restart
 * encrypts it.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.totpCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StorageTest {

    @Test
    fun `the audit log, encrypted TOTP secrets, digested backup codes and the plaintext migration`() {
        val first = StandInServer()
        first.register("Alice")
        val (secret, backupCodes) = first.setUpTotp("Alice")
        // The wrong password after the logout produces the LOGIN_FAIL entry.
        first.send("say Alice /logout", "say Alice /login wrong-password")
        first.expect("[Alice] [Login+] Wrong password.")
        first.stop()

        val audit = File(first.dir, "plugins/PelvaVel/audit.log").readText()
        for (event in listOf("REGISTER Alice", "LOGIN_OK Alice", "2FA_ENABLED Alice method=totp", "LOGIN_FAIL Alice")) {
            assertTrue(audit.contains(event), "audit.log lacks $event:\n$audit")
        }
        val (stored, codes) = first.sql { c ->
            c.createStatement().executeQuery("SELECT totp_secret, backup_codes FROM lp_accounts").use { it.next(); it.getString(1) to it.getString(2) }
        }
        // The stored secret must be prefixed enc:, must not contain the plain secret, and must
        // stay within 64 characters.
        assertTrue(stored.startsWith("enc:") && !stored.contains(secret) && stored.length <= 64)
        assertEquals(8, codes.split(',').size)
        // Each of the eight codes is stored with an h1: prefix, and the first code shown appears
        // nowhere in the stored text.
        assertTrue(codes.split(',').all { it.startsWith("h1:") } && !codes.contains(backupCodes[0]))

        // A plaintext secret found in the database is encrypted at the next start.
        first.sql { c -> c.prepareStatement("UPDATE lp_accounts SET totp_secret = ?").use { it.setString(1, secret); it.executeUpdate() } }
        StandInServer(dir = first.dir).use { s ->
            assertTrue(s.printed(Regex("Encrypted 1 TOTP secret\\(s\\) that were stored in plaintext.")))
            s.send("join Alice", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] Enter the code from your authenticator app")
            s.send("say Alice /2fa ${totpCode(secret)}")
            s.expect("[Alice] [Login+] Logged in.")
            // A code made from the plain secret still logs in, and the column is stored encrypted
            // again afterwards.
            assertTrue(s.sql { c -> c.createStatement().executeQuery("SELECT totp_secret FROM lp_accounts").use { it.next(); it.getString(1) } }.startsWith("enc:"))
        }
    }
}
