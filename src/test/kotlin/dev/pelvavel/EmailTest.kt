/*
 * Checks binding, removing and recovering an e-mail address through an SMTP receiver on the local
 * port set in mailConfig. A player command makes the plug-in send a mail, the mail console line
 * prints the next mail received, and mailedCode takes the code from it. So the player's
 * confirmation line must be expected before mailedCode is called. Failed recovery codes are
 * counted both per player and per address.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import kotlin.test.Test
import kotlin.test.assertEquals

class EmailTest {

    /**
     * Allows five failed attempts per address and twenty joins per address per ten seconds. The
     * ten-second resend cooldown is what the second /email set runs into.
     */
    private val mailConfig = config("""
        security: {brute-force: {max-attempts-per-ip: 5}, antibot: {max-joins-per-ip-per-10s: 20}}
        email:
          enabled: true
          resend-cooldown-seconds: 10
          smtp: {host: 127.0.0.1, port: 3025, security: NONE, from: login@server.test}
        """)

    /** Reads the next mail to [to] from the SMTP stand-in, once the player was told it is sent; returns its code. */
    private fun mailedCode(s: StandInServer, to: String, subject: String): String {
        s.send("mail")
        val mail = s.expect("[mail -> $to] Minecraft Server: $subject |")
        // Takes the six digits after "is: " in the mail line; !! fails the test when there are
        // none.
        return Regex("is: (\\d{6})").find(mail)!!.groupValues[1]
    }

    @Test
    fun `bind an e-mail with a code, the cooldown, and remove it`() {
        StandInServer(mailConfig).use { s ->
            s.register("Alice")
            // The two tab replies arrive in send order: /email re offers remove and recovery, and
            // /recovery re offers nothing.
            s.send("tab Alice /email re", "tab Alice /recovery re")
            assertEquals("[Alice tab] remove, recovery", s.expect("[Alice tab]"))
            assertEquals("[Alice tab] ", s.expect("[Alice tab]"))
            s.send("say Alice /email set not-an-address")
            s.expect("[Alice] [Login+] That is not a valid e-mail address.")
            s.send("say Alice /email set alice@example.org")
            s.expect("[Alice] [Login+] A code was sent to a***@example.org.")
            val code = mailedCode(s, "alice@example.org", "confirm your e-mail address")
            s.send("say Alice /email confirm 000000")
            s.expect("[Alice] [Login+] Wrong or expired code.")
            s.send("say Alice /email confirm $code")
            s.expect("[Alice] [Login+] Your e-mail address is saved.")
            // This is sent inside the ten-second cooldown of the first mail, so it is refused.
            s.send("say Alice /email set alice2@example.org")
            s.expect("[Alice] [Login+] Please wait before asking for another e-mail.")
            s.send("say Alice /email remove wrong-password")
            s.expect("[Alice] [Login+] Wrong password.")
            s.send("say Alice /email remove $PASSWORD")
            s.expect("[Alice] [Login+] Your e-mail address was removed.")
            s.send("say Alice /email remove $PASSWORD")
            s.expect("[Alice] [Login+] No e-mail address is bound to this account.")
        }
    }

    @Test
    fun `recovery by a mailed code, with 2FA still asked and wrong codes counted`() {
        StandInServer(mailConfig).use { s ->
            for ((name, ip) in listOf("Alice" to "10.0.1.1", "Bob" to "10.0.1.2", "Carol" to "10.0.1.3", "Dave" to "10.0.1.3")) {
                s.register(name, ip = ip)
            }
            s.setUpTotp("Bob")
            s.send("quit Alice", "quit Bob", "quit Carol", "quit Dave", "wait 0.3")
            // Gives every account an e-mail address built from its lower-case name, written
            // straight into the database so no confirmation is needed.
            s.sql { c -> c.createStatement().executeUpdate("UPDATE lp_accounts SET email = name_lower || '@example.org'") }

            s.send("join Alice 10.0.1.1", "say Alice /recovery")
            s.expect("[Alice] [Login+] A recovery code was sent to a***@example.org.")
            val code = mailedCode(s, "alice@example.org", "password recovery")
            s.send("say Alice /recovery 000000 Nw9\$kT4mZr Nw9\$kT4mZr")
            s.expect("[Alice] [Login+] Wrong or expired code.")
            s.send("say Alice /recovery $code Nw9\$kT4mZr Nw9\$kT4mZr")
            s.expect("[Alice] [Login+] Your password was reset.")
            s.send("quit Alice", "join Alice 10.0.1.1", "say Alice /login Nw9\$kT4mZr")
            s.expect("[Alice] [Login+] Logged in.")

            s.send("join Bob 10.0.1.2", "say Bob /recovery")
            s.expect("[Bob] [Login+] A recovery code was sent")
            s.send("say Bob /recovery ${mailedCode(s, "bob@example.org", "password recovery")} Nw9\$kT4mZr Nw9\$kT4mZr")
            s.expect("[Bob] [Login+] Your password was reset.")
            // The reset password still leads to the authenticator prompt, because Bob has TOTP set
            // up.
            s.expect("[Bob] [Login+] Enter the code from your authenticator app")

            s.send("join Carol 10.0.1.3", "say Carol /recovery")
            s.expect("[Carol] [Login+] A recovery code was sent")
            mailedCode(s, "carol@example.org", "password recovery")
            // Three wrong codes kick Carol for too many failed attempts, and those three also
            // count against the shared address.
            for (i in 1..3) s.send("say Carol /recovery 00000$i Nw9\$kT4mZr Nw9\$kT4mZr")
            s.expect("[Carol kicked] Too many failed attempts.")
            s.send("join Dave 10.0.1.3", "say Dave /recovery")
            s.expect("[Dave] [Login+] A recovery code was sent")
            mailedCode(s, "dave@example.org", "password recovery")
            // Two more failures from the same address make 3 + 2 = 5, the max-attempts-per-ip in
            // mailConfig, so Dave is kicked with the address lock-out message.
            s.send("say Dave /recovery 000001 Nw9\$kT4mZr Nw9\$kT4mZr", "say Dave /recovery 000002 Nw9\$kT4mZr Nw9\$kT4mZr")
            s.expect("[Dave kicked] Too many failed logins from your address. Try again in 10 minutes.")
        }
    }

    @Test
    fun `with e-mail disabled the commands say so`() {
        StandInServer(config("email: {enabled: false}")).use { s ->
            s.register("Alice")
            s.send("say Alice /email set alice@example.org")
            s.expect("[Alice] [Login+] E-mail is not available on this server.")
            // The logout comes first because recovery is asked for while logged out; recovery too
            // reports that e-mail is unavailable.
            s.send("say Alice /logout", "say Alice /recovery")
            s.expect("[Alice] [Login+] E-mail is not available on this server.")
        }
    }
}
