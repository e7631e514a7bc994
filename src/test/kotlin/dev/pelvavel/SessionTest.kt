/*
 * Checks that a session resumes by address, and that sessions and a held player's stashed items
 * outlast a clean stop and a kill across three starts on one folder.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import kotlin.test.Test

class SessionTest {

    private val sessions = config("session: {enabled: true}")

    @Test
    fun `a rejoin from the same address resumes the session, another address logs in`() {
        StandInServer(sessions).use { s ->
            s.register("Alice", ip = "10.0.0.9")
            // A rejoin after half a second from the registering address resumes the session; a
            // join from another address must log in.
            s.send("quit Alice", "wait 0.5", "join Alice 10.0.0.9")
            s.expect("[Alice] [Login+] Welcome back - your session was resumed.")
            s.expect("[Alice title] Welcome back! | Session resumed")
            s.send("quit Alice", "join Alice 10.0.0.10")
            s.expect("[Alice] [Login+] Welcome back! Log in with /login <password>")
        }
    }

    @Test
    fun `live sessions survive a stop, and a stash survives a crash`() {
        val first = StandInServer(sessions)
        first.register("Alice", ip = "10.0.0.9")
        first.register("Bob", ip = "10.0.0.11")
        // Bob logs out holding five diamonds and inv then shows an empty inventory, so the items
        // are stashed while he is held.
        first.send("give Bob DIAMOND 5", "say Bob /logout", "inv Bob")
        first.expect("[Bob inv] empty")
        first.stop()
        // Only Alice's session is stored, because Bob had logged out.
        first.expect("Stored 1 session(s) before shutdown.")

        StandInServer(dir = first.dir).use { s ->
            s.send("join Alice 10.0.0.9")
            s.expect("[Alice] [Login+] Welcome back - your session was resumed.")
            // Bob is still held, his diamonds stashed, when the process dies.
            s.send("join Bob 10.0.0.11")
            s.expect("[Bob] [Login+] Welcome back! Log in")
            // kill ends the process without a shutdown. The close from use then returns at once,
            // since stop checks isAlive first.
            s.kill()
        }
        StandInServer(dir = first.dir).use { s ->
            s.send("join Bob 10.0.0.11", "say Bob /login $PASSWORD")
            s.expect("[Bob] [Login+] Logged in.")
            s.send("inv Bob")
            s.expect("[Bob inv] 0:DIAMOND x5")
        }
    }
}
