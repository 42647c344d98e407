/*
 * Stores and reads EvidenceRecord rows in the evidence table through Room. Each record is turned
 * into thirty positional SQL parameters, and each result row is turned back into a record. Writes
 * enter through put, an upsert: it inserts, and on a uniqueness conflict it updates the row
 * matched by accountId and id. Three delete methods remove rows only when their guard columns
 * match. Flow-returning reads re-run their query whenever the evidence table changes, while
 * suspend reads run once on a read-only connection. Enums are stored as constant names through
 * paired private converters and booleans as 0 or 1, so every query literal and reader depends on
 * exactly those stored forms.
 */
package com.velbero.csj.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressed diagnostics only silence warnings about casts, projections and conversion calls
 * such as the Int.toLong used for boolean flags. Removing the annotation changes what the compiler
 * reports, not how any statement binds or reads.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class EvidenceDao_Impl(
  __db: RoomDatabase,
) : EvidenceDao {
  /**
   * Database handle passed to every performSuspending and createFlow call. It provides the
   * connections, and its invalidation tracking is what makes the Flow queries run again after a
   * write to evidence.
   */
  private val __db: RoomDatabase

  /**
   * One adapter is shared by every put call. It pairs an insert statement with an update
   * statement. When the insert hits a uniqueness conflict, the same entity is passed to the
   * update, so put both creates and replaces rows without a separate find beforehand.
   */
  private val __upsertAdapterOfEvidenceRecord: EntityUpsertAdapter<EvidenceRecord>
  /**
   * Both vals are assigned exactly once here. The constructor parameter has the same name as the
   * field and shadows it, so the explicit this. qualifier is what reaches the field.
   */
  init {
    this.__db = __db
    // The first object writes new rows and the second, further down, rewrites an existing one.
    // Both bind the same thirty values in the same column order. A column added to the insert must
    // therefore also be added to the update, to every SELECT reader and to the EvidenceRecord
    // constructor call.
    this.__upsertAdapterOfEvidenceRecord = EntityUpsertAdapter<EvidenceRecord>(object : EntityInsertAdapter<EvidenceRecord>() {
      // Thirty column names and thirty placeholders. The n-th name receives whatever bind passes
      // at index n, so reordering one list without the other stores values in the wrong columns
      // without raising any error, as long as the types are accepted.
      protected override fun createQuery(): String = "INSERT INTO `evidence` (`accountId`,`id`,`capturedAt`,`timestampAt`,`sha256`,`bytes`,`latitude`,`longitude`,`jpegPath`,`tsaPath`,`tsaSha256`,`saved`,`pendingReview`,`upload`,`orderId`,`amountCents`,`quoteExpiresAt`,`payment`,`certificate`,`cloud`,`certificatePath`,`mediaType`,`durationMillis`,`videoAbandoning`,`screenBusinessId`,`screenConfirmQuantity`,`screenElapsedMillis`,`screenDisplayName`,`screenModifiedAt`,`screenRenameTarget`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the record by 1-based position. Non-null properties bind directly. Nullable ones are
      // checked first, so that SQL NULL, not a default number or text, is stored when the property
      // is null.
      protected override fun bind(statement: SQLiteStatement, entity: EvidenceRecord) {
        // accountId and id come first because they head the column list. They are also the two
        // values the update statement matches on when the insert conflicts.
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.id)
        // capturedAt and timestampAt are stored as raw longs. The queries below sort by capturedAt
        // and compare timestampAt with 0, so these numbers drive filtering and ordering in SQL,
        // not just display.
        statement.bindLong(3, entity.capturedAt)
        statement.bindLong(4, entity.timestampAt)
        statement.bindText(5, entity.sha256)
        // bytes is always bound, even when it is 0. removeEmptyPhotoDraft deletes only rows whose
        // bytes equal 0, so a photo stored with a positive size, for example 2048, can never match
        // that delete.
        statement.bindLong(6, entity.bytes)
        // Latitude and longitude are bound independently, so one can be NULL while the other holds
        // a value. For example, latitude 48.85 with a null longitude stores 48.85 in column 7 and
        // NULL in column 8.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude)
        }
        // Whether jpegPath is NULL matters to observe. An unsaved record that is not a photo and
        // not a screen capture is listed there only while this column is NULL.
        val _tmpJpegPath: String? = entity.jpegPath
        if (_tmpJpegPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpJpegPath)
        }
        // A NULL tsaPath, like a timestampAt of 0, keeps an unsaved photo out of observe. The same
        // condition sorts the photo into the first group of observePendingPhotos.
        val _tmpTsaPath: String? = entity.tsaPath
        if (_tmpTsaPath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTsaPath)
        }
        // tsaSha256 is stored independently of tsaPath, so a row can hold either one without the
        // other. No query in this class filters on it; it only travels between put and the record
        // readers.
        val _tmpTsaSha256: String? = entity.tsaSha256
        if (_tmpTsaSha256 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpTsaSha256)
        }
        // SQLite has no boolean type, so saved is stored as 1 or 0. The WHERE clauses test saved =
        // 1 and saved = 0 literally, which matches every row written here because this path never
        // stores any other value.
        val _tmp: Int = if (entity.saved) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // pendingReview uses the same 1 or 0 encoding. It is the flag that observePendingPhotos,
        // observePendingTimedCapture, both hasPending checks and removeEmptyPhotoDraft test.
        val _tmp_1: Int = if (entity.pendingReview) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        // Status enums are stored as their constant names through the private converters.
        // observeCloud compares against literal names such as 'ISSUED' and 'SAVED', so renaming a
        // constant breaks both those filters and the reading of existing rows.
        statement.bindText(14, __UploadStatus_enumToString(entity.upload))
        // orderId is NULL when absent. No query here filters on it, so it affects only what the
        // readers hand back in the record.
        val _tmpOrderId: String? = entity.orderId
        if (_tmpOrderId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpOrderId)
        }
        // amountCents is a nullable Long, so a missing amount is stored as NULL and a real amount
        // of 0 is stored as 0. The readers keep the two apart with an isNull check.
        val _tmpAmountCents: Long? = entity.amountCents
        if (_tmpAmountCents == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpAmountCents)
        }
        // quoteExpiresAt follows the same pattern: NULL when the property is null, otherwise the
        // raw long. No query compares it, so its meaning is left entirely to callers.
        val _tmpQuoteExpiresAt: Long? = entity.quoteExpiresAt
        if (_tmpQuoteExpiresAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpQuoteExpiresAt)
        }
        // The payment, certificate and cloud statuses are non-null and always bound as text. The
        // reverse converters throw on any text outside their fixed list, so only values produced
        // by these converters read back safely.
        statement.bindText(18, __PaymentStatus_enumToString(entity.payment))
        statement.bindText(19, __CertificateStatus_enumToString(entity.certificate))
        statement.bindText(20, __CloudStatus_enumToString(entity.cloud))
        // certificatePath is stored separately from the certificate status. observeCloud checks
        // only the status column, not whether this path is present.
        val _tmpCertificatePath: String? = entity.certificatePath
        if (_tmpCertificatePath == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpCertificatePath)
        }
        // The mediaType text is what every media filter below matches, such as 'PHOTO' or
        // 'SCREEN'. The same converter also produces the parameters of observePendingTimedCapture
        // and the remove methods, so stored and compared strings are always identical.
        statement.bindText(22, __EvidenceMediaType_enumToString(entity.mediaType))
        // durationMillis is NULL when the record carries no duration. Readers turn NULL back into
        // null instead of the 0 that a plain getLong would return.
        val _tmpDurationMillis: Long? = entity.durationMillis
        if (_tmpDurationMillis == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpDurationMillis)
        }
        // videoAbandoning is also stored as 1 or 0. observe, observeCloud and
        // observePendingTimedCapture exclude rows where it is 1. abandoningTimedCaptures and
        // removeAbandonedTimedCapture select or delete only those rows.
        val _tmp_2: Int = if (entity.videoAbandoning) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        // The five screen columns that start here are all nullable and follow the same
        // null-or-value pattern. None of them appears in any WHERE or ORDER BY clause in this
        // class.
        val _tmpScreenBusinessId: String? = entity.screenBusinessId
        if (_tmpScreenBusinessId == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpScreenBusinessId)
        }
        // screenConfirmQuantity is an Int widened to Long for binding. Readers narrow it back with
        // toInt, which round-trips every Int value unchanged.
        val _tmpScreenConfirmQuantity: Int? = entity.screenConfirmQuantity
        if (_tmpScreenConfirmQuantity == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpScreenConfirmQuantity.toLong())
        }
        val _tmpScreenElapsedMillis: Long? = entity.screenElapsedMillis
        if (_tmpScreenElapsedMillis == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpScreenElapsedMillis)
        }
        val _tmpScreenDisplayName: String? = entity.screenDisplayName
        if (_tmpScreenDisplayName == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpScreenDisplayName)
        }
        val _tmpScreenModifiedAt: Long? = entity.screenModifiedAt
        if (_tmpScreenModifiedAt == null) {
          statement.bindNull(29)
        } else {
          statement.bindLong(29, _tmpScreenModifiedAt)
        }
        val _tmpScreenRenameTarget: String? = entity.screenRenameTarget
        if (_tmpScreenRenameTarget == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpScreenRenameTarget)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<EvidenceRecord>() {
      // The same thirty SET columns in the same order, followed by two WHERE placeholders for
      // accountId and id. Within put it runs only after the insert has conflicted. If no row has
      // both values, it changes nothing and reports no error.
      protected override fun createQuery(): String = "UPDATE `evidence` SET `accountId` = ?,`id` = ?,`capturedAt` = ?,`timestampAt` = ?,`sha256` = ?,`bytes` = ?,`latitude` = ?,`longitude` = ?,`jpegPath` = ?,`tsaPath` = ?,`tsaSha256` = ?,`saved` = ?,`pendingReview` = ?,`upload` = ?,`orderId` = ?,`amountCents` = ?,`quoteExpiresAt` = ?,`payment` = ?,`certificate` = ?,`cloud` = ?,`certificatePath` = ?,`mediaType` = ?,`durationMillis` = ?,`videoAbandoning` = ?,`screenBusinessId` = ?,`screenConfirmQuantity` = ?,`screenElapsedMillis` = ?,`screenDisplayName` = ?,`screenModifiedAt` = ?,`screenRenameTarget` = ? WHERE `accountId` = ? AND `id` = ?"

      // Positions 1 to 30 mirror the insert binding exactly. Positions 31 and 32 come after them
      // and feed the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: EvidenceRecord) {
        // accountId and id are written into SET with the same values used in WHERE, so the key
        // columns of the matched row stay the same.
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.id)
        statement.bindLong(3, entity.capturedAt)
        statement.bindLong(4, entity.timestampAt)
        statement.bindText(5, entity.sha256)
        statement.bindLong(6, entity.bytes)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude)
        }
        // On update, every nullable property that is null clears its column to NULL. Passing a
        // record whose jpegPath is null therefore erases a stored path, and that changes whether
        // observe lists the row.
        val _tmpJpegPath: String? = entity.jpegPath
        if (_tmpJpegPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpJpegPath)
        }
        val _tmpTsaPath: String? = entity.tsaPath
        if (_tmpTsaPath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTsaPath)
        }
        val _tmpTsaSha256: String? = entity.tsaSha256
        if (_tmpTsaSha256 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpTsaSha256)
        }
        // The flags are rewritten as 1 or 0 exactly as on insert, so a put can move a row into or
        // out of any query that filters on saved or pendingReview.
        val _tmp: Int = if (entity.saved) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        val _tmp_1: Int = if (entity.pendingReview) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        statement.bindText(14, __UploadStatus_enumToString(entity.upload))
        val _tmpOrderId: String? = entity.orderId
        if (_tmpOrderId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpOrderId)
        }
        val _tmpAmountCents: Long? = entity.amountCents
        if (_tmpAmountCents == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpAmountCents)
        }
        val _tmpQuoteExpiresAt: Long? = entity.quoteExpiresAt
        if (_tmpQuoteExpiresAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpQuoteExpiresAt)
        }
        statement.bindText(18, __PaymentStatus_enumToString(entity.payment))
        statement.bindText(19, __CertificateStatus_enumToString(entity.certificate))
        statement.bindText(20, __CloudStatus_enumToString(entity.cloud))
        val _tmpCertificatePath: String? = entity.certificatePath
        if (_tmpCertificatePath == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpCertificatePath)
        }
        statement.bindText(22, __EvidenceMediaType_enumToString(entity.mediaType))
        val _tmpDurationMillis: Long? = entity.durationMillis
        if (_tmpDurationMillis == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpDurationMillis)
        }
        // Every column is overwritten, including videoAbandoning. put never merges with the stored
        // row, so a caller that wants to keep a stored value must pass a record that already
        // carries it.
        val _tmp_2: Int = if (entity.videoAbandoning) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        val _tmpScreenBusinessId: String? = entity.screenBusinessId
        if (_tmpScreenBusinessId == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpScreenBusinessId)
        }
        val _tmpScreenConfirmQuantity: Int? = entity.screenConfirmQuantity
        if (_tmpScreenConfirmQuantity == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpScreenConfirmQuantity.toLong())
        }
        val _tmpScreenElapsedMillis: Long? = entity.screenElapsedMillis
        if (_tmpScreenElapsedMillis == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpScreenElapsedMillis)
        }
        val _tmpScreenDisplayName: String? = entity.screenDisplayName
        if (_tmpScreenDisplayName == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpScreenDisplayName)
        }
        val _tmpScreenModifiedAt: Long? = entity.screenModifiedAt
        if (_tmpScreenModifiedAt == null) {
          statement.bindNull(29)
        } else {
          statement.bindLong(29, _tmpScreenModifiedAt)
        }
        val _tmpScreenRenameTarget: String? = entity.screenRenameTarget
        if (_tmpScreenRenameTarget == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpScreenRenameTarget)
        }
        // Indexes 31 and 32 come last because their placeholders follow the thirty SET
        // placeholders in the statement text. For a record with accountId "a" and id "x", only the
        // row where both columns equal those strings is touched.
        statement.bindText(31, entity.accountId)
        statement.bindText(32, entity.id)
      }
    })
  }

  /**
   * Runs the upsert on a writable connection inside a transaction (read-only false, transaction
   * true), so the insert attempt and any fallback update form one unit. Once it completes, the
   * evidence table is invalidated and every Flow below runs its query again.
   */
  public override suspend fun put(record: EvidenceRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEvidenceRecord.upsert(_connection, record)
  }

  /**
   * Emits the account's visible evidence list, and emits a new one whenever the evidence table
   * changes. A row is visible when videoAbandoning is 0 and at least one of four cases holds. It
   * is saved, or it is a SCREEN row, or it is a PHOTO with a positive timestampAt and a tsaPath,
   * or it is not a PHOTO and has no jpegPath.
   */
  public override fun observe(accountId: String): Flow<List<EvidenceRecord>> {
    // An unsaved PHOTO with timestampAt 0 fails the third case and, being a photo, also fails the
    // fourth, so it is hidden. An unsaved VIDEO with jpegPath NULL passes the fourth case and is
    // shown. A saved AUDIO row with videoAbandoning 1 is hidden even though saved is 1. Rows with
    // equal capturedAt are ordered by id ascending, so the list order stays stable between
    // emissions.
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND videoAbandoning = 0 AND (saved = 1 OR mediaType = 'SCREEN' OR (mediaType = 'PHOTO' AND timestampAt > 0 AND tsaPath IS NOT NULL) OR (mediaType != 'PHOTO' AND jpegPath IS NULL)) ORDER BY capturedAt DESC, id ASC"
    // createFlow watches the table named evidence and runs this block again on each invalidation
    // of it. The false argument means the read is not wrapped in a transaction. Each run prepares
    // a fresh statement and closes it in the finally below.
    return createFlow(__db, false, arrayOf("evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the statement even when a column lookup or an enum conversion throws,
      // so a bad row does not leave it open. The exception still reaches the Flow's collector.
      try {
        // The query has a single placeholder, so index 1 is the only binding.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        // Column positions are looked up by name once per run, before stepping, and reused for
        // every row. With SELECT *, a column missing from the table makes getColumnIndexOrThrow
        // throw, so the table schema and this mapping must change together.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt, "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt, "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt, "screenRenameTarget")
        // An account with no matching rows produces an empty list, never null.
        val _result: MutableList<EvidenceRecord> = mutableListOf()
        // Each step advances to the next row in ORDER BY order, so the list is filled newest
        // capturedAt first without any sorting in Kotlin.
        while (_stmt.step()) {
          val _item: EvidenceRecord
          val _tmpAccountId: String
          // Columns backing non-null properties are read with no isNull check. put always binds a
          // value for them, so rows written through this class never hold NULL there.
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          // Nullable columns are tested with isNull first because SQLite converts NULL to 0 for
          // numeric reads. Without the check, a missing latitude would come back as 0.0 instead of
          // null.
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          val _tmpSaved: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0, so any nonzero value reads
          // as true. The write path only ever stores 1 or 0.
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          // Stored status text is mapped back to its enum here. Text outside the known names
          // throws IllegalArgumentException, which ends this run with an error in the Flow rather
          // than skipping the one bad row.
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          // mediaType is decoded on every row even though the WHERE clause already tested its
          // text. Any row written through put holds one of the four names the converter accepts.
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          // The filter requires videoAbandoning = 0, so every record built in this loop carries
          // false here. The value is still read from its column, like the others.
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            // The stored Long is narrowed with toInt. Values that put wrote from an Int always
            // fit, so the narrowing loses nothing for those rows.
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          // Named arguments are used, so the order here need not follow the column order. Only the
          // parameter names must match the EvidenceRecord constructor.
          _item = EvidenceRecord(accountId = _tmpAccountId,id
              = _tmpId,capturedAt = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256
              = _tmpSha256,bytes = _tmpBytes,latitude = _tmpLatitude,longitude =
              _tmpLongitude,jpegPath = _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 =
              _tmpTsaSha256,saved = _tmpSaved,pendingReview = _tmpPendingReview,upload =
              _tmpUpload,orderId = _tmpOrderId,amountCents = _tmpAmountCents,quoteExpiresAt
              = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate = _tmpCertificate,cloud
              = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType = _tmpMediaType,durationMillis
              = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
          _result.add(_item)
        }
        // The finished list is what the Flow emits for this run. A later change to evidence
        // triggers a new run that builds a new list; this one is not updated in place.
        _result
      } finally {
        // Releasing the statement here covers both the normal path and the throwing one. The next
        // invalidation prepares a new statement.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the account's records that meet all five conditions: saved, videoAbandoning 0,
   * certificate 'ISSUED' and cloud 'SAVED', ordered newest first. A saved record whose certificate
   * is still 'NOT_STARTED', or whose cloud is 'FAILED', stays out. It appears as soon as a put
   * stores the qualifying values, because that write invalidates the table.
   */
  public override fun observeCloud(accountId: String): Flow<List<EvidenceRecord>> {
    // The literals 'ISSUED' and 'SAVED' are compared with the text the converters write. They must
    // stay equal to the names produced for CertificateStatus.ISSUED and CloudStatus.SAVED, or this
    // Flow emits empty lists.
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND saved = 1 AND videoAbandoning = 0 AND certificate = 'ISSUED' AND cloud = 'SAVED' ORDER BY capturedAt DESC, id ASC"
    // Uses the same read pipeline as observe. Each invalidation of evidence prepares a fresh
    // statement, resolves column indexes by name and builds one EvidenceRecord per row.
    return createFlow(__db, false, arrayOf("evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt, "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt, "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt, "screenRenameTarget")
        // Rows are appended in query order, capturedAt descending and then id ascending. An
        // account with nothing in the cloud emits an empty list.
        val _result: MutableList<EvidenceRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: EvidenceRecord
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          val _tmpSaved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          // Because cloud is part of the filter, every row decoded here becomes CloudStatus.SAVED.
          // It goes through the same converter and column read as any other status.
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          // The filter requires videoAbandoning = 0, so this always reads as false for rows
          // returned here.
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          _item = EvidenceRecord(accountId = _tmpAccountId,id
              = _tmpId,capturedAt = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256
              = _tmpSha256,bytes = _tmpBytes,latitude = _tmpLatitude,longitude =
              _tmpLongitude,jpegPath = _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 =
              _tmpTsaSha256,saved = _tmpSaved,pendingReview = _tmpPendingReview,upload =
              _tmpUpload,orderId = _tmpOrderId,amountCents = _tmpAmountCents,quoteExpiresAt
              = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate = _tmpCertificate,cloud
              = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType = _tmpMediaType,durationMillis
              = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the record with the given accountId and id, or null when no such row exists. The query
   * runs again on every change to the evidence table, including writes that touch other rows or
   * other accounts.
   */
  public override fun observeOne(accountId: String, id: String): Flow<EvidenceRecord?> {
    // There is no ORDER BY or LIMIT because the block steps only once. Any further rows would
    // never be read.
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND id = ?"
    return createFlow(__db, false, arrayOf("evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments bind in placeholder order, accountId to 1 and id to 2. Swapping them would
        // search for an account named like the id and find nothing.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // All thirty column indexes are resolved before the single step. A missing column
        // therefore fails this Flow even when the lookup would have returned null.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt, "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt, "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt, "screenRenameTarget")
        // _result is a val assigned on exactly one branch, so every run yields either a decoded
        // record or null.
        val _result: EvidenceRecord?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          val _tmpSaved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          _result = EvidenceRecord(accountId = _tmpAccountId,id = _tmpId,capturedAt
              = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256 = _tmpSha256,bytes
              = _tmpBytes,latitude = _tmpLatitude,longitude = _tmpLongitude,jpegPath =
              _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 = _tmpTsaSha256,saved = _tmpSaved,pendingReview
              = _tmpPendingReview,upload = _tmpUpload,orderId = _tmpOrderId,amountCents =
              _tmpAmountCents,quoteExpiresAt = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate
              = _tmpCertificate,cloud = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType
              = _tmpMediaType,durationMillis = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
        } else {
          // A missing row emits null instead of completing the Flow. Collectors keep observing and
          // receive the record if it is inserted later.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeOne. It suspends until the lookup finishes and returns the record or
   * null. It runs on a read-only connection without a transaction (true, false) and does not
   * follow later changes, so callers needing fresh data must call again.
   */
  public override suspend fun find(accountId: String, id: String): EvidenceRecord? {
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // Column indexes are resolved before step, as in the Flow queries. A schema change that
        // removes a column makes this call throw even when no row matches.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt,
            "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt,
            "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt,
            "screenRenameTarget")
        // Only the first matching row is decoded. The method never steps further, whatever the
        // table contains.
        val _result: EvidenceRecord?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          val _tmpSaved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          _result = EvidenceRecord(accountId = _tmpAccountId,id = _tmpId,capturedAt
              = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256 = _tmpSha256,bytes
              = _tmpBytes,latitude = _tmpLatitude,longitude = _tmpLongitude,jpegPath =
              _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 = _tmpTsaSha256,saved = _tmpSaved,pendingReview
              = _tmpPendingReview,upload = _tmpUpload,orderId = _tmpOrderId,amountCents =
              _tmpAmountCents,quoteExpiresAt = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate
              = _tmpCertificate,cloud = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType
              = _tmpMediaType,durationMillis = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
        } else {
          // No match returns null. Callers must handle an absent record, for example after one of
          // the remove methods has deleted it.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the account's PHOTO records that have pendingReview 1, whatever their saved or
   * videoAbandoning values. The CASE gives 0 to rows with timestampAt 0 or a NULL tsaPath and 1 to
   * all others, so incomplete photos come first. Within each group, rows follow capturedAt
   * descending and then id ascending.
   */
  public override fun observePendingPhotos(accountId: String): Flow<List<EvidenceRecord>> {
    // Take photo A captured at 200 with timestampAt 0, photo B at 300 with timestampAt 50 and a
    // tsaPath, and photo C at 100 with tsaPath NULL. They sort as A, C, B. A and C share group 0
    // and are ordered 200 then 100, and B is alone in group 1 even though it is the newest.
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND mediaType = 'PHOTO' AND pendingReview = 1 ORDER BY CASE WHEN timestampAt = 0 OR tsaPath IS NULL THEN 0 ELSE 1 END, capturedAt DESC, id ASC"
    return createFlow(__db, false, arrayOf("evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt, "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt, "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt, "screenRenameTarget")
        val _result: MutableList<EvidenceRecord> = mutableListOf()
        // Every row returned is a PHOTO by the filter, yet mediaType is still decoded through the
        // same converter as everywhere else.
        while (_stmt.step()) {
          val _item: EvidenceRecord
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          // saved can be either value here because the query does not test it. Saved and unsaved
          // pending photos both appear.
          val _tmpSaved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          // pendingReview always reads true here, since the filter requires pendingReview = 1.
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          _item = EvidenceRecord(accountId = _tmpAccountId,id
              = _tmpId,capturedAt = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256
              = _tmpSha256,bytes = _tmpBytes,latitude = _tmpLatitude,longitude =
              _tmpLongitude,jpegPath = _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 =
              _tmpTsaSha256,saved = _tmpSaved,pendingReview = _tmpPendingReview,upload =
              _tmpUpload,orderId = _tmpOrderId,amountCents = _tmpAmountCents,quoteExpiresAt
              = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate = _tmpCertificate,cloud
              = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType = _tmpMediaType,durationMillis
              = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest pending record of the given media type for the account whose videoAbandoning
   * is 0, or null when there is none. LIMIT 1 with capturedAt descending picks the latest. When
   * two rows share a capturedAt, id ascending picks exactly one winner.
   */
  public override fun observePendingTimedCapture(accountId: String, mediaType: EvidenceMediaType):
      Flow<EvidenceRecord?> {
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND mediaType = ? AND pendingReview = 1 AND videoAbandoning = 0 ORDER BY capturedAt DESC, id ASC LIMIT 1"
    return createFlow(__db, false, arrayOf("evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        // The enum is turned into its stored name by the same converter put uses, so the
        // comparison matches exactly. For example, EvidenceMediaType.AUDIO binds the text AUDIO.
        _stmt.bindText(_argIndex, __EvidenceMediaType_enumToString(mediaType))
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt, "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt, "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt, "screenRenameTarget")
        // LIMIT 1 means at most one row comes back, so a single step covers every outcome.
        val _result: EvidenceRecord?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          val _tmpSaved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          _result = EvidenceRecord(accountId = _tmpAccountId,id = _tmpId,capturedAt
              = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256 = _tmpSha256,bytes
              = _tmpBytes,latitude = _tmpLatitude,longitude = _tmpLongitude,jpegPath =
              _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 = _tmpTsaSha256,saved = _tmpSaved,pendingReview
              = _tmpPendingReview,upload = _tmpUpload,orderId = _tmpOrderId,amountCents =
              _tmpAmountCents,quoteExpiresAt = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate
              = _tmpCertificate,cloud = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType
              = _tmpMediaType,durationMillis = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
        } else {
          // null means no pending capture of this type exists. The Flow keeps running and emits a
          // record once a matching one is stored.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether the account has any AUDIO record that is pending review and not saved. EXISTS
   * yields one row holding 1 or 0 and can stop at the first match, so no records are decoded.
   */
  public override suspend fun hasPendingAudio(accountId: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM evidence WHERE accountId = ? AND mediaType = 'AUDIO' AND pendingReview = 1 AND saved = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _result: Boolean
        // SELECT EXISTS always produces exactly one row. The false branch only covers the case of
        // no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The answer sits at position 0, the only column of the result, so it is read by index
          // rather than by name.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Performs the same check as hasPendingAudio, with mediaType 'SCREEN'. It returns true when at
   * least one unsaved SCREEN record for the account awaits review. observe still lists such rows,
   * because it includes every SCREEN row whose videoAbandoning is 0.
   */
  public override suspend fun hasPendingScreen(accountId: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM evidence WHERE accountId = ? AND mediaType = 'SCREEN' AND pendingReview = 1 AND saved = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _result: Boolean
        // EXISTS yields 1 when a row matches and 0 otherwise. Any nonzero value is treated as
        // true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns, once, every record of the account whose mediaType is VIDEO, AUDIO or SCREEN and whose
   * videoAbandoning is 1. PHOTO rows are excluded even when flagged. There is no ORDER BY, so the
   * list comes back in whatever order SQLite produces, and callers should not rely on it.
   */
  public override suspend fun abandoningTimedCaptures(accountId: String): List<EvidenceRecord> {
    // removeAbandonedTimedCapture deletes by the same flag. Each row listed here matches that
    // delete's guard when passed its own accountId, id and mediaType, unless a put clears the flag
    // in between.
    val _sql: String = "SELECT * FROM evidence WHERE accountId = ? AND mediaType IN ('VIDEO', 'AUDIO', 'SCREEN') AND videoAbandoning = 1"
    // Read-only and outside a transaction. If a row changes between this read and a later delete,
    // the delete's own WHERE clause decides whether it still applies.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfTimestampAt: Int = getColumnIndexOrThrow(_stmt, "timestampAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfJpegPath: Int = getColumnIndexOrThrow(_stmt, "jpegPath")
        val _columnIndexOfTsaPath: Int = getColumnIndexOrThrow(_stmt, "tsaPath")
        val _columnIndexOfTsaSha256: Int = getColumnIndexOrThrow(_stmt, "tsaSha256")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfPendingReview: Int = getColumnIndexOrThrow(_stmt, "pendingReview")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfQuoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "quoteExpiresAt")
        val _columnIndexOfPayment: Int = getColumnIndexOrThrow(_stmt, "payment")
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfCloud: Int = getColumnIndexOrThrow(_stmt, "cloud")
        val _columnIndexOfCertificatePath: Int = getColumnIndexOrThrow(_stmt, "certificatePath")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfVideoAbandoning: Int = getColumnIndexOrThrow(_stmt, "videoAbandoning")
        val _columnIndexOfScreenBusinessId: Int = getColumnIndexOrThrow(_stmt, "screenBusinessId")
        val _columnIndexOfScreenConfirmQuantity: Int = getColumnIndexOrThrow(_stmt, "screenConfirmQuantity")
        val _columnIndexOfScreenElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "screenElapsedMillis")
        val _columnIndexOfScreenDisplayName: Int = getColumnIndexOrThrow(_stmt, "screenDisplayName")
        val _columnIndexOfScreenModifiedAt: Int = getColumnIndexOrThrow(_stmt, "screenModifiedAt")
        val _columnIndexOfScreenRenameTarget: Int = getColumnIndexOrThrow(_stmt, "screenRenameTarget")
        // An account with no flagged captures gets an empty list.
        val _result: MutableList<EvidenceRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: EvidenceRecord
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpTimestampAt: Long
          _tmpTimestampAt = _stmt.getLong(_columnIndexOfTimestampAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpJpegPath: String?
          if (_stmt.isNull(_columnIndexOfJpegPath)) {
            _tmpJpegPath = null
          } else {
            _tmpJpegPath = _stmt.getText(_columnIndexOfJpegPath)
          }
          val _tmpTsaPath: String?
          if (_stmt.isNull(_columnIndexOfTsaPath)) {
            _tmpTsaPath = null
          } else {
            _tmpTsaPath = _stmt.getText(_columnIndexOfTsaPath)
          }
          val _tmpTsaSha256: String?
          if (_stmt.isNull(_columnIndexOfTsaSha256)) {
            _tmpTsaSha256 = null
          } else {
            _tmpTsaSha256 = _stmt.getText(_columnIndexOfTsaSha256)
          }
          val _tmpSaved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp != 0
          val _tmpPendingReview: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingReview).toInt()
          _tmpPendingReview = _tmp_1 != 0
          val _tmpUpload: UploadStatus
          _tmpUpload = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfUpload))
          val _tmpOrderId: String?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          }
          val _tmpAmountCents: Long?
          if (_stmt.isNull(_columnIndexOfAmountCents)) {
            _tmpAmountCents = null
          } else {
            _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          }
          val _tmpQuoteExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfQuoteExpiresAt)) {
            _tmpQuoteExpiresAt = null
          } else {
            _tmpQuoteExpiresAt = _stmt.getLong(_columnIndexOfQuoteExpiresAt)
          }
          val _tmpPayment: PaymentStatus
          _tmpPayment = __PaymentStatus_stringToEnum(_stmt.getText(_columnIndexOfPayment))
          val _tmpCertificate: CertificateStatus
          _tmpCertificate = __CertificateStatus_stringToEnum(_stmt.getText(_columnIndexOfCertificate))
          val _tmpCloud: CloudStatus
          _tmpCloud = __CloudStatus_stringToEnum(_stmt.getText(_columnIndexOfCloud))
          val _tmpCertificatePath: String?
          if (_stmt.isNull(_columnIndexOfCertificatePath)) {
            _tmpCertificatePath = null
          } else {
            _tmpCertificatePath = _stmt.getText(_columnIndexOfCertificatePath)
          }
          val _tmpMediaType: EvidenceMediaType
          _tmpMediaType = __EvidenceMediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType))
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpVideoAbandoning: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVideoAbandoning).toInt()
          _tmpVideoAbandoning = _tmp_2 != 0
          val _tmpScreenBusinessId: String?
          if (_stmt.isNull(_columnIndexOfScreenBusinessId)) {
            _tmpScreenBusinessId = null
          } else {
            _tmpScreenBusinessId = _stmt.getText(_columnIndexOfScreenBusinessId)
          }
          val _tmpScreenConfirmQuantity: Int?
          if (_stmt.isNull(_columnIndexOfScreenConfirmQuantity)) {
            _tmpScreenConfirmQuantity = null
          } else {
            _tmpScreenConfirmQuantity = _stmt.getLong(_columnIndexOfScreenConfirmQuantity).toInt()
          }
          val _tmpScreenElapsedMillis: Long?
          if (_stmt.isNull(_columnIndexOfScreenElapsedMillis)) {
            _tmpScreenElapsedMillis = null
          } else {
            _tmpScreenElapsedMillis = _stmt.getLong(_columnIndexOfScreenElapsedMillis)
          }
          val _tmpScreenDisplayName: String?
          if (_stmt.isNull(_columnIndexOfScreenDisplayName)) {
            _tmpScreenDisplayName = null
          } else {
            _tmpScreenDisplayName = _stmt.getText(_columnIndexOfScreenDisplayName)
          }
          val _tmpScreenModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfScreenModifiedAt)) {
            _tmpScreenModifiedAt = null
          } else {
            _tmpScreenModifiedAt = _stmt.getLong(_columnIndexOfScreenModifiedAt)
          }
          val _tmpScreenRenameTarget: String?
          if (_stmt.isNull(_columnIndexOfScreenRenameTarget)) {
            _tmpScreenRenameTarget = null
          } else {
            _tmpScreenRenameTarget = _stmt.getText(_columnIndexOfScreenRenameTarget)
          }
          _item = EvidenceRecord(accountId = _tmpAccountId,id
              = _tmpId,capturedAt = _tmpCapturedAt,timestampAt = _tmpTimestampAt,sha256
              = _tmpSha256,bytes = _tmpBytes,latitude = _tmpLatitude,longitude =
              _tmpLongitude,jpegPath = _tmpJpegPath,tsaPath = _tmpTsaPath,tsaSha256 =
              _tmpTsaSha256,saved = _tmpSaved,pendingReview = _tmpPendingReview,upload =
              _tmpUpload,orderId = _tmpOrderId,amountCents = _tmpAmountCents,quoteExpiresAt
              = _tmpQuoteExpiresAt,payment = _tmpPayment,certificate = _tmpCertificate,cloud
              = _tmpCloud,certificatePath = _tmpCertificatePath,mediaType = _tmpMediaType,durationMillis
              = _tmpDurationMillis,videoAbandoning = _tmpVideoAbandoning,screenBusinessId
              = _tmpScreenBusinessId,screenConfirmQuantity = _tmpScreenConfirmQuantity,screenElapsedMillis
              = _tmpScreenElapsedMillis,screenDisplayName = _tmpScreenDisplayName,screenModifiedAt
              = _tmpScreenModifiedAt,screenRenameTarget = _tmpScreenRenameTarget)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one photo row only while it is still an untouched draft: unsaved, pending review,
   * timestampAt 0, bytes 0 and an empty sha256. If any condition fails, for example because the
   * photo already has 2048 bytes, nothing matches and the call returns normally. No count is
   * returned, so callers cannot tell whether a row was removed.
   */
  public override suspend fun removeEmptyPhotoDraft(accountId: String, id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM evidence WHERE accountId = ? AND id = ? AND mediaType = 'PHOTO' AND saved = 0 AND pendingReview = 1 AND timestampAt = 0 AND bytes = 0 AND sha256 = ''"
    // The statement is prepared inside the connection block because it belongs to that connection.
    // It runs in a write transaction, and a successful delete invalidates evidence so the
    // observing Flows run again.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // A DELETE returns no rows, so one step executes it completely and the result of step is not
      // needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the row with the given accountId, id and mediaType as long as it is unsaved. Unlike
   * removeEmptyPhotoDraft, it does not check pendingReview, timestampAt, bytes or videoAbandoning.
   * A saved row is never deleted here. A mismatched type, such as VIDEO passed for an AUDIO row,
   * makes the call a no-op.
   */
  public override suspend fun removeTimedDraft(
    accountId: String,
    id: String,
    mediaType: EvidenceMediaType,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM evidence WHERE accountId = ? AND id = ? AND mediaType = ? AND saved = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _argIndex = 3
      // The media type is bound as text through the same converter put used, so the comparison
      // with the stored value is exact.
      _stmt.bindText(_argIndex, __EvidenceMediaType_enumToString(mediaType))
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the given row only while its videoAbandoning is 1, whether or not it is saved. A row
   * whose flag was cleared by a later put survives. mediaType is part of the match, so the caller
   * must pass the type the row was stored with.
   */
  public override suspend fun removeAbandonedTimedCapture(
    accountId: String,
    id: String,
    mediaType: EvidenceMediaType,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM evidence WHERE accountId = ? AND id = ? AND mediaType = ? AND videoAbandoning = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _argIndex = 3
      _stmt.bindText(_argIndex, __EvidenceMediaType_enumToString(mediaType))
      // Matching nothing is not an error. The step completes and the method returns Unit.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps each UploadStatus to the text stored in the upload column. The when has no else branch,
   * so adding a constant to UploadStatus makes this expression non-exhaustive and stops
   * compilation until a branch is added. The reverse mapping needs the same new text.
   */
  private fun __UploadStatus_enumToString(_value: UploadStatus): String = when (_value) {
    UploadStatus.NOT_STARTED -> "NOT_STARTED"
    UploadStatus.UPLOADING -> "UPLOADING"
    UploadStatus.FAILED -> "FAILED"
    UploadStatus.VERIFIED -> "VERIFIED"
  }

  /**
   * Stored text for the payment column. Each string equals its constant's name and is accepted by
   * __PaymentStatus_stringToEnum. Changing a string here without changing the reverse mapping
   * would make every row written afterwards fail to read.
   */
  private fun __PaymentStatus_enumToString(_value: PaymentStatus): String = when (_value) {
    PaymentStatus.NOT_STARTED -> "NOT_STARTED"
    PaymentStatus.PENDING -> "PENDING"
    PaymentStatus.CANCELLED -> "CANCELLED"
    PaymentStatus.PAID -> "PAID"
  }

  /**
   * observeCloud filters on the literal 'ISSUED', which must equal the text produced here for
   * CertificateStatus.ISSUED.
   */
  private fun __CertificateStatus_enumToString(_value: CertificateStatus): String = when (_value) {
    CertificateStatus.NOT_STARTED -> "NOT_STARTED"
    CertificateStatus.FAILED -> "FAILED"
    CertificateStatus.ISSUED -> "ISSUED"
  }

  /**
   * The 'SAVED' produced here is the value observeCloud requires. Rows stored with NOT_STARTED or
   * FAILED never appear in that Flow.
   */
  private fun __CloudStatus_enumToString(_value: CloudStatus): String = when (_value) {
    CloudStatus.NOT_STARTED -> "NOT_STARTED"
    CloudStatus.FAILED -> "FAILED"
    CloudStatus.SAVED -> "SAVED"
  }

  /**
   * These texts are matched in two ways: through bound parameters in observePendingTimedCapture,
   * removeTimedDraft and removeAbandonedTimedCapture, and through the literals 'PHOTO', 'VIDEO',
   * 'AUDIO' and 'SCREEN' inside queries. Renaming one breaks both kinds of match.
   */
  private fun __EvidenceMediaType_enumToString(_value: EvidenceMediaType): String = when (_value) {
    EvidenceMediaType.PHOTO -> "PHOTO"
    EvidenceMediaType.VIDEO -> "VIDEO"
    EvidenceMediaType.AUDIO -> "AUDIO"
    EvidenceMediaType.SCREEN -> "SCREEN"
  }

  /**
   * Reverse of the upload mapping. Matching is exact and case-sensitive, so 'verified' or a value
   * with a trailing space falls to else and throws IllegalArgumentException. That aborts the whole
   * query that read the row.
   */
  private fun __UploadStatus_stringToEnum(_value: String): UploadStatus = when (_value) {
    "NOT_STARTED" -> UploadStatus.NOT_STARTED
    "UPLOADING" -> UploadStatus.UPLOADING
    "FAILED" -> UploadStatus.FAILED
    "VERIFIED" -> UploadStatus.VERIFIED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Follows the same exact-match rule. Any payment text other than these four names makes every
   * read of that row throw.
   */
  private fun __PaymentStatus_stringToEnum(_value: String): PaymentStatus = when (_value) {
    "NOT_STARTED" -> PaymentStatus.NOT_STARTED
    "PENDING" -> PaymentStatus.PENDING
    "CANCELLED" -> PaymentStatus.CANCELLED
    "PAID" -> PaymentStatus.PAID
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Accepts three known values, and any other text throws. Because observeCloud filters on
   * 'ISSUED', its reads always take that branch.
   */
  private fun __CertificateStatus_stringToEnum(_value: String): CertificateStatus = when (_value) {
    "NOT_STARTED" -> CertificateStatus.NOT_STARTED
    "FAILED" -> CertificateStatus.FAILED
    "ISSUED" -> CertificateStatus.ISSUED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Throws on unknown text like the other converters. observeCloud only returns rows whose cloud
   * is 'SAVED', so its reads always take the SAVED branch.
   */
  private fun __CloudStatus_stringToEnum(_value: String): CloudStatus = when (_value) {
    "NOT_STARTED" -> CloudStatus.NOT_STARTED
    "FAILED" -> CloudStatus.FAILED
    "SAVED" -> CloudStatus.SAVED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Every read path decodes mediaType through here. An unrecognised value in one row fails the
   * whole list or lookup that includes it, not just that record.
   */
  private fun __EvidenceMediaType_stringToEnum(_value: String): EvidenceMediaType = when (_value) {
    "PHOTO" -> EvidenceMediaType.PHOTO
    "VIDEO" -> EvidenceMediaType.VIDEO
    "AUDIO" -> EvidenceMediaType.AUDIO
    "SCREEN" -> EvidenceMediaType.SCREEN
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reports the type converter classes this DAO depends on. The list is empty because every enum
   * column is converted by the private functions above rather than by separate converter classes.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
