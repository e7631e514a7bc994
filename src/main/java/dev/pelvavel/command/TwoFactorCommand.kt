package dev.pelvavel.command

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Messages
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

/**
 * `/2fa` — at the second-factor step of a login a code (or `resend`); once logged in
 * `setup|confirm|disable|status|backupcodes`.
 */
class TwoFactorCommand(private val plugin: PelvaVel) : CommandExecutor {

    private val msg: Messages get() = plugin.messages

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true
        if (args.isEmpty()) { msg.send(player, "twofactor.usage"); return true }
        val twoFactor = plugin.twoFactor
        when (args[0].lowercase()) {
            "setup" -> if (args.size < 2) msg.send(player, "twofactor.usage") else twoFactor.startSetup(player, args[1], args.getOrNull(2))
            "confirm" -> if (args.size < 2) msg.send(player, "twofactor.usage") else twoFactor.confirmSetup(player, args[1])
            "disable" -> if (args.size < 2) msg.send(player, "twofactor.usage") else twoFactor.disable(player, args[1])
            "backupcodes" -> if (args.size < 2) msg.send(player, "twofactor.usage") else twoFactor.regenerateBackupCodes(player, args[1])
            "status" -> twoFactor.status(player)
            // AuthManager checks that the login is at the second-factor step.
            "resend" -> plugin.auth.resendCode(player)
            // Any other word is taken as a code: authenticator, channel or backup code.
            else -> plugin.auth.handleTwoFactorCode(player, args[0])
        }
        return true
    }
}
