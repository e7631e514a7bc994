/*
 * Checks the messages the plug-in sends on the proxy channel, printed as proxy lines. It also
 * checks premium auto-login on an online-mode server with the API lookup turned off.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import kotlin.test.Test
import kotlin.test.assertTrue

class ProxyAndPremiumTest {

    @Test
    fun `the proxy hears of joins, logins and logouts, and whois is answered`() {
        StandInServer("spigot.yml" to "settings:\n  bungeecord: true\n").use { s ->
            assertTrue(s.printed(Regex("WARNING]: \\[PelvaVel] Proxy forwarding: BungeeCord/Waterfall legacy.")))
            s.send("join Alice")
            // The first LOGOUT after the join carries the player's uuid, and the later LOGIN and
            // LOGOUT lines must repeat it.
            val uuid = s.expect("[proxy <- Alice] LOGOUT ").substringAfter("LOGOUT ")
            // whois is answered with the current state, which is still LOGOUT.
            s.send("whois Alice")
            s.expect("[proxy <- Alice] LOGOUT $uuid")
            s.send("say Alice /register $PASSWORD $PASSWORD")
            s.expect("[proxy <- Alice] LOGIN $uuid")
            // The premium flag is sent with the name in lower case.
            s.expect("[proxy <- Alice] PREMIUM alice false")
            s.send("say Alice /logout")
            s.expect("[proxy <- Alice] LOGOUT $uuid")
        }
    }

    @Test
    fun `a premium account with a verified connection is logged in automatically`() {
        val uuid = "6a7b1c2d-3e4f-4a5b-8c6d-7e8f9a0b1c2d"
        StandInServer(
            config("premium: {enabled: true, verify-with-mojang-api: false}"),
            "server.properties" to "online-mode=true\n",
        ).use { s ->
            assertTrue(s.printed(Regex("Connections are Mojang-verified")))
            s.send("join Alice 127.0.0.1 $uuid", "say Alice /register $PASSWORD $PASSWORD")
            s.expect("[Alice] [Login+] Registered!")
            // /premium toggles. The first call marks the account premium, so the next join logs in
            // without a password; the second call clears the flag again.
            s.send("say Alice /premium")
            s.expect("[proxy <- Alice] PREMIUM alice true")
            s.expect("[Alice] [Login+] Your account is premium now")
            s.send("quit Alice", "wait 0.3", "join Alice 127.0.0.1 $uuid")
            s.expect("[Alice] [Login+] Premium account recognised - you are logged in.")
            s.send("say Alice /premium")
            s.expect("[Alice] [Login+] Your account is no longer premium.")
            s.send("quit Alice", "wait 0.3", "join Alice 127.0.0.1 $uuid")
            s.expect("[Alice] [Login+] Welcome back! Log in")
        }
    }
}
