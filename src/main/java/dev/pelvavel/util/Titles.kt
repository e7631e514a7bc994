/*
 * Sends a title and subtitle, trying the sendTitle overload with timings first and falling back to
 * the two-argument form; if neither call works, nothing is shown and no error escapes.
 */
package dev.pelvavel.util

import org.bukkit.entity.Player

object Titles {
    fun send(player: Player, title: String, subtitle: String) {
        // Looked up by reflection: older APIs only have the two-argument form without timings.
        try {
            val method = player.javaClass.getMethod("sendTitle", String::class.java, String::class.java,
                Int::class.java, Int::class.java, Int::class.java)
            method.invoke(player, title, subtitle, 10, 70, 20)
            // Returning here keeps the fallback from sending the same title a second time.
            return
        } catch (_: Throwable) {
        }
        try {
            val method = player.javaClass.getMethod("sendTitle", String::class.java, String::class.java)
            method.invoke(player, title, subtitle)
        } catch (_: Throwable) {
        }
    }
}
