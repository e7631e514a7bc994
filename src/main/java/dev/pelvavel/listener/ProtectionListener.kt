package dev.pelvavel.listener

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.FoodLevelChangeEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerMoveEvent
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ProtectionListener(private val plugin: PelvaVel) : Listener {

    private val msg: Messages get() = plugin.messages

    private fun locked(player: Player): Boolean =
        plugin.auth.isPending(player) || plugin.auth.needsTwoFactorSetup(player)

    /** Setup lock re-sends the setup prompt; normal lock uses the given fallback key. */
    private fun blockedKey(player: Player, defaultKey: String): String =
        if (plugin.auth.needsTwoFactorSetup(player)) "twofactor.required-reminder" else defaultKey

    private val lastNotice = ConcurrentHashMap<UUID, Long>()
    @Volatile private var faultReported = false

    /**
     * Deny by default and fail closed: an exception in the protection logic must
     * cancel the action (keeping an unauthenticated player locked) rather than let
     * it through, and is reported to console once.
     */
    private fun protect(event: Cancellable, player: Player?) {
        try {
            if (player != null && locked(player)) event.isCancelled = true
        } catch (t: Throwable) {
            event.isCancelled = true
            reportFault(t)
        }
    }

    private fun reportFault(t: Throwable) {
        if (faultReported) return
        faultReported = true
        plugin.logger.severe(
            "Protection check failed and the action was denied to stay safe. " +
                "This should never happen - please report it: $t"
        )
    }

    /**
     * Per player, at most one denial notice per second, so a player spamming a
     * blocked action does not cause a flood of messages. Old entries are pruned
     * once the map grows large.
     */
    private fun notify(player: Player, key: String) {
        val now = System.currentTimeMillis()
        // The timestamp is stored even when the notice is suppressed, so a player repeating an
        // action faster than once a second gets no further notice until a gap of at least 1000 ms.
        val last = lastNotice.put(player.uniqueId, now)
        if (last != null && now - last < 1000L) return
        // Pruning runs only past 5000 entries and drops players not notified for over 60 s, so the
        // map stays bounded without a sweep on every call.
        if (lastNotice.size > 5000) lastNotice.entries.removeIf { now - it.value > 60_000L }
        // A failed message must not undo the cancellation already made by the caller.
        try { msg.send(player, key) } catch (_: Throwable) {}
    }

    // Movement freeze

    @EventHandler(priority = EventPriority.LOWEST)
    fun onMove(e: PlayerMoveEvent) {
        try {
            val player = e.player
            if (!locked(player)) return
            val from = e.from
            val to = e.to ?: return
            // Only position is compared, so a locked player can still turn the camera but cannot
            // change x, y or z.
            if (from.x != to.x || from.y != to.y || from.z != to.z) {
                // The old position is kept but the new yaw and pitch are copied, so looking around
                // is not snapped back.
                val back = from.clone()
                back.yaw = to.yaw
                back.pitch = to.pitch
                e.to = back
            }
        } catch (t: Throwable) {
            reportFault(t)
            // If the freeze logic throws, the move is reverted to its start point instead of the
            // event being cancelled.
            try { e.to = e.from } catch (_: Throwable) {} // snap back instead of cancel
        }
    }

    // Chat

    /**
     * Chat from locked players is cancelled. With hide-chat enabled, locked players
     * are also removed from the recipients of everyone else's chat.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onChat(e: AsyncPlayerChatEvent) {
        try {
            val player = e.player
            if (locked(player)) {
                e.isCancelled = true
                // Setup lock gets the setup prompt; pending lock gets the chat-blocked notice.
                notify(player, blockedKey(player, "protection.chat-blocked"))
                return
            }
            if (plugin.settings.hideChat) {
                // The recipient set may not allow removal, and a failure here only affects hiding,
                // so it must not drop the whole message.
                try { e.recipients.removeIf { locked(it) } } catch (_: Throwable) {}
            }
        } catch (t: Throwable) {
            e.isCancelled = true // fail closed: drop the chat message
            reportFault(t)
        }
    }

    // Commands are cancelled for locked players, except our own commands and the
    // configured allowed commands.
    @EventHandler(priority = EventPriority.LOWEST)
    fun onCommand(e: PlayerCommandPreprocessEvent) {
        val player = e.player
        try {
            // "/Plugin:Login pw" gives raw "plugin:login", and label is then "login".
            val raw = e.message.removePrefix("/").substringBefore(' ').lowercase(Locale.ROOT)
            val label = raw.substringAfter(':')
            // Looking up the raw form lets a namespaced command resolve to the same plugin
            // command.
            val cmd = plugin.server.getPluginCommand(raw)
            val isOurs = cmd != null && cmd.plugin == plugin

            // 1) Lock step. Pending or setup lock cancels everything that is not ours
            //    or explicitly allowed (also covers the namespaced "plugin:cmd" form).
            if (locked(player) && !isOurs && label !in plugin.settings.allowedCommands) {
                e.isCancelled = true
                notify(player, blockedKey(player, "protection.command-blocked"))
                return
            }

            // 2) hide-auth-commands: our auth commands are cancelled and run directly, pending or not.
            if (isOurs && label in plugin.authCommandNames && plugin.settings.hideAuthCommands) {
                e.isCancelled = true
                // Empty pieces from repeated spaces are dropped, so "/login  a  b" gives args
                // ["a", "b"].
                val parts = e.message.removePrefix("/").split(" ").filter { it.isNotEmpty() }
                val args = if (parts.size > 1) parts.subList(1, parts.size).toTypedArray() else emptyArray()
                // isOurs guarantees cmd is not null here.
                try { cmd!!.execute(player, label, args) } catch (t: Throwable) {
                    plugin.logger.severe("Command /$label failed for ${player.name}: $t")
                }
            }
        } catch (t: Throwable) {
            // Any error in the lock check cancels the command, so a locked player cannot get a
            // command through by triggering a fault.
            e.isCancelled = true
            reportFault(t)
        }
    }

    // Interactions / inventory / combat listeners all plug into the central canceller
    // (lock pending or setup, deny by default, fail closed)

    // Not ignoreCancelled: a click into the air arrives cancelled while the item is still used.
    @EventHandler(priority = EventPriority.LOWEST)
    fun onInteract(e: PlayerInteractEvent) = protect(e, e.player)

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onInteractEntity(e: PlayerInteractEntityEvent) = protect(e, e.player)

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onBlockBreak(e: BlockBreakEvent) = protect(e, e.player)

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onBlockPlace(e: BlockPlaceEvent) = protect(e, e.player)

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onDrop(e: PlayerDropItemEvent) = protect(e, e.player)

    /**
     * A non-player clicker becomes null, and protect then leaves the event alone.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onInventoryClick(e: InventoryClickEvent) = protect(e, e.whoClicked as? Player)

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onInventoryOpen(e: InventoryOpenEvent) = protect(e, e.player as? Player)

    /**
     * A locked player takes no damage.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onDamage(e: EntityDamageEvent) = protect(e, e.entity as? Player)

    /**
     * A locked player cannot deal damage.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onAttack(e: EntityDamageByEntityEvent) = protect(e, e.damager as? Player)

    /**
     * Mobs cannot target a locked player.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onTarget(e: EntityTargetEvent) = protect(e, e.target as? Player)

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onFoodChange(e: FoodLevelChangeEvent) = protect(e, e.entity as? Player)

    /**
     * Item pickup handler, registered reflectively because the event class differs
     * between server versions. Candidates are tried in order; the first one that
     * exists wins.
     */
    fun registerPickupHandler() = registerReflectively(
        arrayOf("org.bukkit.event.entity.EntityPickupItemEvent" to "getEntity",
                "org.bukkit.event.player.PlayerPickupItemEvent" to "getPlayer")
    ) { player, e -> protect(e, player) }

    /**
     * Paper's modern chat event, registered only when the class exists.
     * Fails closed like the other handlers.
     */
    fun registerModernChatHandler() = registerReflectively(
        arrayOf("io.papermc.paper.event.player.AsyncChatEvent" to "getPlayer")
    ) { player, e ->
        try {
            if (locked(player)) {
                e.isCancelled = true
                notify(player, blockedKey(player, "protection.chat-blocked"))
            }
        } catch (t: Throwable) {
            e.isCancelled = true
            reportFault(t)
        }
    }

    private fun registerReflectively(
        candidates: Array<Pair<String, String>>,
        handler: (Player, Cancellable) -> Unit
    ) {
        for ((className, methodName) in candidates) {
            try {
                @Suppress("UNCHECKED_CAST")
                val clazz = Class.forName(className) as Class<out Event>
                val method = clazz.getMethod(methodName)
                // ignoreCancelled is true, matching the annotated handlers above.
                plugin.server.pluginManager.registerEvent(
                    clazz, this, EventPriority.LOWEST,
                    { _, event ->
                        if (!clazz.isInstance(event)) return@registerEvent
                        // Non-cancellable events are skipped, because the handler can only act by
                        // cancelling.
                        val cancellable = event as? Cancellable ?: return@registerEvent
                        try {
                            val who = method.invoke(event)
                            if (who is Player) handler(who, cancellable)
                        } catch (t: Throwable) {
                            cancellable.isCancelled = true // fail closed
                            reportFault(t)
                        }
                    },
                    plugin, true
                )
                // Only the first candidate that loads and has the getter is registered. A missing
                // class or method moves on to the next candidate.
                return
            } catch (_: Throwable) {}
        }
    }
}
