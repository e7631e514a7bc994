package dev.pelvavel.security

import dev.pelvavel.PelvaVel
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds a player's inventory (main contents + armour) while it is stashed.
 *
 * The cache lives in memory (ConcurrentHashMap) and is also persisted to
 * `inventory-cache/<uuid>.yml`, so a stash that was never restored survives the process. When a
 * backup file already exists on the next [stash] for that player, it is reused instead of the
 * current inventory; [restore] applies the snapshot and deletes the file.
 */
class InventoryCache(private val plugin: PelvaVel) {

    /**
     * Null entries are empty slots. Armour is kept apart from the main contents so each can be put
     * back through its own setter.
     */
    private class Snapshot(val contents: Array<ItemStack?>, val armor: Array<ItemStack?>)

    private val cache = ConcurrentHashMap<UUID, Snapshot>()
    private val dir = File(plugin.dataFolder, "inventory-cache")

    /** Captures the player's contents + armour, caches them, then clears the physical inventory. */
    fun stash(player: Player) {
        if (!plugin.settings.protectInventory) return
        // Already stashed in memory - nothing to do.
        if (cache.containsKey(player.uniqueId)) return

        // Disk backup left from an earlier stash: keep it rather than overwrite it with the current
        // inventory. Cache it and clear as normal.
        val backup = fileOf(player)
        /**
         * A backup can only be on disk here if it was never restored, because restore deletes it.
         * Its items are kept rather than overwritten by whatever the player holds now.
         */
        if (backup.exists()) {
            // If the file cannot be read, load returns null. The code then falls through, captures
            // the current inventory and overwrites that file.
            load(backup)?.let {
                cache[player.uniqueId] = it
                clear(player)
                return
            }
        }

        val snapshot = Snapshot(player.inventory.contents.copyOf(), player.inventory.armorContents.copyOf())
        /**
         * The snapshot is cached before the write, so a failed save still leaves it in memory. The
         * inventory is cleared either way.
         */
        cache[player.uniqueId] = snapshot
        try {
            save(backup, snapshot)
        } catch (t: Throwable) {
            plugin.logger.warning("Could not write inventory backup of ${player.name}: $t")
        }
        clear(player)
    }

    /** Restores a previously stashed inventory and clears the cache (memory + disk). No-op if not stashed. */
    fun restore(player: Player) {
        // Removing before applying means a second restore call finds nothing and cannot hand the
        // items out twice.
        val snapshot = cache.remove(player.uniqueId) ?: return
        try {
            // Each slot is set on its own, so one item that fails does not stop the rest.
            snapshot.contents.forEachIndexed { i, item -> runCatching { player.inventory.setItem(i, item) } }
            runCatching { player.inventory.armorContents = snapshot.armor }
            runCatching { player.updateInventory() }
        } finally {
            // The backup is deleted even if applying the snapshot throws, so the next stash will
            // not reuse it.
            fileOf(player).delete()
        }
    }

    private fun clear(player: Player) {
        player.inventory.clear()
        // Empty all four armour slots.
        player.inventory.armorContents = arrayOfNulls<ItemStack?>(4)
        runCatching { player.updateInventory() }
    }

    private fun fileOf(player: Player) = File(dir, "${player.uniqueId}.yml")

    private fun save(file: File, snapshot: Snapshot) {
        if (!dir.exists()) dir.mkdirs()
        val yaml = YamlConfiguration()
        // Empty slots are not written, so the array length is stored separately. Load uses it to
        // rebuild the same indices.
        yaml.set("contents-size", snapshot.contents.size)
        snapshot.contents.forEachIndexed { i, item -> if (item != null) yaml.set("contents.$i", item) }
        snapshot.armor.forEachIndexed { i, item -> if (item != null) yaml.set("armor.$i", item) }
        yaml.save(file)
    }

    private fun load(file: File): Snapshot? = try {
        val yaml = YamlConfiguration.loadConfiguration(file)
        // Missing slot keys read back as null, which recreates the empty slots. A file without a
        // size falls back to 36 slots.
        val size = yaml.getInt("contents-size", 36)
        val contents = arrayOfNulls<ItemStack>(size).apply {
            for (i in indices) this[i] = yaml.getItemStack("contents.$i")
        }
        val armor = arrayOfNulls<ItemStack>(4).apply {
            for (i in indices) this[i] = yaml.getItemStack("armor.$i")
        }
        Snapshot(contents, armor)
    } catch (t: Throwable) {
        plugin.logger.warning("Could not read inventory backup ${file.name}: $t")
        null
    }
}
