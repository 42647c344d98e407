/*
 * Concrete Room database behind EvidenceDatabase: it builds the open delegate that creates, drops
 * and validates the single evidence table at schema version 4, wires the invalidation tracker that
 * lets Flow queries refresh, and lazily supplies the DAO. Room calls createOpenDelegate when the
 * database is opened; createAllTables runs for a fresh file, and onValidateSchema compares the
 * live table against the expected column list, failing the open on any difference. No
 * auto-migrations are registered, and type converters are only those the DAO reports.
 */
package com.velbero.csj.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class EvidenceDatabase_Impl : EvidenceDatabase() {
  /**
   * Created on the first evidenceDao() call and then reused, so every caller shares one
   * EvidenceDao_Impl bound to this database.
   */
  private val _evidenceDao: Lazy<EvidenceDao> = lazy {
    EvidenceDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 4 must match the last migration target in EvidenceDatabase; the first hash is the
    // identity written into room_master_table below and checked against it when an existing file
    // is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "74065f1b18e083dfdca81da92ecef36d", "41002b3cc8e39c442a05b3f257d64f36") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key (accountId, id) is what makes the DAO's ABORT insert fail on a
        // duplicate; mediaType and videoAbandoning carry the same defaults as the migrations, so
        // fresh and upgraded tables validate alike.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `evidence` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `timestampAt` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `jpegPath` TEXT, `tsaPath` TEXT, `tsaSha256` TEXT, `saved` INTEGER NOT NULL, `pendingReview` INTEGER NOT NULL, `upload` TEXT NOT NULL, `orderId` TEXT, `amountCents` INTEGER, `quoteExpiresAt` INTEGER, `payment` TEXT NOT NULL, `certificate` TEXT NOT NULL, `cloud` TEXT NOT NULL, `certificatePath` TEXT, `mediaType` TEXT NOT NULL DEFAULT 'PHOTO', `durationMillis` INTEGER, `videoAbandoning` INTEGER NOT NULL DEFAULT 0, `screenBusinessId` TEXT, `screenConfirmQuantity` INTEGER, `screenElapsedMillis` INTEGER, `screenDisplayName` TEXT, `screenModifiedAt` INTEGER, `screenRenameTarget` TEXT, PRIMARY KEY(`accountId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row even if the table already existed.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '74065f1b18e083dfdca81da92ecef36d')")
      }

      // Only the evidence table is dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `evidence`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers table observation on every open so later writes notify Flow queries.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears Room's full-text sync triggers before migrations run; no full-text table is
        // declared in this schema.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected column map and compares it with the table as read from the database;
      // any difference in name, type, nullability, key position or default fails validation.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsEvidence: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Arguments are name, SQL type, not-null flag, position in the primary key (0 when not
        // part of it) and default; accountId is key column 1 and id column 2.
        _columnsEvidence.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, 1))
        _columnsEvidence.put("id", TableInfo.Column("id", "TEXT", true, 2, null, 1))
        _columnsEvidence.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0, null,
            1))
        _columnsEvidence.put("timestampAt", TableInfo.Column("timestampAt", "INTEGER", true, 0,
            null, 1))
        _columnsEvidence.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, 1))
        _columnsEvidence.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, 1))
        _columnsEvidence.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, 1))
        _columnsEvidence.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, 1))
        _columnsEvidence.put("jpegPath", TableInfo.Column("jpegPath", "TEXT", false, 0, null, 1))
        _columnsEvidence.put("tsaPath", TableInfo.Column("tsaPath", "TEXT", false, 0, null, 1))
        _columnsEvidence.put("tsaSha256", TableInfo.Column("tsaSha256", "TEXT", false, 0, null, 1))
        _columnsEvidence.put("saved", TableInfo.Column("saved", "INTEGER", true, 0, null, 1))
        _columnsEvidence.put("pendingReview", TableInfo.Column("pendingReview", "INTEGER", true, 0,
            null, 1))
        _columnsEvidence.put("upload", TableInfo.Column("upload", "TEXT", true, 0, null, 1))
        _columnsEvidence.put("orderId", TableInfo.Column("orderId", "TEXT", false, 0, null, 1))
        _columnsEvidence.put("amountCents", TableInfo.Column("amountCents", "INTEGER", false, 0,
            null, 1))
        _columnsEvidence.put("quoteExpiresAt", TableInfo.Column("quoteExpiresAt", "INTEGER", false,
            0, null, 1))
        _columnsEvidence.put("payment", TableInfo.Column("payment", "TEXT", true, 0, null, 1))
        _columnsEvidence.put("certificate", TableInfo.Column("certificate", "TEXT", true, 0, null,
            1))
        _columnsEvidence.put("cloud", TableInfo.Column("cloud", "TEXT", true, 0, null, 1))
        _columnsEvidence.put("certificatePath", TableInfo.Column("certificatePath", "TEXT", false,
            0, null, 1))
        // This default must equal the one in the CREATE statement and in migration 2 to 3, or
        // upgraded databases fail validation.
        _columnsEvidence.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, "'PHOTO'",
            1))
        _columnsEvidence.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER", false,
            0, null, 1))
        _columnsEvidence.put("videoAbandoning", TableInfo.Column("videoAbandoning", "INTEGER", true,
            0, "0", 1))
        _columnsEvidence.put("screenBusinessId", TableInfo.Column("screenBusinessId", "TEXT", false,
            0, null, 1))
        _columnsEvidence.put("screenConfirmQuantity",
            TableInfo.Column("screenConfirmQuantity", "INTEGER", false, 0, null, 1))
        _columnsEvidence.put("screenElapsedMillis",
            TableInfo.Column("screenElapsedMillis", "INTEGER", false, 0, null, 1))
        _columnsEvidence.put("screenDisplayName", TableInfo.Column("screenDisplayName", "TEXT",
            false, 0, null, 1))
        _columnsEvidence.put("screenModifiedAt", TableInfo.Column("screenModifiedAt", "INTEGER",
            false, 0, null, 1))
        _columnsEvidence.put("screenRenameTarget", TableInfo.Column("screenRenameTarget", "TEXT",
            false, 0, null, 1))
        // The table declares no foreign keys or indices, so the existing table must have none
        // either.
        val _foreignKeysEvidence: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvidence: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEvidence: TableInfo = TableInfo("evidence", _columnsEvidence, _foreignKeysEvidence,
            _indicesEvidence)
        val _existingEvidence: TableInfo = read(connection, "evidence")
        // On mismatch the result carries both descriptions, so the failure message shows expected
        // against found.
        if (!_infoEvidence.equals(_existingEvidence)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |evidence(com.velbero.csj.data.EvidenceRecord).
              | Expected:
              |""".trimMargin() + _infoEvidence + """
              |
              | Found:
              |""".trimMargin() + _existingEvidence)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views are declared, so only the evidence table is observed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "evidence")
  }

  public override fun clearAllTables() {
    // Deletes every evidence row; false tells the clear that no foreign keys need handling, since
    // none are declared.
    super.performClear(false, "evidence")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the type converters EvidenceDao_Impl reports needing, keyed by the DAO class.
    _typeConvertersMap.put(EvidenceDao::class, EvidenceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // Both this list and the spec set above are empty, so every upgrade relies on the hand-written
    // migrations in EvidenceDatabase.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun evidenceDao(): EvidenceDao = _evidenceDao.value
}
