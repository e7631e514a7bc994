/*
 * Runs the plug-in with MYSQL storage against a local database server and checks the stored row
 * directly over JDBC. The second test points at a port with no database and expects a join to be
 * refused.
 */
package dev.pelvavel

import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.config
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Needs the local MariaDB that .ci/mariadb sets up. */
class MysqlTest {

    private fun mysql(port: Int, prefix: String) = config("""
        storage:
          type: MYSQL
          table-prefix: $prefix
          mysql: {host: 127.0.0.1, port: $port, database: pelvavel_test, username: pelvavel, password: pelvavel}
        """)

    @Test
    fun `accounts are stored in MariaDB under the table prefix`() {
        // A per-run table prefix such as t123456_, taken from the clock modulo a million, keeps
        // runs from meeting each other's tables.
        val prefix = "t${System.nanoTime() % 1_000_000}_"
        StandInServer(mysql(3306, prefix)).use { s ->
            assertTrue(s.printed(Regex("Login\\+ enabled with MYSQL storage")))
            s.register("Alice", ip = "10.0.0.6")
            s.send("quit Alice", "join Alice 10.0.0.6", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] Logged in.")
        }
        // Opened after the server has stopped; it reads the table the prefix named and then drops
        // it.
        DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/pelvavel_test", "pelvavel", "pelvavel").use { c ->
            c.createStatement().use { st ->
                st.executeQuery("SELECT name, last_ip FROM ${prefix}accounts").use { rs ->
                    assertTrue(rs.next())
                    assertEquals("Alice" to "10.0.0.6", rs.getString(1) to rs.getString(2))
                }
                st.executeUpdate("DROP TABLE ${prefix}accounts")
            }
        }
    }

    @Test
    fun `unreachable storage at start engages the lockdown`() {
        StandInServer(mysql(3999, "lp_")).use { s ->
            assertTrue(s.printed(Regex("LOGIN\\+ LOCKDOWN - Start-up failed")))
            s.send("join Alice")
            s.expect("[Alice kicked] This server's login system is not available. / Nobody can join until an administrator fixes it.")
        }
    }
}
