/*
 * Scheduler helpers: runAsync runs a block off the main thread and logs any error it throws, and
 * runSync runs a block right away on the main thread or queues it there from any other thread.
 */
package dev.pelvavel.util

import dev.pelvavel.PelvaVel

import org.bukkit.Bukkit

fun PelvaVel.runAsync(block: () -> Unit) {
    val task = Runnable {
        try {
            block()
        } catch (t: Throwable) {
            logger.severe("Async task failed: $t")
        }
    }
    try {
        server.scheduler.runTaskAsynchronously(this, task)
    } catch (t: Throwable) {
        // If the scheduler refuses the task, for example during shutdown, it runs on the calling
        // thread, still inside the logging catch.
        task.run()
    }
}

fun PelvaVel.runSync(block: () -> Unit) {
    if (Bukkit.isPrimaryThread()) block()
    else server.scheduler.runTask(this, Runnable { block() })
}

/** The same as [PelvaVel.runAsync], in the call form AuthManager, EmailManager and Importer use. */
@JvmName("runAsyncFor")
fun runAsync(plugin: PelvaVel, block: () -> Unit) = plugin.runAsync(block)

@JvmName("runSyncFor")
fun runSync(plugin: PelvaVel, block: () -> Unit) = plugin.runSync(block)
