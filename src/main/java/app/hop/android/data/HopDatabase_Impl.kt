/*
 * Implements the Room database behind the app's data layer. It gives Room an open delegate that
 * creates, drops and validates eight tables, an invalidation tracker over the same tables, and DAO
 * instances that are built on first use. On open, Room uses the delegate's version and identity
 * hash to decide whether to create the schema, migrate it or validate it. onValidateSchema then
 * compares each live table with the expected columns, keys and indices. The eight table names are
 * repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so adding or renaming a table means changing each of them.
 */
package app.hop.android.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:no-consecutive-blank-lines")
internal class HopDatabase_Impl : HopDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to mesh() still share one
   * MeshDao_Impl, and later calls reuse it.
   */
  private val _meshDao: Lazy<MeshDao> = lazy {
    MeshDao_Impl(this)
  }

  /**
   * Same pattern as _meshDao: one AppDao_Impl is built on the first app() call and kept for the
   * life of the database.
   */
  private val _appDao: Lazy<AppDao> = lazy {
    AppDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and the second is the identity hash. That hash must
    // match the literal written into room_master_table by createAllTables, because Room compares
    // the stored hash on open to detect a schema that changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9, "a08710f19b6aad67526d9a929b3f6aee", "51b9cc2ed8dbb0e91d4a560f25179610") {
      // IF NOT EXISTS makes each statement a no-op for a table that is already present, so a rerun
      // does not fail on existing tables.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite key (id, sender) lets the same id from two senders exist as two rows. That
        // is why MeshDao deletes packets either by both columns or by id alone, which removes
        // every sender's copy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `packets` (`id` TEXT NOT NULL, `sender` TEXT NOT NULL, `bytes` BLOB NOT NULL, `receivedAt` INTEGER NOT NULL, `own` INTEGER NOT NULL, `forwardedTo` BLOB NOT NULL, `source` TEXT, PRIMARY KEY(`id`, `sender`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seen` (`id` TEXT NOT NULL, `sender` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`id`, `sender`))")
        // Unlike packets, seen and inbox, this table is keyed by id alone, so a second row with
        // the same id replaces the first even if its destination differs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outgoing` (`id` TEXT NOT NULL, `destination` TEXT NOT NULL, `type` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inbox` (`id` TEXT NOT NULL, `sender` TEXT NOT NULL, `bytes` BLOB NOT NULL, `receivedAt` INTEGER NOT NULL, PRIMARY KEY(`id`, `sender`))")
        // Flag columns such as verified or blocked are INTEGER NOT NULL, while card, nickname,
        // fullName and verifiedAt may be NULL. onValidateSchema expects exactly this nullability.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`key` TEXT NOT NULL, `card` BLOB, `verified` INTEGER NOT NULL, `accepted` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `pasted` INTEGER NOT NULL, `mutual` INTEGER NOT NULL, `nickname` TEXT, `fullName` TEXT, `fullNameAt` INTEGER NOT NULL, `hiddenFrom` INTEGER NOT NULL, `verifiedAt` INTEGER, `nearbyMuted` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `peer` TEXT NOT NULL, `outgoing` INTEGER NOT NULL, `text` TEXT NOT NULL, `atSec` INTEGER NOT NULL, `status` TEXT, `statusAtSec` INTEGER, `expiresAtSec` INTEGER, `hops` INTEGER, `readSent` INTEGER NOT NULL, `kind` TEXT NOT NULL, `image` BLOB, `replyToId` TEXT, `replyPreview` TEXT, `deleteAtSec` INTEGER, `disappearAfterReadSec` INTEGER, `failure` TEXT, `sentAtSec` INTEGER, PRIMARY KEY(`id`))")
        // This is the only index in the schema. onValidateSchema expects it under this exact name
        // on peer, so renaming or dropping it here without changing that check makes validation
        // fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peer` ON `messages` (`peer`)")
        // verification and partner_state use an integer key. The MeshDao queries read only the row
        // whose id is 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `verification` (`id` INTEGER NOT NULL, `state` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `partner_state` (`id` INTEGER NOT NULL, `state` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one hash row, even when this method runs
        // again on a database that already has one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a08710f19b6aad67526d9a929b3f6aee')")
      }

      // Drops the eight entity tables but not room_master_table. The messages index needs no
      // statement of its own because SQLite removes a table's indices along with the table.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `packets`")
        connection.execSQL("DROP TABLE IF EXISTS `seen`")
        connection.execSQL("DROP TABLE IF EXISTS `outgoing`")
        connection.execSQL("DROP TABLE IF EXISTS `inbox`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `verification`")
        connection.execSQL("DROP TABLE IF EXISTS `partner_state`")
      }

      // No seed rows are written after creation, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Attaches the invalidation tracker to this connection on every open, so writes to the
        // tracked tables notify observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any FTS sync triggers before migrations run. None of the tables created above is
        // an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each block builds the expected TableInfo, reads the live table and compares the two. The
      // method returns at the first mismatch, so later tables go unchecked, and it reports success
      // only when all eight match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPackets: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are name, type affinity, not-null, position in the primary key (0
        // means not part of it) and default value. Here id is 1 and sender is 2, which matches
        // PRIMARY KEY(`id`, `sender`) in createAllTables.
        _columnsPackets.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackets.put("sender", TableInfo.Column("sender", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackets.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackets.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackets.put("own", TableInfo.Column("own", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackets.put("forwardedTo", TableInfo.Column("forwardedTo", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because the CREATE statement declares `source` TEXT without NOT NULL.
        // Flipping either side alone breaks the equals check below.
        _columnsPackets.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPackets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPackets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPackets: TableInfo = TableInfo("packets", _columnsPackets, _foreignKeysPackets, _indicesPackets)
        // read builds a TableInfo from what SQLite reports about the live table, including its
        // columns, foreign keys and indices.
        val _existingPackets: TableInfo = read(connection, "packets")
        // A missing or extra column, a changed type or nullability, or a different primary key
        // order makes this comparison fail.
        if (!_infoPackets.equals(_existingPackets)) {
          // The message names the table and its row class, then prints the expected and found
          // layouts, so a failed open shows which columns differ.
          return RoomOpenDelegate.ValidationResult(false, """
              |packets(app.hop.android.data.PacketRow).
              | Expected:
              |""".trimMargin() + _infoPackets + """
              |
              | Found:
              |""".trimMargin() + _existingPackets)
        }
        val _columnsSeen: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSeen.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeen.put("sender", TableInfo.Column("sender", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeen.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeen: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeen: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeen: TableInfo = TableInfo("seen", _columnsSeen, _foreignKeysSeen, _indicesSeen)
        val _existingSeen: TableInfo = read(connection, "seen")
        // Same check as for packets, applied to seen with its (id, sender) key and a non-null
        // expiresAt.
        if (!_infoSeen.equals(_existingSeen)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |seen(app.hop.android.data.SeenRow).
              | Expected:
              |""".trimMargin() + _infoSeen + """
              |
              | Found:
              |""".trimMargin() + _existingSeen)
        }
        val _columnsOutgoing: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Only id carries key position 1 here, which mirrors the single-column PRIMARY KEY of
        // outgoing.
        _columnsOutgoing.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoing.put("destination", TableInfo.Column("destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoing.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoing.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoing.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutgoing.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutgoing: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutgoing: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutgoing: TableInfo = TableInfo("outgoing", _columnsOutgoing, _foreignKeysOutgoing, _indicesOutgoing)
        val _existingOutgoing: TableInfo = read(connection, "outgoing")
        if (!_infoOutgoing.equals(_existingOutgoing)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outgoing(app.hop.android.data.OutgoingRow).
              | Expected:
              |""".trimMargin() + _infoOutgoing + """
              |
              | Found:
              |""".trimMargin() + _existingOutgoing)
        }
        val _columnsInbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("sender", TableInfo.Column("sender", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInbox.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInbox: TableInfo = TableInfo("inbox", _columnsInbox, _foreignKeysInbox, _indicesInbox)
        val _existingInbox: TableInfo = read(connection, "inbox")
        if (!_infoInbox.equals(_existingInbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |inbox(app.hop.android.data.InboxRow).
              | Expected:
              |""".trimMargin() + _infoInbox + """
              |
              | Found:
              |""".trimMargin() + _existingInbox)
        }
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // key is the only primary-key column of contacts, at position 1.
        _columnsContacts.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // card is the only BLOB column in contacts and may be NULL, unlike the BLOB columns of
        // packets and inbox.
        _columnsContacts.put("card", TableInfo.Column("card", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("accepted", TableInfo.Column("accepted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("pasted", TableInfo.Column("pasted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("mutual", TableInfo.Column("mutual", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("nickname", TableInfo.Column("nickname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("fullName", TableInfo.Column("fullName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("fullNameAt", TableInfo.Column("fullNameAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("hiddenFrom", TableInfo.Column("hiddenFrom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("verifiedAt", TableInfo.Column("verifiedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("nearbyMuted", TableInfo.Column("nearbyMuted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(app.hop.android.data.ContactRow).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // messages is keyed by id alone, while peer is a plain column that is covered by the index
        // added below.
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peer", TableInfo.Column("peer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("atSec", TableInfo.Column("atSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("statusAtSec", TableInfo.Column("statusAtSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("expiresAtSec", TableInfo.Column("expiresAtSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("hops", TableInfo.Column("hops", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("readSent", TableInfo.Column("readSent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("image", TableInfo.Column("image", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyPreview", TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deleteAtSec", TableInfo.Column("deleteAtSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("disappearAfterReadSec", TableInfo.Column("disappearAfterReadSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("failure", TableInfo.Column("failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sentAtSec", TableInfo.Column("sentAtSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are index name, not unique, the indexed columns and their sort orders.
        // They must match the CREATE INDEX statement in createAllTables for the equals check to
        // pass.
        _indicesMessages.add(TableInfo.Index("index_messages_peer", false, listOf("peer"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(app.hop.android.data.MessageRow).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsVerification: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Unlike the other tables, this key column has INTEGER affinity, matching `id` INTEGER NOT
        // NULL.
        _columnsVerification.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVerification.put("state", TableInfo.Column("state", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVerification: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVerification: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVerification: TableInfo = TableInfo("verification", _columnsVerification, _foreignKeysVerification, _indicesVerification)
        val _existingVerification: TableInfo = read(connection, "verification")
        if (!_infoVerification.equals(_existingVerification)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |verification(app.hop.android.data.VerificationRow).
              | Expected:
              |""".trimMargin() + _infoVerification + """
              |
              | Found:
              |""".trimMargin() + _existingVerification)
        }
        val _columnsPartnerState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Same layout as verification: an integer id and a non-null state blob.
        _columnsPartnerState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartnerState.put("state", TableInfo.Column("state", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPartnerState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPartnerState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPartnerState: TableInfo = TableInfo("partner_state", _columnsPartnerState, _foreignKeysPartnerState, _indicesPartnerState)
        val _existingPartnerState: TableInfo = read(connection, "partner_state")
        if (!_infoPartnerState.equals(_existingPartnerState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |partner_state(app.hop.android.data.PartnerStateRow).
              | Expected:
              |""".trimMargin() + _infoPartnerState + """
              |
              | Found:
              |""".trimMargin() + _existingPartnerState)
        }
        // Reached only after all eight tables have matched their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Observers are notified only for these eight table names, so a table added to createAllTables
    // must also be listed here to trigger updates.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "packets", "seen", "outgoing", "inbox", "contacts", "messages", "verification", "partner_state")
  }

  public override fun clearAllTables() {
    // The false argument tells Room that no table declares foreign keys. The call empties the
    // listed tables but keeps their structure and room_master_table.
    super.performClear(false, "packets", "seen", "outgoing", "inbox", "contacts", "messages", "verification", "partner_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the type converter classes it needs, and Room uses this map to check that
    // they are available.
    _typeConvertersMap.put(MeshDao::class, MeshDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppDao::class, AppDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration spec classes are used.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so any upgrade from an older version depends on migrations supplied
   * elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Built on first call, then the same instance is returned every time.
   */
  public override fun mesh(): MeshDao = _meshDao.value

  public override fun app(): AppDao = _appDao.value
}
