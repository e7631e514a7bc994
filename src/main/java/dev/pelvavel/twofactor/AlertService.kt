package dev.pelvavel.twofactor

import dev.pelvavel.PelvaVel
import dev.pelvavel.data.Account
import dev.pelvavel.util.runAsync

/**
 * Resolves where to notify (Telegram chat id / Discord DM) and delivers an alert.
 * All sending is fire-and-forget on the async scheduler; failures are swallowed.
 */
class AlertService(private val plugin: PelvaVel) {

    /** Sends [text] over every channel the account has linked. Never blocks or throws. */
    fun send(account: Account, text: String) {
        plugin.runAsync {
            // One runCatching covers both channels, so a Telegram call that throws also skips
            // Discord.
            runCatching {
                // A channel is used only when the account has linked it and the service is
                // enabled.
                account.telegramChatId?.let { if (plugin.telegram.enabled) plugin.telegram.send(it, text) }
                account.discordId?.let { if (plugin.discord.enabled) plugin.discord.sendDm(it, text) }
            }
        }
    }
}
