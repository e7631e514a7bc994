/*
 * Checks refusals made while a player joins, before any login: name rules, name case, a duplicate
 * online name, a uuid mismatch, join bursts and a per-address online cap.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.config
import kotlin.test.Test

class PreLoginTest {

    @Test
    fun `a bad name, and a registered name in the wrong case, twice online, or with another uuid are refused`() {
        StandInServer(config("security: {kick-on-uuid-mismatch: true}")).use { s ->
            s.send("join Bad!Name")
            s.expect("[Bad!Name kicked] Your name contains characters that are not allowed.")
            s.register("Alice")
            s.send("join alice")
            s.expect("[alice kicked] This name is registered as Alice. Join with exactly that name.")
            // Alice is still online from register, so this second join is refused.
            s.send("join Alice 10.0.0.2")
            s.expect("[Alice kicked] A player with this name is already online.")
            // Rejoins with an explicit uuid other than the one Alice registered under; the plain
            // rejoin after it succeeds.
            s.send("quit Alice", "join Alice 10.0.0.2 6a7b1c2d-3e4f-4a5b-8c6d-7e8f9a0b1c2d")
            s.expect("[Alice kicked] This name belongs to another account.")
            s.send("join Alice 10.0.0.2")
            s.expect("[Alice] [Login+] Welcome back!")
        }
    }

    @Test
    fun `a join burst keeps new names out while registered ones join, and an address has an online cap`() {
        // With three joins allowed per ten seconds, Alice, Bob and Carol use up the allowance.
        // Dave's new name is then refused, while the registered Alice still gets in.
        StandInServer(config("security: {antibot: {max-joins-per-10s: 3, max-online-per-ip: 2}}")).use { s ->
            s.register("Alice", ip = "10.0.0.1")
            s.send("quit Alice", "join Bob 10.0.0.2", "join Carol 10.0.0.3")
            s.expect("[Carol] [Login+] Welcome! Register")
            s.send("join Dave 10.0.0.4")
            s.expect("[Dave kicked] The server is refusing new players for a while.")
            s.send("join Alice 10.0.0.1")
            s.expect("[Alice] [Login+] Welcome back!")
        }
        StandInServer(config("security: {antibot: {max-online-per-ip: 2}}")).use { s ->
            s.send("join Bob 10.0.0.5", "join Carol 10.0.0.5", "join Dave 10.0.0.5")
            s.expect("[Dave kicked] Too many players are online from your address.")
        }
    }
}
