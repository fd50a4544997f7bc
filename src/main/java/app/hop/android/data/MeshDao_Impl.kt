/*
 * Maps the mesh tables to row objects over one RoomDatabase. Each upsert binds an entity into a
 * prepared INSERT OR REPLACE. Each list read runs SELECT * and builds one row object per result
 * row, finding columns by name. Each delete binds its key values into a DELETE. Writes call
 * performBlocking with a read-write connection inside a transaction, while reads ask for a
 * read-only connection without one. The verification and partner_state tables are only read at id
 * 0, and every hand-written statement is prepared, bound from index 1, stepped and closed in a
 * finally block.
 */
package app.hop.android.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room DAO over the mesh tables (packets, seen, outgoing, inbox and the two single-row states).
 * Every method blocks the calling thread until its statement finishes; writes run in a
 * transaction.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MeshDao_Impl(
  __db: RoomDatabase,
) : MeshDao {
  /**
   * The database every call borrows a connection from; it is set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * The inserts carry OR REPLACE, as the DAO's REPLACE conflict strategy asks: a row with the same
   * key is deleted and the new one inserted.
   */
  private val __insertAdapterOfPacketRow: EntityInsertAdapter<PacketRow>

  private val __insertAdapterOfSeenRow: EntityInsertAdapter<SeenRow>

  private val __insertAdapterOfOutgoingRow: EntityInsertAdapter<OutgoingRow>

  private val __insertAdapterOfInboxRow: EntityInsertAdapter<InboxRow>

  private val __insertAdapterOfVerificationRow: EntityInsertAdapter<VerificationRow>

  private val __insertAdapterOfPartnerStateRow: EntityInsertAdapter<PartnerStateRow>

  /**
   * Deletes seen rows one entity at a time; deleteSeenRows is its only user.
   */
  private val __deleteAdapterOfSeenRow: EntityDeleteOrUpdateAdapter<SeenRow>
  /**
   * Builds each adapter once. The column order in each query string and the bind indices must
   * match one to one, so a new column has to be added both to the text and to bind().
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPacketRow = object : EntityInsertAdapter<PacketRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `packets` (`id`,`sender`,`bytes`,`receivedAt`,`own`,`forwardedTo`,`source`) VALUES (?,?,?,?,?,?,?)"

      // Positions 1 to 7 follow the column list in createQuery() one for one.
      protected override fun bind(statement: SQLiteStatement, entity: PacketRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sender)
        statement.bindBlob(3, entity.bytes)
        statement.bindLong(4, entity.receivedAt)
        // SQLite has no boolean type, so own is stored as 1 or 0. packets() reads it back with any
        // nonzero value meaning true.
        val _tmp: Int = if (entity.own) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindBlob(6, entity.forwardedTo)
        // source is the only nullable column of this table, so it alone needs an explicit
        // bindNull; every other field is bound directly.
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSource)
        }
      }
    }
    // Stores the pair with its expiry time. Upserting the same key again replaces the row, which
    // is how a later call changes expiresAt.
    this.__insertAdapterOfSeenRow = object : EntityInsertAdapter<SeenRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `seen` (`id`,`sender`,`expiresAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SeenRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sender)
        statement.bindLong(3, entity.expiresAt)
      }
    }
    // status is stored as text and createdAt/expiresAt as Long, so whatever time unit the caller
    // uses is kept unchanged.
    this.__insertAdapterOfOutgoingRow = object : EntityInsertAdapter<OutgoingRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `outgoing` (`id`,`destination`,`type`,`status`,`createdAt`,`expiresAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutgoingRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.destination)
        // type is an Int widened to Long for binding; outgoing() narrows it back with toInt().
        statement.bindLong(3, entity.type.toLong())
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.expiresAt)
      }
    }
    this.__insertAdapterOfInboxRow = object : EntityInsertAdapter<InboxRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `inbox` (`id`,`sender`,`bytes`,`receivedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: InboxRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sender)
        statement.bindBlob(3, entity.bytes)
        statement.bindLong(4, entity.receivedAt)
      }
    }
    this.__insertAdapterOfVerificationRow = object : EntityInsertAdapter<VerificationRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `verification` (`id`,`state`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VerificationRow) {
        // id is the single-row key. verificationState() reads only id 0, so a row stored under any
        // other id is never read back.
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.state)
      }
    }
    this.__insertAdapterOfPartnerStateRow = object : EntityInsertAdapter<PartnerStateRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `partner_state` (`id`,`state`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PartnerStateRow) {
        // Same single-row layout as verification: partnerState() reads only the row with id 0.
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.state)
      }
    }
    this.__deleteAdapterOfSeenRow = object : EntityDeleteOrUpdateAdapter<SeenRow>() {
      // Matched on the whole primary key, so only the exact (id, sender) rows go.
      protected override fun createQuery(): String =
          "DELETE FROM `seen` WHERE `id` = ? AND `sender` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SeenRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sender)
      }
    }
  }

  /**
   * performBlocking(db, false, true) means read-write and inside a transaction, blocking until the
   * insert is committed or throws.
   */
  public override fun upsertPacket(row: PacketRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPacketRow.insert(_connection, row)
  }

  public override fun upsertSeen(row: SeenRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSeenRow.insert(_connection, row)
  }

  public override fun upsertOutgoing(row: OutgoingRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfOutgoingRow.insert(_connection, row)
  }

  public override fun upsertInbox(row: InboxRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfInboxRow.insert(_connection, row)
  }

  public override fun upsertVerification(row: VerificationRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfVerificationRow.insert(_connection, row)
  }

  public override fun upsertPartnerState(row: PartnerStateRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPartnerStateRow.insert(_connection, row)
  }

  /**
   * All rows are deleted in one transaction, each by its own DELETE. A row that no longer exists
   * matches nothing and is passed over without error, and an empty list runs no statement.
   */
  public override fun deleteSeenRows(rows: List<SeenRow>): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfSeenRow.handleMultiple(_connection, rows)
  }

  /**
   * Loads the whole packets table into memory. There is no ORDER BY, so the order of the list is
   * unspecified.
   */
  public override fun packets(): List<PacketRow> {
    val _sql: String = "SELECT * FROM packets"
    // A single SELECT needs no explicit transaction; the true flag asks for a read-only
    // connection.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per call, before stepping, so a differing physical
        // column order still maps correctly. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfOwn: Int = getColumnIndexOrThrow(_stmt, "own")
        val _columnIndexOfForwardedTo: Int = getColumnIndexOrThrow(_stmt, "forwardedTo")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<PacketRow> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: PacketRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpBytes: ByteArray
          _tmpBytes = _stmt.getBlob(_columnIndexOfBytes)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpOwn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOwn).toInt()
          _tmpOwn = _tmp != 0
          val _tmpForwardedTo: ByteArray
          _tmpForwardedTo = _stmt.getBlob(_columnIndexOfForwardedTo)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          // Arguments are passed by position, so their order must match PacketRow's constructor.
          _item = PacketRow(_tmpId,_tmpSender,_tmpBytes,_tmpReceivedAt,_tmpOwn,_tmpForwardedTo,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every seen row, including ones whose expiresAt has passed; no time filter is applied
   * here.
   */
  public override fun seen(): List<SeenRow> {
    val _sql: String = "SELECT * FROM seen"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<SeenRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeenRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          _item = SeenRow(_tmpId,_tmpSender,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun outgoing(): List<OutgoingRow> {
    val _sql: String = "SELECT * FROM outgoing"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<OutgoingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutgoingRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpType: Int
          // toInt() keeps only the low 32 bits. A type written through upsertOutgoing round-trips
          // exactly, but a stored value outside the Int range would not.
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          _item = OutgoingRow(_tmpId,_tmpDestination,_tmpType,_tmpStatus,_tmpCreatedAt,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as packets(): the full inbox table, one InboxRow per result row, in unspecified
   * order.
   */
  public override fun inbox(): List<InboxRow> {
    val _sql: String = "SELECT * FROM inbox"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _result: MutableList<InboxRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: InboxRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpBytes: ByteArray
          _tmpBytes = _stmt.getBlob(_columnIndexOfBytes)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          _item = InboxRow(_tmpId,_tmpSender,_tmpBytes,_tmpReceivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no row with id 0 exists and when its state is NULL, so callers cannot
   * tell the two apart from this result.
   */
  public override fun verificationState(): ByteArray? {
    val _sql: String = "SELECT state FROM verification WHERE id = 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: ByteArray?
        if (_stmt.step()) {
          val _tmp: ByteArray?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getBlob(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads partner_state exactly as verificationState() reads verification, with the same null
   * result for a missing row.
   */
  public override fun partnerState(): ByteArray? {
    val _sql: String = "SELECT state FROM partner_state WHERE id = 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: ByteArray?
        if (_stmt.step()) {
          val _tmp: ByteArray?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getBlob(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes at most the one packet with this exact id and sender. step() runs the DELETE, and the
   * count of changed rows is not returned.
   */
  public override fun deletePacket(id: String, sender: String) {
    val _sql: String = "DELETE FROM packets WHERE id = ? AND sender = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike deletePacket, this removes the id for every sender: for id x, packets (x, A) and (x, B)
   * both go.
   */
  public override fun deletePacketsWithId(id: String) {
    val _sql: String = "DELETE FROM packets WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One placeholder per id; RoomMeshStore keeps each call under SQLite's bind-parameter limit.
   */
  public override fun deleteSeen(ids: List<String>) {
    // The SQL is built per call because the number of placeholders depends on ids.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM seen WHERE id IN (")
    val _inputSize: Int = ids.size
    // For ids [a, b, c] this yields DELETE FROM seen WHERE id IN (?,?,?). An empty list yields IN
    // (), which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Matches by id alone, so rows with that id from every sender are removed, unlike
    // deleteSeenRows.
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding starts at index 1 and advances once per id, matching the placeholder order; a
        // duplicate id just binds the same value twice.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by id alone; a missing id is not an error and simply changes nothing.
   */
  public override fun deleteOutgoing(id: String) {
    val _sql: String = "DELETE FROM outgoing WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the inbox entry matching both id and sender; deleteInboxWithId removes that id
   * for all senders.
   */
  public override fun deleteInbox(id: String, sender: String) {
    val _sql: String = "DELETE FROM inbox WHERE id = ? AND sender = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteInboxWithId(id: String) {
    val _sql: String = "DELETE FROM inbox WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column maps straight onto a Long, text or blob binding, so no converter is needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
