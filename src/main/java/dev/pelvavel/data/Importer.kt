/*
 * Copies accounts from another plugin's SQLite table into the plugin's own database. run checks
 * the source name, the file and the busy flag on the calling thread, then runs import off the main
 * thread and sends the counts or the error back through runSync. import reads every row, picks
 * values by column label through firstString and firstLong, and inserts each usable row as an
 * Account. The busy flag spans the whole async run, so only one import is meant to run at a time.
 */
package dev.pelvavel.data

import dev.pelvavel.PelvaVel
import dev.pelvavel.auth.Passwords
import dev.pelvavel.util.runAsync
import dev.pelvavel.util.runSync
import org.bukkit.command.CommandSender
import java.io.File
import java.sql.DriverManager
import java.util.HashMap

/**
 * Migrates accounts from another plugin's SQLite database into PelvaVel.
 *
 * Hashes are carried over as-is. Accounts whose hash format is not supported
 * are still imported, but counted in the report.
 */
object Importer {

    /**
     * Set on the command thread and cleared by the async task, so it is volatile to make the reset
     * visible to later commands.
     */
    @Volatile
    private var busy = false

    /** Supported sources: human name (as typed on the command) → table + default file. */
    private val sources = mapOf(
        "authme" to Source("authme", "AuthMe${File.separator}authme.db"),
        "nlogin" to Source("nlogin", "nLogin${File.separator}accounts.db"),
    )

    /**
     * table is placed directly into the SELECT statement; defaultFile is resolved against the
     * server's plugins folder.
     */
    private class Source(val table: String, val defaultFile: String)

    /** Runs the import asynchronously; the result is reported on the main thread. */
    fun run(plugin: PelvaVel, sender: CommandSender, sourceName: String, pathArg: String?) {
        val msg = plugin.messages
        // Lookup is by lowercase name, so "AuthMe" and "authme" both select the same source.
        val source = sources[sourceName.lowercase()]
        if (source == null) {
            msg.send(sender, "admin.import-usage"); return
        }
        // The plugin lives in <server>/plugins/PelvaVel/, its neighbours in <server>/plugins/<name>/.
        val file = if (pathArg != null) File(pathArg)
                   else File(plugin.dataFolder.parentFile, source.defaultFile)
        // isFile is false both for a missing path and for a directory, and both give the not-found
        // message.
        if (!file.isFile) {
            msg.send(sender, "admin.import-not-found", "file" to file.path); return
        }
        if (busy) { msg.send(sender, "admin.import-running"); return }
        busy = true
        msg.send(sender, "admin.import-started", "file" to file.path)

        // busy is already set here, and the finally block below clears it whether import succeeds
        // or throws.
        runAsync(plugin) {
            try {
                val result = import(plugin, source.table, file)
                plugin.logger.info(
                    "Import from ${file.path}: ${result.imported} imported, " +
                        "${result.skipped} skipped, ${result.unsupported} with unsupported hash format."
                )
                runSync(plugin) {
                    msg.send(
                        sender, "admin.import-done",
                        "imported" to result.imported.toString(),
                        "skipped" to result.skipped.toString(),
                        "unsupported" to result.unsupported.toString(),
                    )
                }
            } catch (t: Throwable) {
                plugin.logger.severe("Import from ${file.path} failed: $t")
                runSync(plugin) {
                    msg.send(sender, "admin.import-failed", "error" to (t.message ?: t.toString()))
                }
            } finally {
                busy = false
            }
        }
    }

    class Result(val imported: Int, val skipped: Int, val unsupported: Int)

    private fun import(plugin: PelvaVel, table: String, file: File): Result {
        // Make sure the driver is loaded even if the plugin's classloader hasn't touched it.
        Class.forName("org.sqlite.JDBC")

        var imported = 0
        var skipped = 0
        var unsupported = 0
        /**
         * Holds lowercase names. add returns false for a name already in the database or seen
         * earlier in this file, so such rows are skipped.
         */
        val existing = plugin.database.allNamesLower().toHashSet()

        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { conn ->
            conn.createStatement().use { st ->
                st.executeQuery("SELECT * FROM $table").use { rs ->
                    // Column names differ between sources and schemas,
                    // so resolve by label and take whatever exists.
                    val meta = rs.metaData
                    val cols = HashMap<String, Int>()
                    // Labels are lowercased, so lookups ignore case. If two columns share a label,
                    // the later index wins.
                    for (i in 1..meta.columnCount) cols[meta.getColumnLabel(i).lowercase()] = i

                    while (rs.next()) {
                        val name = firstString(rs, cols, "realname", "last_name", "username")
                            ?.trim()
                        val hash = firstString(rs, cols, "password")?.trim()
                        // A name longer than 16 characters, such as one with 17, is skipped, as is
                        // any row with no name or no hash.
                        if (name.isNullOrEmpty() || name.length > 16 || hash.isNullOrEmpty()) {
                            skipped++; continue
                        }
                        val nameLower = name.lowercase()
                        if (!existing.add(nameLower)) { skipped++; continue }   // already registered

                        // An unsupported hash is still imported below; it is only counted for the
                        // report.
                        if (!Passwords.isSupported(hash)) unsupported++

                        val email = firstString(rs, cols, "email")?.trim()
                            ?.takeIf { it.contains('@') && it.length <= 64 && it != "your@email.com" }
                        // 0 means no positive value was found, and the insert then uses the
                        // current time as the registration date.
                        val regdate = firstLong(rs, cols, "regdate", "creation_date")
                        val regip = firstString(rs, cols, "regip")
                        val lastLogin = firstLong(rs, cols, "lastlogin", "last_login")
                        val ip = firstString(rs, cols, "ip", "last_ip", "address")

                        plugin.database.insert(
                            Account(
                                nameLower,
                                name,
                                null,
                                hash,
                                if (regdate > 0) regdate else System.currentTimeMillis(),
                                regip,
                                lastLogin,
                                0L,
                                ip,
                                email = email,
                            )
                        )
                        imported++
                    }
                }
            }
        }
        return Result(imported, skipped, unsupported)
    }

    private fun firstString(rs: java.sql.ResultSet, cols: Map<String, Int>, vararg names: String): String? {
        for (n in names) {
            val idx = cols[n] ?: continue
            // A read error becomes null, and a blank value also falls through, so the next
            // candidate column is tried.
            val v = runCatching { rs.getString(idx) }.getOrNull()
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    private fun firstLong(rs: java.sql.ResultSet, cols: Map<String, Int>, vararg names: String): Long {
        for (n in names) {
            val idx = cols[n] ?: continue
            // A read error, SQL NULL (which getLong reads as 0) or a non-positive value moves on
            // to the next column. For example, regdate 0 and creation_date 5 give 5.
            val v = runCatching { rs.getLong(idx) }.getOrNull() ?: 0L
            if (v > 0L) return v
        }
        return 0L
    }
}
