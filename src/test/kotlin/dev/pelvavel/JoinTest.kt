package dev.pelvavel

import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JoinTest {

    @Test
    fun `an unknown player is held until the login timeout kicks them`() {
        StandInServer(StandInServer.config("security: {login: {timeout-seconds: 10}}")).use { s ->
            val data = File(s.dir, "plugins/PelvaVel")
            s.expect("Backed up the account database")
            assertTrue(File(data, "accounts.db").isFile)
            assertTrue(File(data, "backups").list()!!.any { it.endsWith(".db") })

            s.send("join Alice 10.1.1.1")
            s.expect("[Alice] [Login+] Welcome! Register with /register <password> <password>")
            s.expect("[Alice title] Welcome! | /register")
            s.send("say Alice hello", "move Alice 5 64 5", "event Alice break", "where Alice", "inv Alice")
            s.expect("[Alice] [Login+] Log in before you chat.")
            s.expect("[Alice event] break cancelled")
            s.expect("[Alice where] world 0.5 64.0 0.5 0.0 0.0 | effects: BLINDNESS")
            s.expect("[Alice inv] empty")
            s.send("wait 1.1", "say Alice /spawn", "where Alice")
            s.expect("[Alice] [Login+] Log in before you use commands.")
            s.expect("[Alice where]")
            assertFalse(s.printed(Regex("Alice issued server command|<Alice>")))
            s.expect("[Alice kicked] You took too long to log in.", 15)
        }
    }
}
