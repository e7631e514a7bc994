/*
 * Handles the /email command and its "recovery" alias for players only. The "set", "confirm" and
 * "remove" subcommands need a logged-in account and an argument, and hand the work to
 * plugin.email. The "recovery" subcommand works only during a pending LOGIN stage that has an
 * account. Every path returns true, so Bukkit never prints the plugin.yml usage.
 */
package dev.pelvavel.command

import dev.pelvavel.PelvaVel
import dev.pelvavel.auth.AuthManager
import dev.pelvavel.config.Messages
import dev.pelvavel.data.Account
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/** `/email set|confirm|remove|recovery` — manage the e-mail bound to your account. */
class EmailCommand(private val plugin: PelvaVel) :
    CommandExecutor, TabCompleter {

    private val msg: Messages get() = plugin.messages

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (sender !is Player) {
            msg.send(sender, "error.players-only")
            return true
        }
        // Invoked as "recovery", the sub-command is missing from the args;
        // normalise it to the "recovery" sub-command shape.
        val base = label.lowercase().substringAfter(':') == "recovery"
        // For example, "/recovery code pw pw" becomes ["recovery", "code", "pw", "pw"], which is
        // the same shape as "/email recovery code pw pw".
        val args = if (base) arrayOf("recovery", *args) else args
        if (args.isEmpty()) { msg.send(sender, "email.usage"); return true }
        when (args[0].lowercase()) {
            "set" -> loggedIn(sender) { account ->
                if (args.size < 2) msg.send(sender, "email.usage")
                else plugin.email.startBind(sender, account, args[1])
            }
            "confirm" -> loggedIn(sender) { account ->
                if (args.size < 2) msg.send(sender, "email.usage")
                else plugin.email.confirmBind(sender, account, args[1])
            }
            "remove" -> loggedIn(sender) { account ->
                if (args.size < 2) msg.send(sender, "email.usage")
                else plugin.email.removeBind(sender, account, args[1])
            }
            "recovery" -> handleRecovery(sender, args)
            else -> msg.send(sender, "email.usage")
        }
        return true
    }

    /**
     * A null accountOf result is treated as not logged in, and the block then never runs.
     */
    private fun loggedIn(player: Player, block: (Account) -> Unit) {
        val account = plugin.auth.accountOf(player)
        if (account == null) msg.send(player, "error.not-logged-in") else block(account)
    }

    private fun handleRecovery(player: Player, args: Array<String>) {
        val pending = plugin.auth.pendingOf(player)
        val account = pending?.account
        // Recovery only makes sense for a player who is stuck at the login prompt of an existing
        // account.
        if (pending == null || pending.stage != AuthManager.Stage.LOGIN || account == null) {
            msg.send(player, "email.not-recovering")
            return
        }
        when {
            // One argument starts recovery; four or more finish it with args[1] through args[3],
            // and any extra arguments are ignored. Two or three arguments get the usage message.
            args.size == 1 -> plugin.email.startRecovery(player, pending, account)
            args.size >= 4 -> plugin.email.finishRecovery(player, pending, args[1], args[2], args[3])
            else -> msg.send(player, "email.recovery-usage")
        }
    }

    override fun onTabComplete(
        sender: CommandSender, command: Command, alias: String, args: Array<String>,
    ): List<String> {
        // /recovery takes no sub-command to complete.
        if (alias.lowercase().substringAfter(':') == "recovery") return emptyList()
        if (args.size == 1) {
            val subcommands = listOf("set", "confirm", "remove", "recovery")
            // This is prefix matching, so "re" offers "remove" and "recovery".
            return subcommands.filter { it.startsWith(args[0].lowercase()) }
        }
        return emptyList()
    }
}
