/*
 * Drives a scripted server session. send feeds lines such as join, say, give, move, inv, where and
 * quit, and expect names the output that should follow. printed searches everything the console
 * showed. The tests cover the whole password life cycle, the hiding of auth commands from the
 * console log, and the per-connection and per-address limits on wrong passwords.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AccountTest {

    @Test
    fun `register, log in, log out, change the password and unregister, hidden from the console`() {
        StandInServer().use { s ->
            s.send("join Alice", "say Alice /register short short")
            // "short" falls below the 10-character minimum named in the message.
            s.expect("[Alice] [Login+] The password needs at least 10 characters.")
            // Uses the /reg alias; the second password differs by a trailing x.
            s.send("say Alice /reg $PASSWORD ${PASSWORD}x")
            s.expect("[Alice] [Login+] The passwords do not match.")
            s.send("say Alice /register $PASSWORD $PASSWORD")
            s.expect("[Alice] [Login+] Registered! You are now logged in.")
            s.expect("[Alice title] Welcome! |")
            s.expect("[Alice] Welcome, Alice! Have a good game.")

            // Inventory and location are stashed at the login stage and come back after login.
            s.send("give Alice DIAMOND 3", "move Alice 10 70 10", "say Alice /logout", "inv Alice", "where Alice")
            s.expect("[Alice] [Login+] You are logged out.")
            s.expect("[Alice inv] empty")
            s.expect("[Alice where] world 0.5 64.0 0.5")
            s.send("say Alice /login wrong-password")
            // After one wrong password two attempts remain, so each connection gets three.
            s.expect("[Alice] [Login+] Wrong password. Attempts left: 2")
            s.send("say Alice /l $PASSWORD")
            s.expect("[Alice] [Login+] Logged in. Have fun!")
            s.send("inv Alice", "where Alice")
            s.expect("[Alice inv] 0:DIAMOND x3")
            s.expect("[Alice where] world 10.0 70.0 10.0")

            s.send("say Alice /changepassword wrong-password Nw9\$kT4mZr")
            s.expect("[Alice] [Login+] Wrong password.")
            s.send("say Alice /changepassword $PASSWORD Nw9\$kT4mZr")
            s.expect("[Alice] [Login+] Your password has been changed.")
            // A quit ends the session, so the rejoin needs the new password.
            s.send("quit Alice", "join Alice", "say Alice /login Nw9\$kT4mZr")
            s.expect("[Alice] [Login+] Logged in.")
            s.send("say Alice /unregister Nw9\$kT4mZr")
            s.expect("[Alice kicked] Your account was deleted.")
            s.send("join Alice")
            s.expect("[Alice] [Login+] Welcome! Register with")

            // /logout is not hidden. The regex's trailing space matches only commands typed with
            // arguments, under either their names or their aliases.
            assertTrue(s.printed(Regex("Alice issued server command: /logout")))
            assertFalse(s.printed(Regex("issued server command: /(reg|register|l|login|changepassword|unregister) ")))
        }
    }

    @Test
    fun `with hide-auth-commands off the console shows them`() {
        StandInServer(config("security: {hide-auth-commands-from-console: false}")).use { s ->
            s.register("Alice")
            // With hiding off, even the full password line reaches the console.
            assertTrue(s.printed(Regex("Alice issued server command: /register $PASSWORD $PASSWORD")))
        }
    }

    @Test
    fun `wrong passwords kick, and enough of them lock the address`() {
        StandInServer(config("security: {brute-force: {max-attempts-per-ip: 4}}")).use { s ->
            s.register("Alice", ip = "10.0.0.7")
            s.send("quit Alice", "join Alice 10.0.0.7")
            // Two wrong passwords leave 2 and then 1 attempts; the third, below, kicks.
            for (left in 2 downTo 1) s.send("say Alice /login wrong-$left").also { s.expect("Attempts left: $left") }
            s.send("say Alice /login wrong-0")
            s.expect("[Alice kicked] Too many failed attempts.")
            s.send("join Alice 10.0.0.7", "say Alice /login wrong-password-4")
            s.expect("[Alice kicked] Too many failed logins from your address. Try again in 10 minutes.")
            // The lock refuses the join itself, before any password is typed.
            s.send("join Alice 10.0.0.7")
            s.expect("[Alice kicked] Too many failed logins from your address. Try again in 10 minutes.")
            // Another address is not locked.
            s.send("join Alice 10.0.0.8")
            s.expect("[Alice] [Login+] Welcome back!")
        }
    }
}
