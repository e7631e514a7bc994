/*
 * Toggles the premium flag of a logged-in player's account. Turning it off, or turning it on with
 * Mojang verification off, stores the new value at once. Otherwise the name is looked up on an
 * async thread and the result is handled back on the main thread. store writes the flag to the
 * database asynchronously. Only after that write succeeds does it change the in-memory Account,
 * write an audit entry, and tell the proxy bridge and the player on the main thread.
 */
package dev.pelvavel.command

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages
import dev.pelvavel.data.Account
import dev.pelvavel.util.Http
import dev.pelvavel.util.runAsync
import dev.pelvavel.util.runSync
import java.io.IOException
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * `/premium` — turns the premium flag of the player's account on or off. Turning it on first asks
 * the Mojang profile API whether the name is a paid account, when premium.verify-with-mojang-api is on.
 */
class PremiumCommand(private val plugin: PelvaVel) : CommandExecutor {

    private val msg: Messages get() = plugin.messages

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true
        if (!plugin.settings.premiumEnabled) { msg.send(player, "premium.unavailable"); return true }
        val account = plugin.auth.accountOf(player) ?: run { msg.send(player, "error.not-logged-in"); return true }
        // A premium account always turns off without a lookup. With verification off, the flag
        // simply flips: false becomes true and true becomes false.
        if (account.premium || !plugin.settings.premiumVerifyMojang) {
            store(player, account, !account.premium)
            return true
        }
        msg.send(player, "premium.checking")
        // Read on the main thread so the async task only handles a plain string.
        val name = player.name
        plugin.runAsync {
            // Null when the API could not be asked: the flag then stays off.
            val paid = try { isPaidAccount(name) } catch (t: Throwable) {
                plugin.logger.warning("Mojang profile lookup failed for $name: $t")
                null
            }
            plugin.runSync {
                // The player may have quit during the lookup; then nothing is stored or sent.
                if (!player.isOnline) return@runSync
                when (paid) {
                    true -> store(player, account, true)
                    false -> msg.send(player, "premium.not-premium")
                    null -> msg.send(player, "premium.lookup-failed")
                }
            }
        }
        return true
    }

    /** 200 with the profile for a paid account; 204 or 404 when nobody owns the name. */
    private fun isPaidAccount(name: String): Boolean {
        // Blocking call with 5000 ms connect and read timeouts; it is only reached from the async
        // task above.
        val resp = Http.get("https://api.mojang.com/users/profiles/minecraft/$name", 5000, 5000)
        // 204 or 404 means false, any other 2xx means true, and anything else throws. For example,
        // a 429 leads to "lookup-failed".
        if (resp.code == 204 || resp.code == 404) return false
        if (!resp.ok) throw IOException("HTTP ${resp.code}")
        return true
    }

    private fun store(player: Player, account: Account, premium: Boolean) {
        plugin.runAsync {
            try { plugin.database.updatePremium(account.nameLower, premium) } catch (t: Throwable) {
                plugin.logger.severe("Could not store the premium flag of ${account.name}: $t")
                plugin.runSync { if (player.isOnline) msg.send(player, "error.database") }
                return@runAsync
            }
            // The cached Account changes only after the database write succeeds; on failure it
            // keeps its old flag and the player gets "error.database".
            account.premium = premium
            plugin.audit.record(if (premium) "PREMIUM_ON" else "PREMIUM_OFF", account.name)
            plugin.runSync {
                if (!player.isOnline) return@runSync
                // The proxy bridge is told only while the player is still online, on the main
                // thread.
                plugin.proxyBridge.sendPremium(player, premium)
                msg.send(player, if (premium) "premium.turned-on" else "premium.turned-off")
            }
        }
    }
}
