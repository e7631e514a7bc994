package dev.pelvavel.config

import dev.pelvavel.PelvaVel
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * User-facing strings, loaded from messages_<language>.yml (with defaults from the
 * bundled copies). Supports simple %placeholder% substitution and &-coloring.
 */
class Messages(private val plugin: PelvaVel) {

    private var conf: YamlConfiguration = YamlConfiguration()

    init {
        reload()
    }

    fun reload() {
        val lang = plugin.settings.language

        // Migration: a single legacy messages.yml (English) is renamed once
        // to its language-specific name.
        val legacy = File(plugin.dataFolder, "messages.yml")
        val enFile = File(plugin.dataFolder, "messages_en.yml")
        // Renaming has to happen before the bundled files are saved below, or messages_en.yml
        // would already exist and the legacy file would never be migrated. An existing
        // messages_en.yml is never replaced.
        if (legacy.exists() && !enFile.exists()) legacy.renameTo(enFile)

        // Save every bundled language that is missing, never overwrite.
        for (l in LANGUAGES) {
            val f = File(plugin.dataFolder, "messages_$l.yml")
            // Only languages actually present in the jar are saved, since saveResource throws for
            // a missing resource.
            if (!f.exists() && plugin.getResource("messages_$l.yml") != null) {
                plugin.saveResource("messages_$l.yml", false)
            }
        }

        val file = File(plugin.dataFolder, "messages_$lang.yml")
        conf = if (file.exists()) {
            YamlConfiguration.loadConfiguration(
                InputStreamReader(FileInputStream(file), StandardCharsets.UTF_8)
            )
        } else {
            YamlConfiguration()               // empty; every key comes from the bundled defaults
        }
        // Fall back per key: the selected language, then English. This also
        // covers keys missing from a file the user saved earlier.
        val bundledLang = bundled("messages_$lang.yml")
        val bundledEn = bundled("messages_en.yml")
        if (bundledLang != null) {
            conf.setDefaults(bundledLang)
            // Lookup chain: the user file, then the bundled selected language, then bundled
            // English. For "en" the second and third would be the same file, so the link is
            // skipped.
            if (lang != "en" && bundledEn != null) bundledLang.setDefaults(bundledEn)
        } else if (bundledEn != null) {
            conf.setDefaults(bundledEn)
        }
    }

    private fun bundled(name: String): YamlConfiguration? =
        plugin.getResource(name)?.let {
            YamlConfiguration.loadConfiguration(InputStreamReader(it, StandardCharsets.UTF_8))
        }

    /** Raw colored message without prefix. */
    fun raw(key: String, vararg repl: Pair<String, String>): String {
        // A missing key returns the key itself, so a wrong or absent key shows up in chat instead
        // of a null.
        var s = conf.getString(key) ?: return key
        for ((k, v) in repl) s = s.replace("%$k%", v)
        return ChatColor.translateAlternateColorCodes('&', s)
    }

    /** Message with prefix prepended. */
    fun get(key: String, vararg repl: Pair<String, String>): String =
        raw("prefix") + raw(key, *repl)

    fun send(sender: CommandSender, key: String, vararg repl: Pair<String, String>) {
        // Messages may contain "\n". Each line is sent separately, and only the first carries the
        // prefix.
        for (line in get(key, *repl).split("\n")) sender.sendMessage(line)
    }

    /**
     * Unlike raw, this does no &-color translation. A missing key gives an empty list, not the
     * key.
     */
    fun list(key: String, vararg repl: Pair<String, String>): List<String> =
        conf.getStringList(key).map {
            var s = it
            for ((k, v) in repl) s = s.replace("%$k%", v)
            s
        }

    /** Uncolored raw string from the messages file, with placeholder replacement. */
    fun plain(key: String, vararg repl: Pair<String, String>): String {
        var s = conf.getString(key) ?: return key
        for ((k, v) in repl) s = s.replace("%$k%", v)
        return s
    }

    private companion object {
        /** Languages with a bundled translation shipped in the jar. */
        val LANGUAGES = listOf("en", "ru")
    }
}
