/*
 * Maps the contacts and messages tables to ContactRow, MessageRow and MessageMeta objects over a
 * RoomDatabase, using SQLite statements directly. Writes go through two upsert adapters built once
 * in init, each pairing an INSERT with an UPDATE keyed on the row's identifier. Every other method
 * prepares a statement, binds arguments by 1-based position, steps through the result rows and
 * closes the statement in a finally block. Each query and write method runs through
 * performBlocking on the same __db: reads ask for a read-only connection without a transaction,
 * and writes ask for a writable connection inside a transaction. Columns are found by name for
 * SELECT * queries and by fixed position for the explicit projection in messageMeta.
 */
package app.hop.android.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDao_Impl(
  __db: RoomDatabase,
) : AppDao {
  /**
   * The single database handle that every query and write method passes to performBlocking; it is
   * assigned once in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole ContactRow by trying the INSERT below first. When that insert hits a
   * unique-constraint conflict, it runs the UPDATE instead, so all fourteen columns end up
   * overwritten in either case.
   */
  private val __upsertAdapterOfContactRow: EntityUpsertAdapter<ContactRow>

  /**
   * Uses the same insert-then-update scheme for MessageRow across all eighteen columns, with the
   * update matched by id.
   */
  private val __upsertAdapterOfMessageRow: EntityUpsertAdapter<MessageRow>
  /**
   * Both adapters are built once per DAO instance and reused by every upsert call. The placeholder
   * order in each SQL string must match the bind positions in its bind method exactly.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfContactRow = EntityUpsertAdapter<ContactRow>(object : EntityInsertAdapter<ContactRow>() {
      // The column order here sets the bind positions: key is 1, card is 2, and so on up to
      // nearbyMuted at 14.
      protected override fun createQuery(): String =
          "INSERT INTO `contacts` (`key`,`card`,`verified`,`accepted`,`blocked`,`unread`,`pasted`,`mutual`,`nickname`,`fullName`,`fullNameAt`,`hiddenFrom`,`verifiedAt`,`nearbyMuted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Booleans are stored as 1 or 0. Nullable fields bind SQL NULL when absent, so a null
      // nickname, fullName, card or verifiedAt reads back as null rather than as a default value.
      protected override fun bind(statement: SQLiteStatement, entity: ContactRow) {
        statement.bindText(1, entity.key)
        val _tmpCard: ByteArray? = entity.card
        if (_tmpCard == null) {
          statement.bindNull(2)
        } else {
          statement.bindBlob(2, _tmpCard)
        }
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.accepted) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.blocked) 1 else 0
        statement.bindLong(5, _tmp_2.toLong())
        // unread is widened from Int to Long, because SQLite holds every integer as a 64-bit
        // value.
        statement.bindLong(6, entity.unread.toLong())
        val _tmp_3: Int = if (entity.pasted) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.mutual) 1 else 0
        statement.bindLong(8, _tmp_4.toLong())
        val _tmpNickname: String? = entity.nickname
        if (_tmpNickname == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpNickname)
        }
        val _tmpFullName: String? = entity.fullName
        if (_tmpFullName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFullName)
        }
        // fullNameAt is a non-null Long, so it is bound on every write and never stored as NULL.
        statement.bindLong(11, entity.fullNameAt)
        val _tmp_5: Int = if (entity.hiddenFrom) 1 else 0
        statement.bindLong(12, _tmp_5.toLong())
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpVerifiedAt)
        }
        val _tmp_6: Int = if (entity.nearbyMuted) 1 else 0
        statement.bindLong(14, _tmp_6.toLong())
      }
    }
    , object : EntityDeleteOrUpdateAdapter<ContactRow>() {
      // The update matches on key and also writes key back at position 1. Since the WHERE value is
      // the same key, the row keeps its identifier and only the other thirteen columns can change.
      protected override fun createQuery(): String =
          "UPDATE `contacts` SET `key` = ?,`card` = ?,`verified` = ?,`accepted` = ?,`blocked` = ?,`unread` = ?,`pasted` = ?,`mutual` = ?,`nickname` = ?,`fullName` = ?,`fullNameAt` = ?,`hiddenFrom` = ?,`verifiedAt` = ?,`nearbyMuted` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactRow) {
        statement.bindText(1, entity.key)
        val _tmpCard: ByteArray? = entity.card
        if (_tmpCard == null) {
          statement.bindNull(2)
        } else {
          statement.bindBlob(2, _tmpCard)
        }
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.accepted) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.blocked) 1 else 0
        statement.bindLong(5, _tmp_2.toLong())
        statement.bindLong(6, entity.unread.toLong())
        val _tmp_3: Int = if (entity.pasted) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.mutual) 1 else 0
        statement.bindLong(8, _tmp_4.toLong())
        val _tmpNickname: String? = entity.nickname
        if (_tmpNickname == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpNickname)
        }
        val _tmpFullName: String? = entity.fullName
        if (_tmpFullName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFullName)
        }
        statement.bindLong(11, entity.fullNameAt)
        val _tmp_5: Int = if (entity.hiddenFrom) 1 else 0
        statement.bindLong(12, _tmp_5.toLong())
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpVerifiedAt)
        }
        val _tmp_6: Int = if (entity.nearbyMuted) 1 else 0
        statement.bindLong(14, _tmp_6.toLong())
        // Position 15 is the WHERE placeholder. If it were left unbound, SQLite would treat it as
        // NULL, `key = NULL` would never be true, and no row would be updated.
        statement.bindText(15, entity.key)
      }
    }
    )
    // Builds the message adapter on the same pattern as the contact one.
    this.__upsertAdapterOfMessageRow = EntityUpsertAdapter<MessageRow>(object : EntityInsertAdapter<MessageRow>() {
      // Bind positions run from id at 1 through sentAtSec at 18; the image blob is stored inline
      // in each message row.
      protected override fun createQuery(): String =
          "INSERT INTO `messages` (`id`,`peer`,`outgoing`,`text`,`atSec`,`status`,`statusAtSec`,`expiresAtSec`,`hops`,`readSent`,`kind`,`image`,`replyToId`,`replyPreview`,`deleteAtSec`,`disappearAfterReadSec`,`failure`,`sentAtSec`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // id, peer, text and kind are non-null and always bound as text. hops and
      // disappearAfterReadSec are Int? values that are widened to Long when present and bound as
      // NULL otherwise.
      protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.peer)
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.atSec)
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpStatus)
        }
        val _tmpStatusAtSec: Long? = entity.statusAtSec
        if (_tmpStatusAtSec == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpStatusAtSec)
        }
        val _tmpExpiresAtSec: Long? = entity.expiresAtSec
        if (_tmpExpiresAtSec == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpExpiresAtSec)
        }
        val _tmpHops: Int? = entity.hops
        if (_tmpHops == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpHops.toLong())
        }
        val _tmp_1: Int = if (entity.readSent) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        statement.bindText(11, entity.kind)
        val _tmpImage: ByteArray? = entity.image
        if (_tmpImage == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpImage)
        }
        val _tmpReplyToId: String? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpReplyToId)
        }
        val _tmpReplyPreview: String? = entity.replyPreview
        if (_tmpReplyPreview == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpReplyPreview)
        }
        val _tmpDeleteAtSec: Long? = entity.deleteAtSec
        if (_tmpDeleteAtSec == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpDeleteAtSec)
        }
        val _tmpDisappearAfterReadSec: Int? = entity.disappearAfterReadSec
        if (_tmpDisappearAfterReadSec == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpDisappearAfterReadSec.toLong())
        }
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpFailure)
        }
        val _tmpSentAtSec: Long? = entity.sentAtSec
        if (_tmpSentAtSec == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpSentAtSec)
        }
      }
    }
    , object : EntityDeleteOrUpdateAdapter<MessageRow>() {
      // The update is matched on id and rewrites every column, image included, so upserting a row
      // with a null image clears any stored blob.
      protected override fun createQuery(): String =
          "UPDATE `messages` SET `id` = ?,`peer` = ?,`outgoing` = ?,`text` = ?,`atSec` = ?,`status` = ?,`statusAtSec` = ?,`expiresAtSec` = ?,`hops` = ?,`readSent` = ?,`kind` = ?,`image` = ?,`replyToId` = ?,`replyPreview` = ?,`deleteAtSec` = ?,`disappearAfterReadSec` = ?,`failure` = ?,`sentAtSec` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.peer)
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.atSec)
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpStatus)
        }
        val _tmpStatusAtSec: Long? = entity.statusAtSec
        if (_tmpStatusAtSec == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpStatusAtSec)
        }
        val _tmpExpiresAtSec: Long? = entity.expiresAtSec
        if (_tmpExpiresAtSec == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpExpiresAtSec)
        }
        val _tmpHops: Int? = entity.hops
        if (_tmpHops == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpHops.toLong())
        }
        val _tmp_1: Int = if (entity.readSent) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        statement.bindText(11, entity.kind)
        val _tmpImage: ByteArray? = entity.image
        if (_tmpImage == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpImage)
        }
        val _tmpReplyToId: String? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpReplyToId)
        }
        val _tmpReplyPreview: String? = entity.replyPreview
        if (_tmpReplyPreview == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpReplyPreview)
        }
        val _tmpDeleteAtSec: Long? = entity.deleteAtSec
        if (_tmpDeleteAtSec == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpDeleteAtSec)
        }
        val _tmpDisappearAfterReadSec: Int? = entity.disappearAfterReadSec
        if (_tmpDisappearAfterReadSec == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpDisappearAfterReadSec.toLong())
        }
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpFailure)
        }
        val _tmpSentAtSec: Long? = entity.sentAtSec
        if (_tmpSentAtSec == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpSentAtSec)
        }
        // Position 19 fills the WHERE clause; it takes the same id that is written at position 1.
        statement.bindText(19, entity.id)
      }
    }
    )
  }

  /**
   * Runs in a writable transaction, so the insert attempt and any fallback update commit together.
   * Any other exception propagates to the caller and the transaction is rolled back.
   */
  public override fun upsertContact(row: ContactRow): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfContactRow.upsert(_connection, row)
  }

  /**
   * Upserting a message again with the same id goes through the UPDATE, which keeps the row's
   * rowid. Its place among rows with equal atSec in messages() and messageMeta() therefore does
   * not change.
   */
  public override fun upsertMessage(row: MessageRow): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfMessageRow.upsert(_connection, row)
  }

  /**
   * Returns every contact in whatever order SQLite produces, since the query has no ORDER BY; an
   * empty table gives an empty list.
   */
  public override fun contacts(): List<ContactRow> {
    val _sql: String = "SELECT * FROM contacts"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name because SELECT * fixes no order.
        // getColumnIndexOrThrow fails at once if the table lacks any of these columns, before any
        // row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfCard: Int = getColumnIndexOrThrow(_stmt, "card")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAccepted: Int = getColumnIndexOrThrow(_stmt, "accepted")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPasted: Int = getColumnIndexOrThrow(_stmt, "pasted")
        val _columnIndexOfMutual: Int = getColumnIndexOrThrow(_stmt, "mutual")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfFullNameAt: Int = getColumnIndexOrThrow(_stmt, "fullNameAt")
        val _columnIndexOfHiddenFrom: Int = getColumnIndexOrThrow(_stmt, "hiddenFrom")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfNearbyMuted: Int = getColumnIndexOrThrow(_stmt, "nearbyMuted")
        val _result: MutableList<ContactRow> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: ContactRow
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpCard: ByteArray?
          if (_stmt.isNull(_columnIndexOfCard)) {
            _tmpCard = null
          } else {
            _tmpCard = _stmt.getBlob(_columnIndexOfCard)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 and 2 both give true and only 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAccepted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAccepted).toInt()
          _tmpAccepted = _tmp_1 != 0
          val _tmpBlocked: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_2 != 0
          val _tmpUnread: Int
          // The value is narrowed with toInt, which keeps the low 32 bits. Values written by the
          // upsert adapter start as Int, so they come back unchanged.
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPasted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfPasted).toInt()
          _tmpPasted = _tmp_3 != 0
          val _tmpMutual: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMutual).toInt()
          _tmpMutual = _tmp_4 != 0
          val _tmpNickname: String?
          if (_stmt.isNull(_columnIndexOfNickname)) {
            _tmpNickname = null
          } else {
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          }
          val _tmpFullName: String?
          if (_stmt.isNull(_columnIndexOfFullName)) {
            _tmpFullName = null
          } else {
            _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          }
          val _tmpFullNameAt: Long
          _tmpFullNameAt = _stmt.getLong(_columnIndexOfFullNameAt)
          val _tmpHiddenFrom: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHiddenFrom).toInt()
          _tmpHiddenFrom = _tmp_5 != 0
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpNearbyMuted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfNearbyMuted).toInt()
          _tmpNearbyMuted = _tmp_6 != 0
          // The constructor arguments are positional, so their order must follow ContactRow's
          // constructor parameter order.
          _item = ContactRow(_tmpKey,_tmpCard,_tmpVerified,_tmpAccepted,_tmpBlocked,_tmpUnread,_tmpPasted,_tmpMutual,_tmpNickname,_tmpFullName,_tmpFullNameAt,_tmpHiddenFrom,_tmpVerifiedAt,_tmpNearbyMuted)
          _result.add(_item)
        }
        // The last expression of the try block is the lambda's value, and performBlocking returns
        // it as the method's result.
        _result
      } finally {
        // Closing the statement in finally releases it even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose key matches, or null when none does. Only one step() is taken, so
   * any further matching rows are never read.
   */
  public override fun contact(key: String): ContactRow? {
    val _sql: String = "SELECT * FROM contacts WHERE `key` = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound as a parameter rather than spliced into the SQL text, so quote
        // characters in it need no escaping.
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfCard: Int = getColumnIndexOrThrow(_stmt, "card")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAccepted: Int = getColumnIndexOrThrow(_stmt, "accepted")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPasted: Int = getColumnIndexOrThrow(_stmt, "pasted")
        val _columnIndexOfMutual: Int = getColumnIndexOrThrow(_stmt, "mutual")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfFullNameAt: Int = getColumnIndexOrThrow(_stmt, "fullNameAt")
        val _columnIndexOfHiddenFrom: Int = getColumnIndexOrThrow(_stmt, "hiddenFrom")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfNearbyMuted: Int = getColumnIndexOrThrow(_stmt, "nearbyMuted")
        val _result: ContactRow?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpCard: ByteArray?
          if (_stmt.isNull(_columnIndexOfCard)) {
            _tmpCard = null
          } else {
            _tmpCard = _stmt.getBlob(_columnIndexOfCard)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAccepted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAccepted).toInt()
          _tmpAccepted = _tmp_1 != 0
          val _tmpBlocked: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_2 != 0
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPasted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfPasted).toInt()
          _tmpPasted = _tmp_3 != 0
          val _tmpMutual: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMutual).toInt()
          _tmpMutual = _tmp_4 != 0
          val _tmpNickname: String?
          if (_stmt.isNull(_columnIndexOfNickname)) {
            _tmpNickname = null
          } else {
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          }
          val _tmpFullName: String?
          if (_stmt.isNull(_columnIndexOfFullName)) {
            _tmpFullName = null
          } else {
            _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          }
          val _tmpFullNameAt: Long
          _tmpFullNameAt = _stmt.getLong(_columnIndexOfFullNameAt)
          val _tmpHiddenFrom: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHiddenFrom).toInt()
          _tmpHiddenFrom = _tmp_5 != 0
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpNearbyMuted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfNearbyMuted).toInt()
          _tmpNearbyMuted = _tmp_6 != 0
          _result = ContactRow(_tmpKey,_tmpCard,_tmpVerified,_tmpAccepted,_tmpBlocked,_tmpUnread,_tmpPasted,_tmpMutual,_tmpNickname,_tmpFullName,_tmpFullNameAt,_tmpHiddenFrom,_tmpVerifiedAt,_tmpNearbyMuted)
        } else {
          // No row matched the key, so the method returns null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every message with its full image blob, ordered by atSec ascending with rowid as the
   * tie-breaker, so the order is stable between calls. For example, two rows at atSec 100 with
   * rowids 7 and 9 come out 7 then 9.
   */
  public override fun messages(): List<MessageRow> {
    val _sql: String = "SELECT * FROM messages ORDER BY atSec, rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAtSec: Int = getColumnIndexOrThrow(_stmt, "atSec")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusAtSec: Int = getColumnIndexOrThrow(_stmt, "statusAtSec")
        val _columnIndexOfExpiresAtSec: Int = getColumnIndexOrThrow(_stmt, "expiresAtSec")
        val _columnIndexOfHops: Int = getColumnIndexOrThrow(_stmt, "hops")
        val _columnIndexOfReadSent: Int = getColumnIndexOrThrow(_stmt, "readSent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfDeleteAtSec: Int = getColumnIndexOrThrow(_stmt, "deleteAtSec")
        val _columnIndexOfDisappearAfterReadSec: Int = getColumnIndexOrThrow(_stmt,
            "disappearAfterReadSec")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfSentAtSec: Int = getColumnIndexOrThrow(_stmt, "sentAtSec")
        val _result: MutableList<MessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAtSec: Long
          _tmpAtSec = _stmt.getLong(_columnIndexOfAtSec)
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusAtSec: Long?
          if (_stmt.isNull(_columnIndexOfStatusAtSec)) {
            _tmpStatusAtSec = null
          } else {
            _tmpStatusAtSec = _stmt.getLong(_columnIndexOfStatusAtSec)
          }
          val _tmpExpiresAtSec: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtSec)) {
            _tmpExpiresAtSec = null
          } else {
            _tmpExpiresAtSec = _stmt.getLong(_columnIndexOfExpiresAtSec)
          }
          // hops is nullable: a NULL column stays null and is not read as 0.
          val _tmpHops: Int?
          if (_stmt.isNull(_columnIndexOfHops)) {
            _tmpHops = null
          } else {
            _tmpHops = _stmt.getLong(_columnIndexOfHops).toInt()
          }
          val _tmpReadSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReadSent).toInt()
          _tmpReadSent = _tmp_1 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyPreview: String?
          if (_stmt.isNull(_columnIndexOfReplyPreview)) {
            _tmpReplyPreview = null
          } else {
            _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
          }
          val _tmpDeleteAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeleteAtSec)) {
            _tmpDeleteAtSec = null
          } else {
            _tmpDeleteAtSec = _stmt.getLong(_columnIndexOfDeleteAtSec)
          }
          val _tmpDisappearAfterReadSec: Int?
          if (_stmt.isNull(_columnIndexOfDisappearAfterReadSec)) {
            _tmpDisappearAfterReadSec = null
          } else {
            _tmpDisappearAfterReadSec = _stmt.getLong(_columnIndexOfDisappearAfterReadSec).toInt()
          }
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpSentAtSec: Long?
          if (_stmt.isNull(_columnIndexOfSentAtSec)) {
            _tmpSentAtSec = null
          } else {
            _tmpSentAtSec = _stmt.getLong(_columnIndexOfSentAtSec)
          }
          // The constructor arguments are positional and must follow MessageRow's parameter order,
          // with image at position 12.
          _item = MessageRow(_tmpId,_tmpPeer,_tmpOutgoing,_tmpText,_tmpAtSec,_tmpStatus,_tmpStatusAtSec,_tmpExpiresAtSec,_tmpHops,_tmpReadSent,_tmpKind,_tmpImage,_tmpReplyToId,_tmpReplyPreview,_tmpDeleteAtSec,_tmpDisappearAfterReadSec,_tmpFailure,_tmpSentAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows in the same order as messages(), but replaces the image blob with a
   * hasImage flag. Listing messages this way never loads image bytes; image(id) fetches a single
   * blob when it is needed.
   */
  public override fun messageMeta(): List<MessageMeta> {
    // `image IS NOT NULL` yields 1 or 0 as column 11 under the alias hasImage. Every other column
    // keeps its own name and its place in the select list.
    val _sql: String =
        "SELECT id, peer, outgoing, text, atSec, status, statusAtSec, expiresAtSec, hops, readSent, kind, image IS NOT NULL AS hasImage, replyToId, replyPreview, deleteAtSec, disappearAfterReadSec, failure, sentAtSec FROM messages ORDER BY atSec, rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These positions are fixed by the SELECT list and start at 0. Adding, removing or
        // reordering a column in the query shifts every later index, and the change must be
        // mirrored here.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfPeer: Int = 1
        val _columnIndexOfOutgoing: Int = 2
        val _columnIndexOfText: Int = 3
        val _columnIndexOfAtSec: Int = 4
        val _columnIndexOfStatus: Int = 5
        val _columnIndexOfStatusAtSec: Int = 6
        val _columnIndexOfExpiresAtSec: Int = 7
        val _columnIndexOfHops: Int = 8
        val _columnIndexOfReadSent: Int = 9
        val _columnIndexOfKind: Int = 10
        val _columnIndexOfHasImage: Int = 11
        val _columnIndexOfReplyToId: Int = 12
        val _columnIndexOfReplyPreview: Int = 13
        val _columnIndexOfDeleteAtSec: Int = 14
        val _columnIndexOfDisappearAfterReadSec: Int = 15
        val _columnIndexOfFailure: Int = 16
        val _columnIndexOfSentAtSec: Int = 17
        val _result: MutableList<MessageMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageMeta
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAtSec: Long
          _tmpAtSec = _stmt.getLong(_columnIndexOfAtSec)
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusAtSec: Long?
          if (_stmt.isNull(_columnIndexOfStatusAtSec)) {
            _tmpStatusAtSec = null
          } else {
            _tmpStatusAtSec = _stmt.getLong(_columnIndexOfStatusAtSec)
          }
          val _tmpExpiresAtSec: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtSec)) {
            _tmpExpiresAtSec = null
          } else {
            _tmpExpiresAtSec = _stmt.getLong(_columnIndexOfExpiresAtSec)
          }
          val _tmpHops: Int?
          if (_stmt.isNull(_columnIndexOfHops)) {
            _tmpHops = null
          } else {
            _tmpHops = _stmt.getLong(_columnIndexOfHops).toInt()
          }
          val _tmpReadSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReadSent).toInt()
          _tmpReadSent = _tmp_1 != 0
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpHasImage: Boolean
          val _tmp_2: Int
          // Reads the computed flag: 1 becomes true and 0 becomes false.
          _tmp_2 = _stmt.getLong(_columnIndexOfHasImage).toInt()
          _tmpHasImage = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyPreview: String?
          if (_stmt.isNull(_columnIndexOfReplyPreview)) {
            _tmpReplyPreview = null
          } else {
            _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
          }
          val _tmpDeleteAtSec: Long?
          if (_stmt.isNull(_columnIndexOfDeleteAtSec)) {
            _tmpDeleteAtSec = null
          } else {
            _tmpDeleteAtSec = _stmt.getLong(_columnIndexOfDeleteAtSec)
          }
          val _tmpDisappearAfterReadSec: Int?
          if (_stmt.isNull(_columnIndexOfDisappearAfterReadSec)) {
            _tmpDisappearAfterReadSec = null
          } else {
            _tmpDisappearAfterReadSec = _stmt.getLong(_columnIndexOfDisappearAfterReadSec).toInt()
          }
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpSentAtSec: Long?
          if (_stmt.isNull(_columnIndexOfSentAtSec)) {
            _tmpSentAtSec = null
          } else {
            _tmpSentAtSec = _stmt.getLong(_columnIndexOfSentAtSec)
          }
          // The arguments are positional, with the Boolean hasImage at position 12 where
          // MessageRow carries the blob.
          _item = MessageMeta(_tmpId,_tmpPeer,_tmpOutgoing,_tmpText,_tmpAtSec,_tmpStatus,_tmpStatusAtSec,_tmpExpiresAtSec,_tmpHops,_tmpReadSent,_tmpKind,_tmpHasImage,_tmpReplyToId,_tmpReplyPreview,_tmpDeleteAtSec,_tmpDisappearAfterReadSec,_tmpFailure,_tmpSentAtSec)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the image blob for one message. It returns null both when the id is not found and when
   * the row has no image; messageCount tells these two cases apart.
   */
  public override fun image(id: String): ByteArray? {
    val _sql: String = "SELECT image FROM messages WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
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
   * Counts the rows with this id, so a result of 0 means no such message is stored.
   */
  public override fun messageCount(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Int
        // COUNT(*) yields exactly one row even when nothing matches, so step() returns true and
        // the 0 in the else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The 64-bit count is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the contacts row and does not touch the messages table, which deleteConversation
   * clears separately. An unknown key deletes nothing and raises no error.
   */
  public override fun deleteContact(key: String) {
    val _sql: String = "DELETE FROM contacts WHERE `key` = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // A single step() executes the DELETE; its return value is ignored because the statement
        // yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites six delivery-state columns of one message and leaves the others, including text and
   * image, unchanged. Each nullable argument is written as given, so null clears the stored value
   * rather than keeping it. For example, failure = null after an earlier failure erases it. An
   * unknown id updates no rows and raises no error.
   */
  public override fun updateMessageState(
    id: String,
    status: String?,
    statusAtSec: Long?,
    expiresAtSec: Long?,
    readSent: Boolean,
    deleteAtSec: Long?,
    failure: String?,
  ) {
    val _sql: String =
        "UPDATE messages SET status = ?, statusAtSec = ?, expiresAtSec = ?, readSent = ?, deleteAtSec = ?, failure = ? WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex is set to each fixed position before binding. Positions 1 to 6 follow the SET
        // list and position 7 fills the WHERE clause.
        var _argIndex: Int = 1
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        _argIndex = 2
        if (statusAtSec == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, statusAtSec)
        }
        _argIndex = 3
        if (expiresAtSec == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, expiresAtSec)
        }
        _argIndex = 4
        // readSent is stored as 1 or 0, matching how the readers turn nonzero values into true.
        val _tmp: Int = if (readSent) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 5
        if (deleteAtSec == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, deleteAtSec)
        }
        _argIndex = 6
        if (failure == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, failure)
        }
        _argIndex = 7
        // id goes last, into the WHERE placeholder.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every message whose peer matches, in one transaction, so either all of them are
   * removed or none are. The contacts table is not touched.
   */
  public override fun deleteConversation(peer: String) {
    val _sql: String = "DELETE FROM messages WHERE peer = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the message rows with this id. The image goes with them because the blob lives in the
   * same row.
   */
  public override fun deleteMessage(id: String) {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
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
   * Reports no type converters, since every column maps directly to String, Boolean, Int, Long or
   * ByteArray.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
