/*
 * Delivers one plain-text message per send call over a fresh blocking socket. It walks the SMTP
 * dialogue step by step: greeting, EHLO, an optional STARTTLS upgrade, optional AUTH LOGIN,
 * envelope, DATA and QUIT. Every command goes through command, which writes one CRLF-terminated
 * line and then requires a specific reply code from expect. Any unexpected code, closed connection
 * or timeout throws and aborts the send. The socket is always closed in finally.
 */
package dev.pelvavel.mail

import dev.pelvavel.config.Settings
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal, dependency-free SMTP client. Supports SSL (implicit TLS), STARTTLS and plain connections, AUTH LOGIN
 * credentials, and base64(UTF-8) encoded headers/body for non-ASCII text. Blocking — call from an async task.
 */
object SmtpMailer {

    /**
     * Used both as the connect timeout and as the read timeout on each socket.
     */
    private const val TIMEOUT_MS = 10_000

    fun send(s: Settings, to: String, subject: String, body: String) {
        var socket: Socket =
            if (s.smtpSecurity == "SSL") identifyEndpoint(SSLSocketFactory.getDefault().createSocket() as SSLSocket) else Socket()
        socket.connect(InetSocketAddress(s.smtpHost, s.smtpPort), TIMEOUT_MS)
        socket.soTimeout = TIMEOUT_MS
        try {
            var reader = reader(socket)
            var writer = writer(socket)
            expect(reader, 220)
            command(writer, reader, "EHLO pelvavel", 250)

            if (s.smtpSecurity == "STARTTLS") {
                command(writer, reader, "STARTTLS", 220)
                // Wraps the existing connection with autoClose true, so closing the TLS socket in
                // finally also closes the plain one underneath.
                socket = identifyEndpoint((SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, s.smtpHost, s.smtpPort, true) as SSLSocket)
                socket.soTimeout = TIMEOUT_MS
                // New reader and writer are needed because the old ones are bound to the plaintext
                // streams.
                reader = reader(socket)
                writer = writer(socket)
                command(writer, reader, "EHLO pelvavel", 250) // re-identify over the encrypted channel
            }

            if (s.smtpUsername.isNotEmpty()) {
                // Each 334 reply prompts for the next base64 value; 235 means the login was
                // accepted.
                command(writer, reader, "AUTH LOGIN", 334)
                command(writer, reader, base64(s.smtpUsername), 334)
                command(writer, reader, base64(s.smtpPassword), 235)
            }

            command(writer, reader, "MAIL FROM:<${s.smtpFrom}>", 250)
            command(writer, reader, "RCPT TO:<$to>", 250)
            command(writer, reader, "DATA", 354)

            val message = buildString {
                append("From: ").append(encodeWord(s.smtpFromName)).append(" <").append(s.smtpFrom).append(">\r\n")
                append("To: <").append(to).append(">\r\n")
                append("Subject: ").append(encodeWord(subject)).append("\r\n")
                append("MIME-Version: 1.0\r\n")
                append("Content-Type: text/plain; charset=UTF-8\r\n")
                append("Content-Transfer-Encoding: base64\r\n")
                append("\r\n")
                // The body is base64 in 76-character lines, and base64 has no '.', so no line can
                // start with a dot and need dot-stuffing.
                append(Base64.getMimeEncoder(76, "\r\n".toByteArray(Charsets.UTF_8))
                    .encodeToString(body.toByteArray(StandardCharsets.UTF_8)))
                // command appends CRLF after this, which completes the CRLF.CRLF end-of-data
                // marker.
                append("\r\n.") // end of message data
            }
            command(writer, reader, message, 250)
            try {
                // Failures here are ignored, since the server has already accepted the message
                // with 250.
                command(writer, reader, "QUIT", 221)
            } catch (_: Throwable) {
            }
        } finally {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }
    }

    /** Makes the TLS handshake check that the server certificate matches the SMTP host name. */
    private fun identifyEndpoint(socket: SSLSocket): SSLSocket {
        val params = socket.sslParameters
        // The "HTTPS" algorithm makes JSSE check the certificate's host name during the handshake.
        params.endpointIdentificationAlgorithm = "HTTPS"
        socket.sslParameters = params
        return socket
    }

    private fun reader(socket: Socket) = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
    private fun writer(socket: Socket) = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))

    private fun command(writer: BufferedWriter, reader: BufferedReader, line: String, expected: Int) {
        writer.write(line)
        writer.write("\r\n")
        writer.flush()
        expect(reader, expected)
    }

    private fun expect(reader: BufferedReader, expected: Int) {
        // Consume the complete (possibly multi-line) reply; its last line has a space after the code.
        var line: String
        do {
            line = reader.readLine() ?: throw IOException("SMTP server closed the connection")
        } while (line.length >= 4 && line[3] != ' ')
        // A non-numeric code becomes -1, which never matches and so throws.
        val code = line.take(3).toIntOrNull() ?: -1
        if (code != expected) throw IOException("SMTP error: \"$line\" (expected $expected)")
    }

    /** RFC 2047 encoded-word, only used when the text contains characters outside printable ASCII. */
    private fun encodeWord(text: String): String =
        if (text.all { it in ' '..'~' }) text else "=?UTF-8?B?" + base64(text) + "?="

    private fun base64(text: String): String =
        Base64.getEncoder().encodeToString(text.toByteArray(StandardCharsets.UTF_8))
}
