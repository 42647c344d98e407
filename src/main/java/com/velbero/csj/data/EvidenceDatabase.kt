/*
 * Room database holding the evidence table, exposing its DAO and the hand-written steps that
 * upgrade stored schemas from version 1 through 4. Each migration only adds columns, so existing
 * rows keep their data.
 */
package com.velbero.csj.data

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class EvidenceDatabase : RoomDatabase() { abstract fun evidenceDao(): EvidenceDao
    /**
     * Version 1 to 2 adds the nullable tsaSha256 column; older rows get null.
     */
    companion object { val MIGRATION_1_2 = object : Migration(1, 2) { override fun migrate(db: SupportSQLiteDatabase) { db.execSQL("ALTER TABLE evidence ADD COLUMN tsaSha256 TEXT") } }
        val MIGRATION_2_3 = object : Migration(2, 3) { override fun migrate(db: SupportSQLiteDatabase) {
            // The defaults give rows from before version 3 mediaType PHOTO and videoAbandoning 0,
            // matching the NOT NULL columns expected.
            db.execSQL("ALTER TABLE evidence ADD COLUMN mediaType TEXT NOT NULL DEFAULT 'PHOTO'")
            db.execSQL("ALTER TABLE evidence ADD COLUMN durationMillis INTEGER")
            db.execSQL("ALTER TABLE evidence ADD COLUMN videoAbandoning INTEGER NOT NULL DEFAULT 0")
        } }
        val MIGRATION_3_4 = object : Migration(3, 4) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE evidence ADD COLUMN screenBusinessId TEXT")
            db.execSQL("ALTER TABLE evidence ADD COLUMN screenConfirmQuantity INTEGER")
            db.execSQL("ALTER TABLE evidence ADD COLUMN screenElapsedMillis INTEGER")
            db.execSQL("ALTER TABLE evidence ADD COLUMN screenDisplayName TEXT")
            db.execSQL("ALTER TABLE evidence ADD COLUMN screenModifiedAt INTEGER")
            db.execSQL("ALTER TABLE evidence ADD COLUMN screenRenameTarget TEXT")
        } }
    }
}
