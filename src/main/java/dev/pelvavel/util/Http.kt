/*
 * Blocking HTTP calls: get and postJson both go through request. request opens the connection,
 * sets the method, timeouts and headers, writes any body, then reads the status and body. It
 * disconnects in every case, and connection errors propagate to the caller.
 */
package dev.pelvavel.util

import java.net.HttpURLConnection
import java.net.URL

/** Small blocking HTTP client for the bot and lookup APIs. Call from an async task. */
object Http {

    class Response(val code: Int, val body: String) {
        /**
         * Only 2xx counts as ok; redirects and errors do not.
         */
        val ok: Boolean get() = code in 200..299
    }

    fun get(url: String, connectTimeout: Int, readTimeout: Int): Response =
        request(url, "GET", null, emptyMap(), connectTimeout, readTimeout)

    /**
     * The JSON Content-Type is added last, so it replaces one passed in headers. The timeouts are
     * fixed at 10 s to connect and 15 s to read.
     */
    fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): Response =
        request(url, "POST", json, headers + ("Content-Type" to "application/json; charset=utf-8"), 10_000, 15_000)

    private fun request(
        url: String, method: String, body: String?, headers: Map<String, String>, connectTimeout: Int, readTimeout: Int,
    ): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading the status sends the request; a connection failure or timeout throws here,
            // and the finally block still disconnects.
            val code = conn.responseCode
            // Error statuses carry their body on the error stream, which may be absent.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // A missing stream gives an empty body rather than null.
            return Response(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
