/*
 * Checks two-factor flows on a running server: TOTP setup with the QR map decoded by ZXing, login
 * with app and backup codes, status, regenerated codes and disable. A second test holds an op
 * after login until setup succeeds, including a setup whose database write fails. Each login after
 * setup goes password first, then a /2fa code, and every step is matched in print order.
 */
package dev.pelvavel

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import dev.pelvavel.StandInServer.Companion.PASSWORD
import dev.pelvavel.StandInServer.Companion.totpCode
import dev.pelvavel.twofactor.Totp
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TwoFactorTest {

    @Test
    fun `authenticator app setup, login with a code, backup codes, status and disable`() {
        // Raises the joins allowed per address, because this test rejoins several times from one
        // address.
        StandInServer(StandInServer.config("security: {antibot: {max-joins-per-ip-per-10s: 20}}")).use { s ->
            s.register("Alice")
            // A code sent while nothing is pending is refused with a plain notice.
            s.send("say Alice /2fa 123456")
            s.expect("[Alice] [Login+] No second-factor code is expected from you now.")
            s.send("say Alice /2fa setup totp")
            val secret = s.expect("[Alice] [Login+] Add this secret").substringAfterLast(": ").trim()
            s.expect("[Alice] [Login+] Or scan the QR code on the map in your hand.")
            val png = File(s.dir, "qr.png")
            s.send("map Alice ${png.path}")
            s.expect("[Alice map] drawn to")
            val image = ImageIO.read(png)
            // Reads the map picture drawn to a PNG and decodes its QR code. The result must equal
            // the otpauth URL that Totp builds for the server name, the player and the secret.
            val url = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))).text
            assertEquals(Totp.otpauthUrl("Minecraft Server", "Alice", secret), url)

            s.send("say Alice /2fa confirm 000000")
            s.expect("[Alice] [Login+] Wrong code.")
            s.send("say Alice /2fa confirm ${totpCode(secret)}")
            s.expect("[Alice] [Login+] Two-factor authentication over totp is on.")
            val codes = s.backupCodes("Alice")
            assertEquals(8, codes.size)
            // Expects eight codes, each made of three groups of four characters drawn from A-Z and
            // 2-9.
            assertTrue(codes.all { it.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) })
            s.send("inv Alice")
            // The QR map is no longer in the inventory once setup is confirmed.
            assertTrue(!s.expect("[Alice inv]").contains("2FA QR code"))

            // The next login asks for the code after the password.
            s.send("quit Alice", "join Alice", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] Password accepted.")
            s.expect("[Alice] [Login+] Enter the code from your authenticator app")
            // Neither resend (the app needs no sending) nor a sub-command is taken as a code.
            s.send("say Alice /2fa resend")
            s.expect("[Alice] [Login+] No second-factor code is expected from you now.")
            // While the code is pending, status asked three times only answers that the player is
            // not logged in, and the code sent afterwards still logs in.
            repeat(3) { s.send("say Alice /2fa status"); s.expect("[Alice] [Login+] You are not logged in.") }
            s.send("say Alice /2fa ${totpCode(secret)}")
            s.expect("[Alice] [Login+] Logged in.")

            // A backup code works once.
            s.send("quit Alice", "join Alice", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] Enter the code from your authenticator app")
            s.send("say Alice /2fa ${codes[0]}")
            // Eight codes minus the one just used leave 7.
            s.expect("[Alice] [Login+] Backup code used. Codes left: 7")
            s.expect("[Alice] [Login+] Logged in.")
            s.send("quit Alice", "join Alice", "say Alice /login $PASSWORD")
            s.expect("[Alice] [Login+] Enter the code from your authenticator app")
            s.send("say Alice /2fa ${codes[0]}")
            // The same backup code used a second time is refused.
            s.expect("[Alice] [Login+] Wrong code.")
            s.send("say Alice /2fa ${totpCode(secret)}")
            s.expect("[Alice] [Login+] Logged in.")

            s.send("say Alice /2fa status")
            s.expect("[Alice] [Login+] Two-factor method: totp")
            s.expect("[Alice] [Login+] Backup codes left: 7")
            s.send("say Alice /2fa backupcodes wrongpassword")
            s.expect("[Alice] [Login+] Wrong password.")
            s.send("say Alice /2fa backupcodes $PASSWORD")
            s.backupCodes("Alice")
            s.send("wait 0.2", "say Alice /2fa status")
            // After the regeneration the count is back to 8; the short wait is sent before the
            // status line.
            s.expect("[Alice] [Login+] Backup codes left: 8")
            s.send("say Alice /2fa disable $PASSWORD")
            s.expect("[Alice] [Login+] Two-factor authentication is off.")
            s.send("quit Alice", "join Alice", "say Alice /login $PASSWORD")
            // With two-factor off, the password alone logs in.
            s.expect("[Alice] [Login+] Logged in.")
        }
    }

    @Test
    fun `an op is held after login until two-factor is set up`() {
        StandInServer(StandInServer.config("two-factor: {require-for-staff: {ops: true}}")).use { s ->
            s.send("join Bob", "op Bob", "say Bob /register $PASSWORD $PASSWORD")
            s.expect("[Bob] [Login+] Your rank needs two-factor authentication.")
            s.send("say Bob hello", "event Bob break")
            s.expect("[Bob] [Login+] Set up two-factor authentication first")
            s.expect("[Bob event] break cancelled")
            // A setup whose write fails is not taken: the error is shown and Bob stays held.
            s.sql { c -> c.createStatement().executeUpdate(
                "CREATE TRIGGER full BEFORE UPDATE OF two_factor_method ON lp_accounts BEGIN SELECT RAISE(ABORT, 'disk full'); END") }
            s.send("say Bob /2fa setup totp")
            val secret = s.expect("[Bob] [Login+] Add this secret").substringAfterLast(": ").trim()
            s.send("say Bob /2fa confirm ${totpCode(secret)}")
            s.expect("[Bob] [Login+] The account database is not available.")
            s.send("say Bob /2fa status", "event Bob break")
            s.expect("[Bob] [Login+] Two-factor method: none")
            s.expect("[Bob event] break cancelled")
            s.sql { c -> c.createStatement().executeUpdate("DROP TRIGGER full") }
            s.setUpTotp("Bob")
            // Once the trigger is dropped, setup succeeds and the hold lifts, so break is allowed.
            s.expect("[Bob] [Login+] Thank you - you can play now.")
            s.send("event Bob break")
            s.expect("[Bob event] break allowed")
        }
    }
}
