package dev.pelvavel.util

import org.bukkit.Sound
import org.bukkit.entity.Player

/**
 * Plays confirmation sounds across versions.
 *
 * Each sound is looked up under its names from newer and older versions; the first one that exists is used, and if none
 * does, nothing is played.
 */
object Sounds {
    /**
     * Resolved once, when the object is first used. Names run newest first.
     */
    private val success = resolve("ENTITY_PLAYER_LEVELUP", "LEVEL_UP")
    private val error = resolve("ENTITY_VILLAGER_NO", "VILLAGER_NO", "NOTE_BASS")

    fun success(player: Player) = play(player, success)

    fun error(player: Player) = play(player, error)

    private fun resolve(vararg names: String): Sound? {
        for (name in names) {
            try {
                // An unknown name throws, and the next name is tried.
                return Sound.valueOf(name)
            } catch (_: Throwable) {
            }
        }
        return null
    }

    private fun play(player: Player, sound: Sound?) {
        if (sound == null) return
        try {
            // Playback errors are ignored; a sound is never required.
            player.playSound(player.location, sound, 1f, 1f)
        } catch (_: Throwable) {
        }
    }
}
