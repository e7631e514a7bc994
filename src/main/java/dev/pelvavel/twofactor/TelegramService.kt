/*
 * Runs a background thread that long-polls the Telegram Bot API. Button presses go to
 * plugin.twoFactor.onTelegramCallback and text messages go to onTelegramMessage, while send,
 * sendWithButtons and answerCallback post replies. stop ends the loop by clearing the volatile
 * running flag and interrupting the thread. Every public call rechecks enabled, so a blank token
 * or a disabled setting makes the service do nothing and return false.
 */
package dev.pelvavel.twofactor

import dev.pelvavel.PelvaVel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.pelvavel.util.Http

/**
 * Minimal Telegram Bot API client using long polling + inline-keyboard buttons.
 */
class TelegramService(private val plugin: PelvaVel) {

    /**
     * Volatile because start and stop write it from the caller's thread while the poll thread
     * reads it on each loop pass.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    /**
     * Next update_id to request; only the poll thread reads or writes it.
     */
    private var offset = 0L

    val enabled: Boolean get() = plugin.settings.telegramEnabled && plugin.settings.telegramToken.isNotBlank()

    /**
     * Rebuilt from settings on every access, so a changed token applies to the next request.
     */
    private val api: String get() = "https://api.telegram.org/bot${plugin.settings.telegramToken}"

    fun start() {
        // Keeps a second start call from launching another poll thread.
        if (!enabled || running) return
        running = true
        // Daemon, so this thread never keeps the JVM alive at shutdown.
        thread = Thread(::poll, "PelvaVel-Telegram").apply { isDaemon = true; start() }
        plugin.logger.info("Telegram bot started (long polling).")
    }

    fun stop() { running = false; thread?.interrupt(); thread = null }

    private fun poll() {
        while (running) {
            try {
                // Asks Telegram to hold the request open up to 25 seconds; the 35000 argument
                // leaves room above that wait.
                val resp = Http.get(
                    "$api/getUpdates?timeout=25&offset=$offset&allowed_updates=%5B%22message%22%2C%22callback_query%22%5D",
                    10000, 35000
                )
                // A failed HTTP status and an ok=false reply both back off 5 seconds before
                // retrying.
                if (!resp.ok) { Thread.sleep(5000); continue }
                val root = JsonParser.parseString(resp.body).asJsonObject
                if (!root["ok"].asBoolean) { Thread.sleep(5000); continue }
                for (el in root.getAsJsonArray("result")) {
                    val update = el.asJsonObject
                    // Setting offset to the update_id plus one acknowledges every update read so
                    // far, so after update 100 the next request starts at 101 and Telegram does
                    // not resend it.
                    offset = update["update_id"].asLong + 1
                    // Inline button press
                    val cbq = update.getAsJsonObject("callback_query")
                    if (cbq != null) {
                        // Callbacks missing an id, data or originating chat are skipped.
                        val id = cbq["id"]?.asString ?: continue
                        val data = cbq["data"]?.asString ?: continue
                        val cbChat = cbq.getAsJsonObject("message")?.getAsJsonObject("chat")?.get("id")
                            ?.asLong?.toString() ?: continue
                        plugin.twoFactor.onTelegramCallback(id, cbChat, data)
                        // Keeps a callback update from also being handled as a text message.
                        continue
                    }
                    // Text message
                    val msg = update.getAsJsonObject("message") ?: continue
                    // Chat ids are passed on as decimal strings, matching the chatId parameter of
                    // send.
                    val chatId = msg.getAsJsonObject("chat")["id"].asLong.toString()
                    val text = msg["text"]?.asString ?: continue
                    plugin.twoFactor.onTelegramMessage(chatId, text.trim())
                }
            } catch (_: InterruptedException) {
                // An interrupt from stop ends the thread at once.
                return
            } catch (t: Throwable) {
                // Any other error, such as unparsable JSON, is retried after 5 seconds unless stop
                // has already run.
                if (!running) return
                try { Thread.sleep(5000) } catch (_: InterruptedException) { return }
            }
        }
    }

    fun send(chatId: String, text: String): Boolean {
        if (!enabled) return false
        return try {
            val body = JsonObject().apply {
                addProperty("chat_id", chatId); addProperty("text", text)
            }
            Http.postJson("$api/sendMessage", body.toString()).ok
        } catch (_: Throwable) { false }
    }

    /**
     * All buttons go into one inline-keyboard row; each pair is label then callback data, and that
     * data comes back as the data argument of onTelegramCallback.
     */
    fun sendWithButtons(chatId: String, text: String, buttons: List<Pair<String, String>>): Boolean {
        if (!enabled) return false
        return try {
            val body = JsonObject().apply {
                addProperty("chat_id", chatId); addProperty("text", text)
                val row = JsonArray()
                for ((label, data) in buttons) row.add(JsonObject().apply {
                    addProperty("text", label); addProperty("callback_data", data)
                })
                add("reply_markup", JsonObject().apply {
                    add("inline_keyboard", JsonArray().apply { add(row) })
                })
            }
            Http.postJson("$api/sendMessage", body.toString()).ok
        } catch (_: Throwable) { false }
    }

    fun answerCallback(callbackId: String, text: String) {
        if (!enabled) return
        try {
            val body = JsonObject().apply {
                addProperty("callback_query_id", callbackId)
                // An empty text sends no popup text field; any error from the request is
                // swallowed.
                if (text.isNotEmpty()) addProperty("text", text)
            }
            Http.postJson("$api/answerCallbackQuery", body.toString())
        } catch (_: Throwable) {}
    }
}
