package dev.pelvavel.twofactor

import dev.pelvavel.PelvaVel
import io.nayuki.qrcodegen.QrCode
import java.awt.Color
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.map.MapCanvas
import org.bukkit.map.MapPalette
import org.bukkit.map.MapRenderer
import org.bukkit.map.MapView

/**
 * Gives the player a Minecraft MAP item showing a real, scannable [QrCode] matrix, so the setup QR
 * can be shown in the game world. Uses Bukkit's [MapRenderer]/[MapCanvas] API and [MapPalette] for
 * colour matching.
 *
 * The QR module matrix is scaled and centred into the 128x128 map bitmap, with a light quiet zone
 * around it.
 *
 * A false return from [give] means the map could not be given and the caller should fall back to
 * the chat QR.
 */
object QrMaps {

    private const val MAP_SIZE = 128

    /**
     * removeFrom matches on this exact display name, so any item renamed to this text is removed
     * too.
     */
    private val markerName = "${ChatColor.WHITE}Login+ 2FA QR code"

    /**
     * Lazy, so palette matching runs only on first use.
     */
    private val white: Byte by lazy { MapPalette.matchColor(Color.WHITE) }
    private val black: Byte by lazy { MapPalette.matchColor(Color.BLACK) }

    /**
     * Creates a map item showing [content] (the text baked into the QR code) and puts it in the
     * player's hotbar, so they can see and scan it in-game. Each call allocates a brand-new
     * [MapView] whose renderer draws only for this player.
     *
     * The QR matrix is rendered once into a fixed bitmap and the renderer blits it verbatim.
     *
     * Returns true on success. Never throws: on failure it logs and returns false.
     */
    fun give(plugin: PelvaVel, player: Player, content: String): Boolean {
        return runCatching {
            val view = Bukkit.createMap(player.world)
            // Strip default renderers (which draw terrain) so only ours shows, and bind to this player.
            view.renderers.toList().forEach { view.removeRenderer(it) }
            val owner = player.uniqueId
            // Low error correction yields the smallest matrix for the content, which leaves larger
            // cells on the 128-pixel map.
            val qr = QrCode.encodeText(content, QrCode.Ecc.LOW)
            view.addRenderer(QrRenderer(owner, qr))

            @Suppress("DEPRECATION")
            val item = createMapItem(view)
            val meta = item.itemMeta
            meta.displayName = markerName
            meta.lore = listOf(
                "${ChatColor.GRAY}Hold me and look at me, then scan",
                "${ChatColor.GRAY}the QR code with your authenticator app.",
                "${ChatColor.GRAY}I disappear automatically.",
            )
            item.itemMeta = meta

            // Prefer the first empty hotbar slot; fall back to addItem() (which fills any free slot).
            var placed = false
            // Slots 0 to 8 are the hotbar. The chosen slot is selected so the map is held at once.
            for (i in 0..8) {
                val existing = player.inventory.getItem(i)
                if (existing == null || existing.type == Material.AIR) {
                    player.inventory.setItem(i, item)
                    runCatching { player.inventory.heldItemSlot = i }
                    placed = true
                    break
                }
            }
            if (!placed) {
                // addItem returns the items it could not place. If any are left over, the
                // inventory is full: this returns false and no removal task is scheduled.
                if (player.inventory.addItem(item).isNotEmpty()) return@runCatching false
            }
            // This pushes the map to the client right away instead of waiting for the next map
            // update.
            runCatching { player.sendMap(view) }

            // Remove the map again after 5 minutes.
            plugin.server.scheduler.runTaskLater(plugin, Runnable { removeFrom(player) }, 20L * 60 * 5)
            true
        }.onFailure {
            plugin.logger.warning("QR map not supported on this server version, using chat fallback: $it")
        }.getOrDefault(false)
    }

    /** Best-effort removal of every QR marker map item from [player]'s inventory. Never throws. */
    fun removeFrom(player: Player) {
        // Players who are offline are skipped.
        if (!player.isOnline) return
        runCatching {
            val contents = player.inventory.contents
            for (slot in contents.indices) {
                val item = contents[slot] ?: continue
                val meta = item.itemMeta ?: continue
                if (meta.hasDisplayName() && meta.displayName == markerName) {
                    player.inventory.setItem(slot, null)
                }
            }
        }
    }

    private fun createMapItem(view: MapView): ItemStack {
        // FILLED_MAP resolves to null on servers that lack it. Those take the legacy branch below.
        val type = Material.matchMaterial("FILLED_MAP")
        if (type != null) {
            // Modern: bind the map view to the item meta via reflection.
            val item = ItemStack(type)
            val meta = item.itemMeta
            val metaClass = Class.forName("org.bukkit.inventory.meta.MapMeta")
            try {
                // When MapMeta has no setMapView, the id-based setter is used instead.
                metaClass.getMethod("setMapView", MapView::class.java).invoke(meta, view)
            } catch (e: NoSuchMethodException) {
                val id = MapView::class.java.getMethod("getId").invoke(view) as Number
                metaClass.getMethod("setMapId", Int::class.javaPrimitiveType).invoke(meta, id.toInt())
            }
            item.itemMeta = meta
            return item
        }
        // Legacy: the item's data value is the map id.
        @Suppress("DEPRECATION")
        val idByte = (MapView::class.java.getMethod("getId").invoke(view) as Number).toShort()
        return ItemStack(Material.MAP, 1, idByte)
    }

    /**
     * Draws the QR matrix -- computed once at construction -- into a fixed 128x128 bitmap and blits
     * it verbatim every frame. Only the owner sees it.
     */
    private class QrRenderer(private val owner: UUID, qr: QrCode) : MapRenderer(true) {

        private val pixels: ByteArray = buildPixels(qr)

        override fun render(view: MapView, canvas: MapCanvas, player: Player) {
            // Other viewers get nothing drawn on the map.
            if (player.uniqueId != owner) return // privacy
            var i = 0
            for (y in 0 until MAP_SIZE) {
                for (x in 0 until MAP_SIZE) {
                    canvas.setPixel(x, y, pixels[i++])
                }
            }
        }
    }

    /** Renders [qr] into a fixed [MAP_SIZE]x[MAP_SIZE] colour-byte buffer with a 2-module quiet zone. */
    private fun buildPixels(qr: QrCode): ByteArray {
        // A light margin around the code.
        val border = 2
        val modules = qr.size
        // Example: 21 modules gives cell = 128 / 25 = 5 and origin = (128 - 105) / 2 = 11. If
        // modules + 4 exceeds 128, cell is 0 and the map stays white.
        val cell = MAP_SIZE / (modules + border * 2)
        val origin = (MAP_SIZE - modules * cell) / 2
        val buffer = ByteArray(MAP_SIZE * MAP_SIZE) { white } // white canvas = quiet zone
        for (mx in 0 until modules) {
            for (my in 0 until modules) {
                if (!qr.getModule(mx, my)) continue
                for (px in 0 until cell) {
                    for (py in 0 until cell) {
                        // The buffer is row-major, y * MAP_SIZE + x, which matches the y-outer,
                        // x-inner loop in render.
                        buffer[(origin + my * cell + py) * MAP_SIZE + (origin + mx * cell + px)] = black
                    }
                }
            }
        }
        return buffer
    }
}
