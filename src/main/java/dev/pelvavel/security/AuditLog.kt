package dev.pelvavel.security

import dev.pelvavel.PelvaVel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Appends security events to `audit.log` in the data folder while security.audit-log is on. */
class AuditLog(private val plugin: PelvaVel) {

    private val file = File(plugin.dataFolder, "audit.log")

    fun record(event: String, subject: String, details: String = "") {
        if (!plugin.settings.auditEnabled) return
        val line = "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())} $event $subject $details".trimEnd()
        try {
            synchronized(this) { file.appendText(line + "\n") }
        } catch (t: Throwable) {
            // A failed write is logged; the action itself goes on.
            plugin.logger.warning("Could not write the audit log: $t")
        }
    }
}
