/*
 * Builds a version-one evidence table with plain SQLite, then opens the same file through Room
 * with the three migrations and reads back the one row it held. The raw connection must be closed
 * and stamped version 1 before Room opens the file, so that Room starts from that version and runs
 * each migration in turn. The row proves that existing data is carried through and that the
 * columns added later read as PHOTO, 0 and null.
 */
package com.velbero.csj.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvidenceDatabaseMigrationTest {
    @Test
    fun versionOneDatabaseOpensThroughEveryMigration() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The databases directory may not exist yet in a fresh test context, so it is created
        // before the raw open makes the file in it.
        val file = context.getDatabasePath("csj-device.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE evidence (accountId TEXT NOT NULL, id TEXT NOT NULL, capturedAt INTEGER NOT NULL, " +
                    "timestampAt INTEGER NOT NULL, sha256 TEXT NOT NULL, bytes INTEGER NOT NULL, latitude REAL, " +
                    "longitude REAL, jpegPath TEXT, tsaPath TEXT, saved INTEGER NOT NULL, pendingReview INTEGER NOT NULL, " +
                    "upload TEXT NOT NULL, orderId TEXT, amountCents INTEGER, quoteExpiresAt INTEGER, payment TEXT NOT NULL, " +
                    "certificate TEXT NOT NULL, cloud TEXT NOT NULL, certificatePath TEXT, PRIMARY KEY(accountId, id))",
            )
            // One row with every NOT NULL column filled, so the migrations have existing data to
            // carry and cannot pass on an empty table.
            db.execSQL(
                "INSERT INTO evidence VALUES ('a1', 'e1', 1, 2, 'ab', 3, NULL, NULL, '/x.jpg', NULL, 0, 0, " +
                    "'NOT_UPLOADED', NULL, NULL, NULL, 'UNPAID', 'NONE', 'NONE', NULL)",
            )
            // Sets SQLite's user_version, which Room reads as the schema version the file is at.
            db.version = 1
        }
        // Same file name as the raw database, so Room opens that file rather than a new one, and
        // it must find a migration for each step from 1.
        val database = Room.databaseBuilder(context, EvidenceDatabase::class.java, "csj-device.db")
            .addMigrations(EvidenceDatabase.MIGRATION_1_2, EvidenceDatabase.MIGRATION_2_3, EvidenceDatabase.MIGRATION_3_4)
            .allowMainThreadQueries()
            .build()
        // Room opens its database lazily, so this first query is what runs the migrations.
        val cursor = database.openHelper.readableDatabase.query("SELECT mediaType, videoAbandoning, screenBusinessId FROM evidence")
        cursor.use {
            // The cursor holds the single migrated row.
            it.moveToFirst()
            assertEquals("PHOTO", it.getString(0))
            assertEquals(0, it.getInt(1))
            assertEquals(true, it.isNull(2))
        }
        database.close()
    }
}
