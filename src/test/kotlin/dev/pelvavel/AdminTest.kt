/*
 * Drives the admin commands by writing console lines to a StandInServer process and matching what
 * it prints. It walks one account through info, forcelogin, reset2fa and unregister, imports
 * accounts from two foreign SQLite layouts, and reloads after config.yml is rewritten. expect
 * drops every line before its match, so each test must expect lines in the order the server prints
 * them, or an earlier line is lost.
 */
package dev.pelvavel

import com.password4j.BcryptFunction
import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import dev.pelvavel.auth.Passwords
import java.io.File
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AdminTest {

    @Test
    fun `info, forcelogin, reset2fa and unregister from the console`() {
        StandInServer().use { s ->
            s.register("Alice", ip = "10.0.0.3")
            s.send("console pelvavel info Alice")
            s.expect("[console] [Login+] Account Alice")
            // The registration time must read as year-month-day and hours:minutes, with no
            // seconds, and the regex is matched against the whole returned line.
            assertTrue(s.expect("[console] Registered: ").matches(Regex(".*Registered: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
            s.expect("[console] Last login: ")
            s.expect("[console] Last address: 10.0.0.3")
            s.expect("[console] Two-factor: none")
            s.send("console pelvavel info Nobody")
            s.expect("[console] [Login+] No account with that name.")

            s.setUpTotp("Alice")
            // After the logout, forcelogin logs the player in with neither a password nor an
            // authenticator code, and the player's line comes before the console's.
            s.send("say Alice /logout", "console pelvavel forcelogin Alice")
            s.expect("[Alice] [Login+] Logged in.")
            s.expect("[console] [Login+] Alice is now logged in.")

            s.send("console pelvavel reset2fa Alice")
            s.expect("[console] [Login+] Two-factor authentication of Alice was reset.")
            // With the second factor reset, the rejoin logs in on the password alone. A code
            // prompt here would leave this expect waiting until it times out.
            s.send("quit Alice", "join Alice 10.0.0.3", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] Logged in.")

            s.send("console pelvavel unregister Alice")
            s.expect("[Alice kicked] Your account was deleted.")
            s.expect("[console] [Login+] The account of Alice was deleted.")
            s.send("join Alice 10.0.0.3")
            s.expect("[Alice] [Login+] Welcome! Register")
            s.send("say Alice /pelvavel info Alice")
            s.expect("[Alice] [Login+] You may not use this command.")
        }
    }

    /**
     * Creates the parent folders so the SQLite driver can create the file there, then runs the
     * statements in order on one statement object; use closes both the statement and the
     * connection.
     */
    private fun sqlite(file: File, vararg statements: String) {
        file.parentFile.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:$file").use { c -> c.createStatement().use { st -> statements.forEach { st.executeUpdate(it) } } }
    }

    @Test
    fun `import from both sources, and the imported password logs in and is upgraded`() {
        StandInServer().use { s ->
            s.register("Taken")
            val bcrypt = BcryptFunction.getInstance(10).hash("old-bcrypt-pw").result
            // There are four rows: a complete one, a name already registered here, one with a
            // pbkdf2 hash, and one with no name. The expected 2 imported plus 2 skipped cover all
            // four rows only if the pbkdf2 row is imported and also counted as unsupported.
            sqlite(File(s.dir, "plugins/AuthMe/authme.db"),
                "CREATE TABLE authme (id INTEGER PRIMARY KEY, username TEXT, realname TEXT, password TEXT, ip TEXT, lastlogin BIGINT, regdate BIGINT, regip TEXT, email TEXT)",
                "INSERT INTO authme VALUES (1, 'carol', 'Carol', '$bcrypt', '1.1.1.1', 1700000000000, 1600000000000, '1.1.1.1', 'carol@example.org')",
                "INSERT INTO authme VALUES (2, 'taken', 'Taken', '$bcrypt', NULL, 0, 0, NULL, NULL)",
                "INSERT INTO authme VALUES (3, 'dave', 'Dave', '\$pbkdf2\$abc', NULL, 0, 0, NULL, NULL)",
                "INSERT INTO authme VALUES (4, NULL, NULL, '$bcrypt', NULL, 0, 0, NULL, NULL)")
            // This is the salted layout the importer must verify: the salt between dollar signs,
            // then the SHA-256 hex of the password's SHA-256 hex joined with the salt.
            val sha = "\$SHA\$salt1234\$" + Passwords.sha256Hex(Passwords.sha256Hex("old-sha-pw") + "salt1234")
            val nlogin = File(s.dir, "nlogin.db")
            sqlite(nlogin, "CREATE TABLE nlogin (last_name TEXT, password TEXT, last_ip TEXT, creation_date BIGINT)",
                "INSERT INTO nlogin VALUES ('Erin', '$sha', '2.2.2.2', 1600000000000)",
                "INSERT INTO nlogin VALUES ('NameLongerThanSixteen', '$sha', NULL, 0)")

            // With no file given, the authme source reads plugins/AuthMe/authme.db in the server
            // folder, while the nlogin import below is given its path.
            s.send("console pelvavel import authme")
            s.expect("[console] [Login+] Import finished: 2 imported, 2 skipped, 1 with an unsupported password hash.")
            s.send("console pelvavel import nlogin ${nlogin.path}")
            s.expect("[console] [Login+] Import finished: 1 imported, 1 skipped, 0 with an unsupported password hash.")
            s.send("console pelvavel import nlogin ${File(s.dir, "missing.db").path}")
            s.expect("[console] [Login+] File not found:")
            s.send("console pelvavel import other")
            s.expect("[console] [Login+] Usage: /pelvavel import <authme|nlogin> [file]")

            s.send("join Carol 10.0.0.4", "say Carol /login old-bcrypt-pw")
            s.expect("[Carol] [Login+] Logged in.")
            s.send("join Erin 10.0.0.5", "say Erin /login old-sha-pw")
            s.expect("[Erin] [Login+] Logged in.")
            // After both logins, each stored hash must start with the argon2id prefix, which shows
            // that a successful login replaced the bcrypt and SHA hashes.
            val hashes = s.sql { c -> c.createStatement().executeQuery("SELECT password_hash FROM lp_accounts WHERE name_lower IN ('carol', 'erin')")
                .use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } } }
            assertTrue(hashes.size == 2 && hashes.all { it.startsWith("\$argon2id") }, hashes.toString())
        }
    }

    @Test
    fun `a legacy messages file is migrated, and reload picks up a changed language and setting`() {
        val telegram = "two-factor: {telegram: {bot-token: '1000:test', bot-username: TestBot, enabled: "
        // The legacy file holds only a prefix. It is gone after start-up, yet the welcome line
        // carries that prefix.
        StandInServer("plugins/PelvaVel/messages.yml" to "prefix: '[Old] '\n", config(telegram + "false}}")).use { s ->
            assertFalse(File(s.dir, "plugins/PelvaVel/messages.yml").exists())
            s.send("join Bob")
            s.expect("[Bob] [Old] Welcome! Register with")
            File(s.dir, "plugins/PelvaVel/config.yml")
                .writeText("language: ru\nsecurity:\n  password:\n    min-length: 14\n" + telegram + "true}}\n")
            s.send("console pelvavel reload")
            s.expect("[console] [Login+] Настройки и сообщения перезагружены.")
            s.send("join Alice", "say Alice /register $PASSWORD $PASSWORD")
            s.expect("[Alice] [Login+] Пароль должен быть не короче 14 символов.")
            // The reload turned the bot on, so a link code written to it is received.
            s.send("say Alice /register $PASSWORD-long $PASSWORD-long")
            s.expect("[Alice] [Login+] Регистрация завершена")
            s.send("say Alice /2fa setup telegram")
            // Pulls the link code, LP- followed by six digits, from the prompt and sends it to the
            // bot as chat 555 through the tg console line.
            s.send("tg 555 " + Regex("LP-\\d{6}").find(s.expect("[Alice] [Login+] Отправьте LP-"))!!.value)
            s.expect("[telegram -> 555] Minecraft Server: Telegram теперь второй фактор для Alice.")
        }
    }
}
