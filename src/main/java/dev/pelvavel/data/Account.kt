package dev.pelvavel.data

import org.bukkit.Location
import org.bukkit.Server

/**
 * One registered account, as stored in the accounts table. Fields the login flow changes are
 * `var`; the location fields remember where the player last stood.
 */
class Account(
    val nameLower: String,
    var name: String,
    val uuid: String?,
    var passwordHash: String,
    val registeredAt: Long,
    val registerIp: String?,
    var lastLoginAt: Long = 0L,
    var lastQuitAt: Long = 0L,
    var lastIp: String? = null,
    var totpSecret: String? = null,
    var discordId: String? = null,
    var telegramChatId: String? = null,
    var twoFactorMethod: String? = null,
    var backupCodes: String? = null,
    var email: String? = null,
    var premium: Boolean = false,
    var locWorld: String? = null,
    var locX: Double = 0.0,
    var locY: Double = 0.0,
    var locZ: Double = 0.0,
    var locYaw: Float = 0f,
    var locPitch: Float = 0f,
) {
    /** The remembered location, or null when none is stored or its world is gone. */
    fun storedLocation(server: Server): Location? {
        val world = server.getWorld(locWorld ?: return null) ?: return null
        return Location(world, locX, locY, locZ, locYaw, locPitch)
    }

    fun rememberLocation(location: Location) {
        locWorld = location.world?.name
        locX = location.x
        locY = location.y
        locZ = location.z
        locYaw = location.yaw
        locPitch = location.pitch
    }
}
