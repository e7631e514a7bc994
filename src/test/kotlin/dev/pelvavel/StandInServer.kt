package dev.pelvavel

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.fail

/**
 * The stand-in server started with the README's start command in a folder, fed console lines and
 * read line by line. [files] (path in the server folder to content) are written first.
 */
class StandInServer(vararg files: Pair<String, String>, val dir: File = Files.createTempDirectory("pelvavel").toFile()) :
    AutoCloseable {
    private val lines = LinkedBlockingQueue<String>()
    /** Every line printed so far. */
    val output: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private val process: Process

    init {
        for ((path, content) in files) File(dir, path).apply { parentFile?.mkdirs(); writeText(content) }
        process = ProcessBuilder("bash", File(ROOT, "start.sh").path, dir.path).redirectErrorStream(true).start()
        Thread {
            process.inputStream.bufferedReader().forEachLine { output += it; lines += it }
        }.apply { isDaemon = true; start() }
        expect("Done: the server is running", 60)
    }

    fun send(vararg console: String) {
        for (line in console) process.outputStream.write((line + "\n").toByteArray())
        process.outputStream.flush()
    }

    /** Whether any line printed so far contains [text]. */
    fun printed(text: Regex): Boolean = synchronized(output) { output.any { it.contains(text) } }

    /** Waits for the next line containing [text], skipping the lines before it; returns it. */
    fun expect(text: String, seconds: Long = 15): String {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val left = end - System.currentTimeMillis()
            val line = (if (left > 0) lines.poll(left, TimeUnit.MILLISECONDS) else null)
                ?: fail("No line with \"$text\" within $seconds s. Output:\n" + output.takeLast(40).joinToString("\n"))
            if (line.contains(text)) return line
        }
    }

    /** Stops the server like the console's stop line and waits for the process to end. */
    fun stop() {
        if (!process.isAlive) return
        send("stop")
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    /** Ends the process at once, as a crash would. */
    fun kill() {
        process.destroyForcibly().waitFor()
    }

    override fun close() = stop()

    /** Registers [name] with [password] and waits until the player is logged in. */
    fun register(name: String, password: String = PASSWORD, ip: String = "127.0.0.1") {
        send("join $name $ip", "say $name /register $password $password")
        expect("[$name] [Login+] Registered!")
    }

    /** Sets up the authenticator app for the logged-in [name]; returns the secret and the backup codes shown. */
    fun setUpTotp(name: String): Pair<String, List<String>> {
        send("say $name /2fa setup totp")
        val secret = expect("[$name] [Login+] Add this secret").substringAfterLast(": ").trim()
        send("say $name /2fa confirm ${totpCode(secret)}")
        expect("[$name] [Login+] Two-factor authentication over totp is on.")
        return secret to backupCodes(name)
    }

    /** The backup codes shown to [name], four lines of two. */
    fun backupCodes(name: String): List<String> {
        expect("backup codes - each works once")
        return (1..4).flatMap { expect("[$name] ").substringAfter("] ").trim().split(Regex("\\s+")) }
    }

    /** The plug-in's account database, opened for a look or a change. */
    fun <T> sql(block: (java.sql.Connection) -> T): T =
        java.sql.DriverManager.getConnection("jdbc:sqlite:" + File(dir, "plugins/PelvaVel/accounts.db")).use(block)

    companion object {
        val ROOT = File(System.getProperty("pelvavel.root", ".."))
        const val PASSWORD = "Gx7#pLq2vW"

        /** The authenticator app's code for now. */
        fun totpCode(secret: String) = dev.pelvavel.twofactor.Totp.codeAt(secret, System.currentTimeMillis() / 30_000)

        /** A config.yml for the plug-in; the jar's copy supplies every key it leaves out. */
        fun config(yaml: String) = "plugins/PelvaVel/config.yml" to yaml.trimIndent()
    }
}
