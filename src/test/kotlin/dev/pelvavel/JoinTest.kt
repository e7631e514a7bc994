/*
 * Starts with three old backups and a short login timeout. It checks that start-up backs up the
 * accounts and prunes old copies. It also checks that an unregistered player is held, blinded,
 * with chat, most commands and every listed event blocked, until the timeout kicks them, while the
 * registered Bob plays freely.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.config
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JoinTest {

    @Test
    fun `an unknown player is held until the login timeout kicks them`() {
        // Three empty files named like earlier backups, one per day.
        val old = (1..3).map { "plugins/PelvaVel/backups/accounts-2000-01-0$it-000000.db" to "" }.toTypedArray()
        StandInServer(
            config("""
                storage: {backup: {keep: 2}}
                security: {login: {timeout-seconds: 10, reminder-interval-seconds: 4}}
                protection: {allowed-commands: [help]}
                """),
            *old,
        ).use { s ->
            val data = File(s.dir, "plugins/PelvaVel")
            s.expect("Backed up the account database")
            assertTrue(File(data, "accounts.db").isFile)
            // Three old backups plus the new one make four. With keep 2, only the newest old file
            // and the new one stay, and the map folds the new file's timestamped name to new.
            assertEquals(listOf("accounts-2000-01-03-000000.db", "new"),
                File(data, "backups").list()!!.sorted().map { if (it.startsWith("accounts-2000")) it else "new" })

            s.register("Bob")
            s.send("join Alice 10.1.1.1")
            s.expect("[Alice] [Login+] Welcome! Register with /register <password> <password>")
            s.expect("[Alice title] Welcome! | /register")
            // The move does not stick: where still reports 0.5 64.0 0.5 rather than the target,
            // and the inventory is empty.
            s.send("say Alice hello", "move Alice 5 64 5", "where Alice", "inv Alice")
            s.expect("[Alice] [Login+] Log in before you chat.")
            s.expect("[Alice where] world 0.5 64.0 0.5 0.0 0.0 | effects: BLINDNESS")
            s.expect("[Alice inv] empty")
            for (event in listOf("break", "place", "interact", "air", "interactentity", "drop", "pickup", "click", "open", "damage",
                "attack", "target", "food")) {
                s.send("event Alice $event")
                s.expect("[Alice event] $event cancelled")
            }
            s.send("wait 1.1", "say Alice /spawn", "say Alice /help", "say Bob hi all")
            s.expect("[Alice] [Login+] Log in before you use commands.")
            s.expect("Alice issued server command: /help")
            s.expect("[Bob] <Bob> hi all")
            s.send("event Bob break", "event Bob air")
            s.expect("[Bob event] break allowed")
            s.expect("[Bob event] air allowed")
            // printed searches all output so far, so none of these lines may have appeared at any
            // point.
            assertFalse(s.printed(Regex("Alice issued server command: /spawn|<Alice>|\\[Alice] <Bob>")))
            s.expect("[Alice actionbar] Time left to log in: ")
            // Allows 15 seconds for the kick that the 10-second timeout should bring.
            s.expect("[Alice kicked] You took too long to log in.", 15)
            assertTrue(s.printed(Regex("\\[Alice] \\[Login\\+] Register with /register")))
        }
    }
}
