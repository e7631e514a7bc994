package dev.pelvavel.security

import com.google.gson.JsonParser
import dev.pelvavel.PelvaVel
import dev.pelvavel.util.Http
import java.net.URLEncoder

/**
 * Country filter by security.country-filter.*: the address is looked up at api-url (with %ip%),
 * whose JSON answer names the country code. Runs in the pre-login event, off the main thread.
 */
class GeoIp(private val plugin: PelvaVel) {

    /** A message key to deny with, or null to let the connection go on. */
    fun check(ip: String?): String? {
        val s = plugin.settings
        if (s.countryFilterMode == "OFF") return null
        val country = ip?.let { lookup(it) }
            ?: return if (s.countryFilterFailureMode == "DENY") "kick.country-lookup-failed" else null
        val listed = country in s.countryFilterCountries
        val allowed = if (s.countryFilterMode == "WHITELIST") listed else !listed
        return if (allowed) null else "kick.country-blocked"
    }

    private fun lookup(ip: String): String? = try {
        val resp = Http.get(plugin.settings.countryFilterApiUrl.replace("%ip%", URLEncoder.encode(ip, "UTF-8")), 3000, 3000)
        if (!resp.ok) null
        else JsonParser.parseString(resp.body).asJsonObject["country"]?.asString?.trim()?.uppercase()
    } catch (t: Throwable) {
        plugin.logger.warning("Country lookup failed for $ip: $t")
        null
    }
}
