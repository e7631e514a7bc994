/*
 * Drives a StandInServer through console lines to check the Telegram and Discord second factor,
 * the premium check against the Mojang profile API and the country filter. Each test builds a
 * server from YAML and sends scripted lines with send. It waits for printed output with expect,
 * whose returned line is cut up to recover codes. linkTelegram runs the setup command, reads the
 * LP- code and feeds it back as a Telegram message, then waits for the confirmations. loginCode
 * takes the six digits out of a bot's login-code message.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse

/** The jobs that reach Telegram, Discord, the Mojang profile API and the country look-up. */
class WebApisTest {

    /**
     * One config with both bots enabled, shared by the two bot tests.
     */
    private val bots = config("""
        security: {antibot: {max-joins-per-ip-per-10s: 20}}
        two-factor:
          telegram: {enabled: true, bot-token: '1000:test', bot-username: TestBot}
          discord: {enabled: true, bot-token: test-token}
        """)

    /** Links [chat] as the Telegram second factor of the logged-in [name]. */
    private fun linkTelegram(s: StandInServer, name: String, chat: String) {
        s.send("say $name /2fa setup telegram")
        // The setup reply carries LP- plus six digits; the regex cuts that out, and !! fails the
        // test if the matched line lacks it.
        val code = Regex("LP-\\d{6}").find(s.expect("[$name] [Login+] Send LP-"))!!.value
        s.send("tg $chat $code")
        s.expect("[telegram -> $chat] Minecraft Server: Telegram is now the second factor of $name.")
        s.expect("[$name] [Login+] Two-factor authentication over telegram is on.")
        // Linking is done only once the backup codes have also been printed.
        s.expect("backup codes - each works once")
    }

    /**
     * Finds the bot message to chat for name and returns the six digits after "login code for
     * name:", ready to type with /2fa.
     */
    private fun loginCode(s: StandInServer, chat: String, name: String): String =
        Regex("login code for $name: (\\d{6})").find(s.expect("[telegram -> $chat] Minecraft Server: login code for $name"))!!.groupValues[1]

    @Test
    fun `telegram link, one-tap approve and deny, typed codes, resend cooldown and alerts`() {
        StandInServer(bots).use { s ->
            s.register("Alice", ip = "10.0.2.1")
            s.register("Bob", ip = "10.0.2.2")
            s.register("Carol", ip = "10.0.2.3")
            // An LP- code that was never issued, sent from chat 666; the last assertion checks
            // that chat 666 never receives anything.
            s.send("tg 666 LP-000000")
            linkTelegram(s, "Alice", "555")
            // Bob is linked by hand, without waiting on the helper's confirmations, so that his
            // first backup code can be read right after.
            s.send("say Bob /2fa setup telegram")
            val bobCode = Regex("LP-\\d{6}").find(s.expect("[Bob] [Login+] Send LP-"))!!.value
            s.send("tg 556 $bobCode")
            val bobBackup = s.backupCodes("Bob")[0]
            linkTelegram(s, "Carol", "557")

            // One-tap approve, with the resend cooldown before it.
            s.send("quit Alice", "join Alice 10.0.2.1", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] A login code was sent over telegram.")
            // Asking again right after a code went out is refused, which shows the resend
            // cooldown.
            s.send("say Alice /2fa resend")
            s.expect("[Alice] [Login+] Please wait before asking for another code.")
            // By the expectations here and below, button 1 in chat 555 approves and button 2
            // denies.
            s.send("tgpress 555 1")
            s.expect("Login approved.")
            s.expect("[Alice] [Login+] Logged in.")

            // Deny kicks; a backup code then works and is alerted.
            s.send("quit Bob", "join Bob 10.0.2.2", "say Bob /login $PASSWORD")
            s.expect("[telegram -> 556] Minecraft Server: login code for Bob")
            s.send("tgpress 556 2")
            s.expect("[Bob kicked] The login was denied.")
            // The denied attempt's cooldown is still running, so the new login gets no fresh code
            // and Bob falls back to a backup code.
            s.send("join Bob 10.0.2.2", "say Bob /login $PASSWORD")
            s.expect("[Bob] [Login+] Please wait before asking for another code.")
            s.send("say Bob /2fa $bobBackup")
            // Seven left after one use means eight were issued, and the used one is gone.
            s.expect("[Bob] [Login+] Backup code used. Codes left: 7")
            s.expect("[telegram -> 556] Minecraft Server: a backup code of Bob was used.")

            // A typed code from a new address, alerted.
            s.send("quit Carol", "join Carol 10.0.2.9", "say Carol /login $PASSWORD")
            s.send("say Carol /2fa ${loginCode(s, "557", "Carol")}")
            s.expect("[Carol] [Login+] Logged in.")
            s.expect("[telegram -> 557] Minecraft Server: Carol logged in from a new address: 10.0.2.9")

            // A password change and the failed-logins kick are alerted.
            s.send("say Alice /changepassword $PASSWORD Nw9\$kT4mZr")
            s.expect("[telegram -> 555] Minecraft Server: the password of Alice was changed.")
            s.send("quit Alice", "join Alice 10.0.2.1")
            // Each wrong password counts down: 2, then 1 attempts left; the third failure kicks.
            for (left in 2 downTo 1) s.send("say Alice /login wrong-$left").also { s.expect("Attempts left: $left") }
            s.send("say Alice /login wrong-0")
            s.expect("[Alice kicked] Too many failed attempts.")
            s.expect("[telegram -> 555] Minecraft Server: repeated failed logins for Alice from 10.0.2.1.")
            assertFalse(s.printed(Regex("telegram -> 666")))
        }
    }

    @Test
    fun `discord link by a DM'd code, and login codes by DM`() {
        StandInServer(bots).use { s ->
            s.register("Dave")
            // Discord setup takes the user id as its argument and sends a link code to that id by
            // DM.
            s.send("say Dave /2fa setup discord 123456789012345678")
            val dm = s.expect("[discord -> 123456789012345678] Minecraft Server: your code to link Discord is ")
            s.expect("[Dave] [Login+] A code was sent to you on Discord.")
            // The link code is the last six characters of the DM line.
            s.send("say Dave /2fa confirm ${dm.takeLast(6)}")
            s.expect("[Dave] [Login+] Two-factor authentication over discord is on.")
            s.send("quit Dave", "join Dave", "say Dave /login $PASSWORD")
            val code = s.expect("[discord -> 123456789012345678] Minecraft Server: login code for Dave: ").takeLast(6)
            s.send("say Dave /2fa $code")
            s.expect("[Dave] [Login+] Logged in.")
        }
    }

    @Test
    fun `premium is checked with the Mojang profile API`() {
        StandInServer(config("premium: {enabled: true, verify-with-mojang-api: true}")).use { s ->
            s.register("Alice")
            // Before the mojang line the name is not known as a paid account, so the first attempt
            // is refused and the second succeeds.
            s.send("say Alice /premium")
            s.expect("[Alice] [Login+] This name is not a paid Minecraft account.")
            s.send("mojang Alice", "say Alice /premium")
            s.expect("[Alice] [Login+] Your account is premium now")
        }
    }

    @Test
    fun `the country filter by whitelist, blacklist and look-up failure`() {
        StandInServer(config("security: {country-filter: {mode: WHITELIST, countries: [DE], on-lookup-failure: DENY}}")).use { s ->
            s.send("country 10.0.3.1 DE", "country 10.0.3.2 FR")
            s.send("join Ann 10.0.3.1", "join Ben 10.0.3.2", "join Cat 10.0.3.3")
            s.expect("[Ann] [Login+] Welcome! Register")
            s.expect("[Ben kicked] Connections from your country are not allowed.")
            s.expect("[Cat kicked] Your connection could not be checked.")
            // The new config flips both rules: DE is now kicked, while FR and the failed look-up
            // are let in.
            File(s.dir, "plugins/PelvaVel/config.yml")
                .writeText("security: {country-filter: {mode: BLACKLIST, countries: [DE], on-lookup-failure: ALLOW}}")
            s.send("console pelvavel reload", "join Dan 10.0.3.1", "join Eve 10.0.3.2", "join Fay 10.0.3.3")
            s.expect("[Dan kicked] Connections from your country are not allowed.")
            s.expect("[Eve] [Login+] Welcome! Register")
            s.expect("[Fay] [Login+] Welcome! Register")
        }
    }
}
