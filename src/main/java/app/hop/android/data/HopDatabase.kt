/*
 * Opens a Room database encrypted by SQLCipher, keyed by a 32-byte random passphrase that a
 * KeystoreVault seals and that is stored as Base64 in private shared preferences, one entry per
 * database name. open fetches or creates the passphrase first, then builds Room with SQLCipher's
 * open helper and the migration chain from schema 1 to 9. The migrations add columns and tables,
 * and the step to v5 rebuilds three tables under composite keys by decoding each stored packet for
 * its sender. discard removes the file, the stored passphrase and the vault key together, so the
 * next passphrase call finds no entry and starts over.
 */
package app.hop.android.data

import android.content.Context
import android.util.Base64
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.hop.android.real.KeystoreVault
import app.hop.android.real.VaultKeyLostException
import app.hop.core.protocol.Packet
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import java.security.SecureRandom

/** Phone-local history and state in an SQLCipher store, keyed by a passphrase
 *  that a [KeystoreVault] seals before it is kept in shared preferences. */
abstract class HopDatabase : RoomDatabase() {
    /**
     * Room generates the implementations of these accessors for the built database.
     */
    abstract fun app(): AppDao
    abstract fun mesh(): MeshDao

    companion object {
        /** The app's database file name. */
        const val FILE = "hop.db"

        private const val PREFS = "hop_db"
        /**
         * Combined with ":" and the database name to form the preference key, so each file has its
         * own entry, e.g. "passphrase:hop.db".
         */
        private const val KEY_PASSPHRASE = "passphrase"

        // v1 → v2: the image/reply/disappearing columns.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column, so every existing row becomes
                // kind 'TEXT'; the nullable columns start as null.
                db.execSQL("ALTER TABLE messages ADD COLUMN kind TEXT NOT NULL DEFAULT 'TEXT'")
                db.execSQL("ALTER TABLE messages ADD COLUMN image BLOB")
                db.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN replyPreview TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN deleteAtSec INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN disappearAfterReadSec INTEGER")
            }
        }

        // v2 → v3: the inbox table and a message's failure reason.
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this run without failing on a store where the table is
                // already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS `inbox` (`id` TEXT NOT NULL, `bytes` BLOB NOT NULL, `receivedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("ALTER TABLE messages ADD COLUMN failure TEXT")
            }
        }

        // v3 → v4: contacts gain a `pasted` flag.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN pasted INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v4 → v5: packets, seen and inbox are keyed by (id, sender). The sender
        // is read from each stored packet; rows whose packet no longer decodes
        // are dropped, and seen rows carry an empty sender.
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite cannot change a primary key in place, so each table is rebuilt: create a
                // _v5 copy, fill it, drop the old one, rename the copy. Every copied packet gets a
                // null source.
                db.execSQL("CREATE TABLE IF NOT EXISTS `packets_v5` (`id` TEXT NOT NULL, `sender` TEXT NOT NULL, `bytes` BLOB NOT NULL, `receivedAt` INTEGER NOT NULL, `own` INTEGER NOT NULL, `forwardedTo` BLOB NOT NULL, `source` TEXT, PRIMARY KEY(`id`, `sender`))")
                db.query("SELECT id, bytes, receivedAt, own, forwardedTo FROM packets").use { c ->
                    while (c.moveToNext()) {
                        val b = c.getBlob(1)
                        // A packet whose bytes make decode throw yields null, and continue skips
                        // the row, so it is lost once the old table is dropped. Otherwise the
                        // sender is the hex of the decoded senderId.
                        val sender = runCatching { Packet.decode(b).senderId.hex() }.getOrNull() ?: continue
                        // Column indexes follow the SELECT order: 0 id, 1 bytes, 2 receivedAt, 3
                        // own, 4 forwardedTo. With OR REPLACE, a later row with the same (id,
                        // sender) overwrites an earlier one.
                        db.execSQL("INSERT OR REPLACE INTO packets_v5 (id, sender, bytes, receivedAt, own, forwardedTo, source) VALUES (?, ?, ?, ?, ?, ?, NULL)", arrayOf(c.getString(0), sender, b, c.getLong(2), c.getLong(3), c.getBlob(4)))
                    }
                }
                db.execSQL("DROP TABLE packets")
                db.execSQL("ALTER TABLE packets_v5 RENAME TO packets")
                db.execSQL("CREATE TABLE IF NOT EXISTS `seen_v5` (`id` TEXT NOT NULL, `sender` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`id`, `sender`))")
                // Seen rows hold no packet bytes, so the sender cannot be recovered and each row
                // gets an empty sender.
                db.execSQL("INSERT OR REPLACE INTO seen_v5 (id, sender, expiresAt) SELECT id, '', expiresAt FROM seen")
                db.execSQL("DROP TABLE seen")
                db.execSQL("ALTER TABLE seen_v5 RENAME TO seen")
                db.execSQL("CREATE TABLE IF NOT EXISTS `inbox_v5` (`id` TEXT NOT NULL, `sender` TEXT NOT NULL, `bytes` BLOB NOT NULL, `receivedAt` INTEGER NOT NULL, PRIMARY KEY(`id`, `sender`))")
                // Inbox rows are migrated the same way as packets: undecodable bytes are skipped
                // and the sender comes from the decoded packet.
                db.query("SELECT id, bytes, receivedAt FROM inbox").use { c ->
                    while (c.moveToNext()) {
                        val b = c.getBlob(1)
                        val sender = runCatching { Packet.decode(b).senderId.hex() }.getOrNull() ?: continue
                        db.execSQL("INSERT OR REPLACE INTO inbox_v5 (id, sender, bytes, receivedAt) VALUES (?, ?, ?, ?)", arrayOf(c.getString(0), sender, b, c.getLong(2)))
                    }
                }
                db.execSQL("DROP TABLE inbox")
                db.execSQL("ALTER TABLE inbox_v5 RENAME TO inbox")
            }
        }

        // v5 → v6: mutual flag, nickname and full name on contacts, and the
        // verification table.
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN mutual INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN nickname TEXT")
                db.execSQL("ALTER TABLE contacts ADD COLUMN fullName TEXT")
                db.execSQL("ALTER TABLE contacts ADD COLUMN fullNameAt INTEGER NOT NULL DEFAULT 0")
                // The verification and partner_state tables each hold a state blob under an
                // integer id.
                db.execSQL("CREATE TABLE IF NOT EXISTS `verification` (`id` INTEGER NOT NULL, `state` BLOB NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        // v6 → v7: contacts gain `hiddenFrom` and `verifiedAt`.
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN hiddenFrom INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN verifiedAt INTEGER")
            }
        }

        // v7 → v8: the partner_state table.
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `partner_state` (`id` INTEGER NOT NULL, `state` BLOB NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        // v8 → v9: messages gain sentAtSec, backfilled from atSec; contacts gain
        // `nearbyMuted`.
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN sentAtSec INTEGER")
                // Backfills existing rows so sentAtSec equals atSec instead of staying null.
                db.execSQL("UPDATE messages SET sentAtSec = atSec")
                db.execSQL("ALTER TABLE contacts ADD COLUMN nearbyMuted INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Room chains these by their start and end versions, so a store at any version from 1
         * reaches 9 one step at a time. A missing step would leave no path to 9.
         */
        val MIGRATIONS = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
            MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
        )

        init {
            // Loads SQLCipher's native library when the companion is first initialised, before any
            // open helper is built.
            System.loadLibrary("sqlcipher")
        }

        fun open(
            context: Context, name: String = FILE,
            vault: KeystoreVault = KeystoreVault("hop_db_wrap_v1"),
        ): HopDatabase {
            // This comes before the build because it may delete a file that has no stored
            // passphrase.
            val passphrase = passphrase(context, name, vault)
            return Room.databaseBuilder(context, HopDatabase::class.java, name)
                .openHelperFactory(SupportOpenHelperFactory(passphrase))
                .addMigrations(*MIGRATIONS)
                .build()
        }

        /** Returns the store's passphrase, unsealing the stored one. Without a
         *  stored one, any existing file under [name] is deleted and a fresh
         *  random passphrase is sealed and stored. */
        internal fun passphrase(context: Context, name: String, vault: KeystoreVault): ByteArray {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val key = "$KEY_PASSPHRASE:$name"
            val wrapped = prefs.getString(key, null)
            if (wrapped != null) {
                // A stored value that is not valid Base64 is rethrown as VaultKeyLostException,
                // with the decoding error as its cause.
                val sealed = runCatching { Base64.decode(wrapped, Base64.NO_WRAP) }
                    .getOrElse { throw VaultKeyLostException("passphrase unreadable", it) }
                return vault.open(sealed)
            }
            // A file with no stored passphrase cannot be unlocked, so it is deleted before a new
            // key is made.
            if (context.getDatabasePath(name).exists()) context.deleteDatabase(name)
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            prefs.edit()
                .putString(key, Base64.encodeToString(vault.seal(fresh), Base64.NO_WRAP))
                .commit()
            return fresh
        }

        /** Deletes the store, its sealed passphrase and the vault key. */
        fun discard(
            context: Context, name: String = FILE,
            vault: KeystoreVault = KeystoreVault("hop_db_wrap_v1"),
        ) {
            // Android's deleteDatabase also removes the file's journal files.
            context.deleteDatabase(name)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("$KEY_PASSPHRASE:$name").commit()
            // The vault key goes after the preference entry, so no sealed passphrase is left
            // behind that could be opened with it.
            vault.deleteKey()
        }
    }
}
