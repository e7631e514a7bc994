package dev.pelvavel.twofactor

import dev.pelvavel.PelvaVel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.pelvavel.util.Http

/** Sends two-factor alerts as a Discord DM through the Discord REST API (bot token, no gateway needed). */
class DiscordService(private val plugin: PelvaVel) {

    /**
     * A blank token counts as disabled, so no request is made without credentials.
     */
    val enabled: Boolean get() = plugin.settings.discordEnabled && plugin.settings.discordToken.isNotBlank()

    /** Opens a DM channel with [discordUserId] and posts [text]. Returns true if Discord accepted the message. */
    fun sendDm(discordUserId: String, text: String): Boolean {
        if (!enabled) return false
        return try {
            // Bot tokens must carry the "Bot " prefix in the Authorization header.
            val auth = mapOf("Authorization" to "Bot ${plugin.settings.discordToken}")
            // Open a DM channel with the user.
            val dmBody = JsonObject().apply { addProperty("recipient_id", discordUserId) }.toString()
            // Discord needs a DM channel id before a message can be posted, so this request must
            // come first.
            val dm = Http.postJson("https://discord.com/api/v10/users/@me/channels", dmBody, auth)
            if (!dm.ok) {
                // The response body is cut to 200 characters to keep log lines short.
                plugin.logger.warning("Discord: could not open DM channel (${dm.code}): ${dm.body.take(200)}")
                return false
            }
            // A response without "id" throws here. The catch below turns that into false.
            val channelId = JsonParser.parseString(dm.body).asJsonObject["id"].asString

            val body = JsonObject().apply { addProperty("content", text) }.toString()
            val sent = Http.postJson("https://discord.com/api/v10/channels/$channelId/messages", body, auth)
            if (!sent.ok) plugin.logger.warning("Discord: DM failed (${sent.code}): ${sent.body.take(200)}")
            sent.ok
        } catch (t: Throwable) {
            plugin.logger.warning("Discord request failed: $t")
            false
        }
    }
}
