package dev.pelvavel.data

import dev.pelvavel.PelvaVel
import dev.pelvavel.config.Settings
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date

/** Stores accounts in SQLite (default) or MySQL/MariaDB. All access is synchronized on [lock]. */
class Database(private val plugin: PelvaVel) {
    /**
     * Read once at construction, so a changed prefix only takes effect with a new Database.
     */
    private val table: String = plugin.settings.tablePrefix + "accounts"
    /**
     * Fixed at construction. Any storage type other than exactly "MYSQL" selects SQLite.
     */
    private val mysql = plugin.settings.storageType == "MYSQL"
    /**
     * A getter, so open() reads the current MySQL host and credentials on every reconnect, unlike
     * table and mysql.
     */
    private val s: Settings get() = plugin.settings

    /**
     * Shared by every query. Only touch it while holding lock.
     */
    private var connection: Connection? = null
    private val lock = Any()

    // ---- connection lifecycle ----
    // A cached connection can die while unused. It is re-opened on demand, with a few retries,
    // and an idle connection is validated before it is reused.

    /** Last time the connection was used; a connection idle this long is probed before reuse. */
    @Volatile private var lastUsedAt: Long = 0L
    /** True while we believe the database is unreachable, so each fresh outage logs once. */
    @Volatile private var unhealthy = false

    private companion object {
        /** Idle time (ms) after which a reused connection is validated with a ping. */
        const val VALIDATE_AFTER_IDLE_MS = 10_000L
        const val OPEN_ATTEMPTS = 3
        const val OPEN_BACKOFF_MS = 250L
    }

    /** Creates the table / migrates older installs. Call once at startup. */
    fun init() = synchronized(lock) {
        conn().createStatement().use { st ->
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS $table (
                        name_lower VARCHAR(16) PRIMARY KEY,
                        name VARCHAR(16) NOT NULL,
                        uuid VARCHAR(36),
                        password_hash VARCHAR(255) NOT NULL,
                        registered_at BIGINT NOT NULL,
                        register_ip VARCHAR(45),
                        last_login_at BIGINT DEFAULT 0,
                        last_quit_at BIGINT DEFAULT 0,
                        last_ip VARCHAR(45),
                        totp_secret VARCHAR(64),
                        discord_id VARCHAR(32),
                        telegram_chat_id VARCHAR(32),
                        two_factor_method VARCHAR(16),
                        backup_codes VARCHAR(600),
                        email VARCHAR(64),
                        premium INTEGER DEFAULT 0,
                        loc_world VARCHAR(64),
                        loc_x DOUBLE PRECISION DEFAULT 0,
                        loc_y DOUBLE PRECISION DEFAULT 0,
                        loc_z DOUBLE PRECISION DEFAULT 0,
                        loc_yaw FLOAT DEFAULT 0,
                        loc_pitch FLOAT DEFAULT 0
                    )""")
        }
        // On new installs CREATE TABLE already has these columns, so each ALTER fails and is
        // ignored. On older tables they add the columns in place.
        addColumnIfMissing("backup_codes", "VARCHAR(600)")
        addColumnIfMissing("email", "VARCHAR(64)")
        addColumnIfMissing("premium", "INTEGER DEFAULT 0")
        addColumnIfMissing("loc_world", "VARCHAR(64)")
        addColumnIfMissing("loc_x", "DOUBLE PRECISION DEFAULT 0")
        addColumnIfMissing("loc_y", "DOUBLE PRECISION DEFAULT 0")
        addColumnIfMissing("loc_z", "DOUBLE PRECISION DEFAULT 0")
        addColumnIfMissing("loc_yaw", "FLOAT DEFAULT 0")
        addColumnIfMissing("loc_pitch", "FLOAT DEFAULT 0")
    }

    /**
     * runCatching swallows every failure here, not only "column already exists".
     */
    private fun addColumnIfMissing(column: String, type: String) {
        // Fails harmlessly (caught) when the column already exists.
        runCatching { conn().createStatement().use { it.executeUpdate("ALTER TABLE $table ADD COLUMN $column $type") } }
    }

    /**
     * Must run under lock because it reads and replaces the shared connection. Only a connection
     * idle longer than VALIDATE_AFTER_IDLE_MS pays for a ping.
     */
    private fun conn(): Connection {
        val now = System.currentTimeMillis()
        connection?.let { current ->
            // Validate a connection that has been sitting idle; if the check fails or throws,
            // the connection is closed and a fresh one is opened.
            val stale = (now - lastUsedAt) > VALIDATE_AFTER_IDLE_MS
            val usable = try {
                // Example: last used 12,000 ms ago is more than 10,000, so isValid(2) runs and may
                // block up to 2 seconds. After 3,000 ms idle only isClosed is checked.
                !current.isClosed && (!stale || current.isValid(2))
            } catch (_: Throwable) { false }
            if (usable) {
                lastUsedAt = now
                return current
            }
            try { current.close() } catch (_: Throwable) {}
            connection = null
        }
        val fresh = openWithRetry()
        connection = fresh
        lastUsedAt = System.currentTimeMillis()
        return fresh
    }

    /**
     * Opens a connection with a small retry-and-backoff. On total failure it logs once and
     * throws; callers must treat that as "the account database is down".
     */
    private fun openWithRetry(): Connection {
        var last: Throwable? = null
        for (attempt in 1..OPEN_ATTEMPTS) {
            try {
                val fresh = open()
                if (unhealthy) {
                    unhealthy = false
                    plugin.logger.info("Database connection restored.")
                }
                return fresh
            } catch (t: Throwable) {
                last = t
                if (attempt < OPEN_ATTEMPTS) {
                    // Waits 250 ms after the first failure and 500 ms after the second, with no
                    // wait after the last attempt. On interrupt the flag is restored and the
                    // remaining attempts are skipped.
                    try { Thread.sleep(OPEN_BACKOFF_MS * attempt) } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt(); break
                    }
                }
            }
        }
        // Logged only on the transition to unhealthy. The success path above clears the flag, so
        // each later outage logs again.
        if (!unhealthy) {
            unhealthy = true
            plugin.logger.severe(
                "Cannot reach the account database after $OPEN_ATTEMPTS attempts: $last. " +
                    "Logins are refused until it comes back - nobody is let in unverified."
            )
        }
        // Rethrows the last failure itself, so callers see the real driver exception.
        throw last ?: IllegalStateException("Could not open the account database")
    }

    private fun open(): Connection {
        if (mysql) {
            // any() stops at the first driver class that loads. The connection URL below is
            // jdbc:mysql whichever driver was found.
            val driverLoaded = listOf("com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver")
                .any {
                    try { Class.forName(it); true }
                    catch (_: ClassNotFoundException) { false }
                }
            check(driverLoaded) {
                "storage.type is MYSQL but no MySQL/MariaDB JDBC driver is present on this server. " +
                    "Either install one (drop mysql-connector-j.jar into the server's libraries), " +
                    "or set storage.type back to SQLITE - that driver ships inside Login+."
            }
            return DriverManager.getConnection(
                "jdbc:mysql://${s.mysqlHost}:${s.mysqlPort}/${s.mysqlDatabase}${s.mysqlParams}",
                s.mysqlUsername, s.mysqlPassword
            )
        }
        Class.forName("org.sqlite.JDBC")
        // The data folder is created first because the SQLite connection targets a file inside it.
        if (!plugin.dataFolder.exists()) plugin.dataFolder.mkdirs()
        return DriverManager.getConnection("jdbc:sqlite:${File(plugin.dataFolder, "accounts.db").absolutePath}")
    }

    // ---- queries (callers should already hold no lock; these lock internally) ----

    /** Looks up an account by (case-insensitive) name, or null if it doesn't exist. */
    fun find(nameLower: String): Account? = synchronized(lock) {
        // One transparent retry: if the cached connection died between the liveness check and
        // the statement, conn() will hand back a freshly opened one.
        var last: Throwable? = null
        // Only SQLException triggers the second pass, and other throwables propagate at once. If
        // open failures surface as SQLException, an unreachable database goes through
        // openWithRetry twice before this throws.
        repeat(2) {
            try {
                // Non-local return from the inline synchronized block, which exits find with the
                // result.
                return conn().prepareStatement("SELECT * FROM $table WHERE name_lower = ?").use { ps ->
                    ps.setString(1, nameLower)
                    ps.executeQuery().use { rs -> if (rs.next()) read(rs) else null }
                }
            } catch (t: SQLException) {
                last = t
                discardConnection()
            }
        }
        throw last ?: IllegalStateException("Account lookup failed")
    }

    /** Force-closes and forgets the cached connection so the next use re-opens it. */
    private fun discardConnection() {
        try { connection?.close() } catch (_: Throwable) {}
        connection = null
    }

    /**
     * Columns are read by name, so column order does not matter. NULL numeric columns read as 0,
     * and any non-zero premium value means true.
     */
    private fun read(rs: ResultSet) = Account(
        nameLower = rs.getString("name_lower"),
        name = rs.getString("name"),
        uuid = rs.getString("uuid"),
        passwordHash = rs.getString("password_hash"),
        registeredAt = rs.getLong("registered_at"),
        registerIp = rs.getString("register_ip"),
        lastLoginAt = rs.getLong("last_login_at"),
        lastQuitAt = rs.getLong("last_quit_at"),
        lastIp = rs.getString("last_ip"),
        totpSecret = plugin.secrets.decrypt(rs.getString("totp_secret")),
        discordId = rs.getString("discord_id"),
        telegramChatId = rs.getString("telegram_chat_id"),
        twoFactorMethod = rs.getString("two_factor_method"),
        backupCodes = rs.getString("backup_codes"),
        email = rs.getString("email"),
        premium = rs.getInt("premium") != 0,
        locWorld = rs.getString("loc_world"),
        locX = rs.getDouble("loc_x"),
        locY = rs.getDouble("loc_y"),
        locZ = rs.getDouble("loc_z"),
        locYaw = rs.getFloat("loc_yaw"),
        locPitch = rs.getFloat("loc_pitch")
    )

    /**
     * Only the listed columns are written, so 2FA, premium and location start at their defaults or
     * NULL. A second insert with the same name_lower violates the primary key and throws.
     */
    fun insert(a: Account) = synchronized(lock) {
        conn().prepareStatement(
            "INSERT INTO $table (name_lower, name, uuid, password_hash, registered_at, register_ip, last_login_at, last_quit_at, last_ip, email) VALUES (?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, a.nameLower); ps.setString(2, a.name); ps.setString(3, a.uuid)
            ps.setString(4, a.passwordHash); ps.setLong(5, a.registeredAt); ps.setString(6, a.registerIp)
            ps.setLong(7, a.lastLoginAt); ps.setLong(8, a.lastQuitAt); ps.setString(9, a.lastIp)
            ps.setString(10, a.email)
            ps.executeUpdate()
        }
    }

    /** Every registered account (lower-cased names), in one query. */
    fun allNamesLower(): Set<String> = synchronized(lock) {
        conn().createStatement().use { st ->
            st.executeQuery("SELECT name_lower FROM $table").use { rs ->
                HashSet<String>().apply { while (rs.next()) add(rs.getString(1)) }
            }
        }
    }

    fun updatePassword(nameLower: String, hash: String) = synchronized(lock) {
        conn().prepareStatement("UPDATE $table SET password_hash = ? WHERE name_lower = ?").use { ps ->
            ps.setString(1, hash); ps.setString(2, nameLower); ps.executeUpdate()
        }
    }

    fun updateLogin(nameLower: String, name: String, uuid: String, ip: String?, at: Long) = synchronized(lock) {
        conn().prepareStatement("UPDATE $table SET name = ?, uuid = ?, last_ip = ?, last_login_at = ? WHERE name_lower = ?").use { ps ->
            ps.setString(1, name); ps.setString(2, uuid); ps.setString(3, ip)
            ps.setLong(4, at); ps.setString(5, nameLower); ps.executeUpdate()
        }
    }

    /**
     * Records the quit (IP + time) and, optionally, the player's location so the next login
     * can restore them there. Pass the account [a] to persist its position.
     */
    fun updateQuit(nameLower: String, ip: String?, at: Long, a: Account? = null) = synchronized(lock) {
        // Called without a, this overwrites the stored location with a NULL world and zero
        // coordinates and angles.
        conn().prepareStatement(
            "UPDATE $table SET last_ip = ?, last_quit_at = ?, loc_world = ?, loc_x = ?, loc_y = ?, loc_z = ?, loc_yaw = ?, loc_pitch = ? WHERE name_lower = ?"
        ).use { ps ->
            ps.setString(1, ip); ps.setLong(2, at)
            ps.setString(3, a?.locWorld); ps.setDouble(4, a?.locX ?: 0.0)
            ps.setDouble(5, a?.locY ?: 0.0); ps.setDouble(6, a?.locZ ?: 0.0)
            ps.setFloat(7, a?.locYaw ?: 0f); ps.setFloat(8, a?.locPitch ?: 0f)
            ps.setString(9, nameLower); ps.executeUpdate()
        }
    }

    /** Persists just the location fields of [a]. */
    fun updateLocation(a: Account) = synchronized(lock) {
        conn().prepareStatement("UPDATE $table SET loc_world = ?, loc_x = ?, loc_y = ?, loc_z = ?, loc_yaw = ?, loc_pitch = ? WHERE name_lower = ?")
            .use { ps ->
                ps.setString(1, a.locWorld); ps.setDouble(2, a.locX); ps.setDouble(3, a.locY)
                ps.setDouble(4, a.locZ); ps.setFloat(5, a.locYaw); ps.setFloat(6, a.locPitch)
                ps.setString(7, a.nameLower); ps.executeUpdate()
            }
    }

    fun updatePremium(nameLower: String, premium: Boolean) = synchronized(lock) {
        conn().prepareStatement("UPDATE $table SET premium = ? WHERE name_lower = ?").use { ps ->
            ps.setInt(1, if (premium) 1 else 0); ps.setString(2, nameLower); ps.executeUpdate()
        }
    }

    /**
     * All five fields are overwritten, so a null in a clears that column.
     */
    fun updateTwoFactor(a: Account) = synchronized(lock) {
        conn().prepareStatement(
            "UPDATE $table SET totp_secret = ?, discord_id = ?, telegram_chat_id = ?, two_factor_method = ?, backup_codes = ? WHERE name_lower = ?"
        ).use { ps ->
            // The TOTP secret passes through secrets.encrypt before storage; read() decrypts it.
            ps.setString(1, plugin.secrets.encrypt(a.totpSecret))
            ps.setString(2, a.discordId); ps.setString(3, a.telegramChatId)
            ps.setString(4, a.twoFactorMethod); ps.setString(5, a.backupCodes)
            ps.setString(6, a.nameLower); ps.executeUpdate()
        }
    }

    fun updateEmail(nameLower: String, email: String?) = synchronized(lock) {
        conn().prepareStatement("UPDATE $table SET email = ? WHERE name_lower = ?").use { ps ->
            ps.setString(1, email); ps.setString(2, nameLower); ps.executeUpdate()
        }
    }

    fun delete(nameLower: String) = synchronized(lock) {
        conn().prepareStatement("DELETE FROM $table WHERE name_lower = ?").use { ps ->
            ps.setString(1, nameLower); ps.executeUpdate()
        }
    }

    /**
     * Encrypts any TOTP secrets still stored in plaintext. Returns how many were migrated
     * (0 when encryption is unavailable or everything is already encrypted). Already
     * encrypted values are left untouched, so this is idempotent.
     */
    fun encryptStoredSecrets(): Int {
        // Checked before taking the lock, so a disabled setup never touches the database.
        if (!plugin.secrets.available) return 0
        return synchronized(lock) {
            // Rows are collected first and updated only after the result set is closed, in one
            // batch.
            val pending = ArrayList<Pair<String, String>>()
            conn().prepareStatement("SELECT name_lower, totp_secret FROM $table WHERE totp_secret IS NOT NULL")
                .use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            val stored = rs.getString(2) ?: continue
                            // Values already recognised as encrypted are skipped, which keeps
                            // repeated runs from double-encrypting.
                            if (!plugin.secrets.isEncrypted(stored)) pending += rs.getString(1) to stored
                        }
                    }
                }
            if (pending.isEmpty()) return@synchronized 0
            conn().prepareStatement("UPDATE $table SET totp_secret = ? WHERE name_lower = ?").use { ps ->
                for ((name, secret) in pending) {
                    ps.setString(1, plugin.secrets.encrypt(secret))
                    ps.setString(2, name)
                    ps.addBatch()
                }
                ps.executeBatch()
            }
            pending.size
        }
    }

    /** Number of accounts registered from the given IP. */
    fun countByRegisterIp(ip: String): Int = synchronized(lock) {
        conn().prepareStatement("SELECT COUNT(*) FROM $table WHERE register_ip = ?").use { ps ->
            ps.setString(1, ip)
            // COUNT(*) always yields one row. The 0 fallback covers only an empty result.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Snapshots the SQLite database to `backups/accounts-<timestamp>.db` and deletes the oldest
     * snapshots so only [keep] remain. Returns the new backup file, or null for MySQL or when
     * there's no database file yet.
     */
    fun backup(keep: Int): File? {
        if (mysql) return null
        val source = File(plugin.dataFolder, "accounts.db")
        if (!source.exists()) return null
        val dir = File(plugin.dataFolder, "backups").apply { if (!exists()) mkdirs() }
        // The name has one-second resolution, so two backups in the same second replace each
        // other.
        val target = File(dir, "accounts-${SimpleDateFormat("yyyy-MM-dd-HHmmss").format(Date())}.db")
        synchronized(lock) {
            // The copy runs under lock so no write from this class lands mid-copy.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Timestamped names sort chronologically, oldest first; delete those beyond [keep].
        val backups = dir.listFiles { f -> f.name.startsWith("accounts-") && f.name.endsWith(".db") }
            ?.sortedBy { it.name } ?: emptyList()
        // Example: 7 snapshots with keep = 5 deletes indices 0 and 1, the two oldest. When keep is
        // at least the count, the range is empty. With keep 0 the new snapshot is deleted as well.
        for (i in 0 until (backups.size - keep)) backups[i].delete()
        return target
    }

    /**
     * After close, the next query reopens a connection through conn().
     */
    fun close() = synchronized(lock) { try { connection?.close() } catch (_: Throwable) {}; connection = null }
}
