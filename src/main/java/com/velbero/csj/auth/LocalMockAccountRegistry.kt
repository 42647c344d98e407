/*
 * Keeps phone-to-account mappings and a single "active account" pointer in a local SQLite
 * database. Phone numbers are never stored directly: each is turned into an HMAC fingerprint keyed
 * by a secret created once per database. activate finds or creates the account for a phone and
 * points the state row at it inside one transaction. clearActive resets that pointer, and
 * activeAccount reads it. SQLite failures become null or false instead of being thrown.
 */
package com.velbero.csj.auth

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class LocalMockAccountRegistry(context: Context) :
    SQLiteOpenHelper(context, "csj_mock_auth.db", null, 1), MockAccountRegistry {

    /**
     * With foreign keys on, active_account can only hold an account_id that exists in accounts.
     */
    override fun onConfigure(database: SQLiteDatabase) {
        database.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
                CREATE TABLE accounts (
                    phone_fingerprint TEXT PRIMARY KEY NOT NULL,
                    account_id TEXT UNIQUE NOT NULL
                )
            """.trimIndent()
        )
        // The CHECK on id limits this table to the one row that every query addresses as id = 1.
        database.execSQL(
            """
                CREATE TABLE local_state (
                    id INTEGER PRIMARY KEY CHECK (id = 1),
                    install_secret TEXT NOT NULL,
                    active_account TEXT REFERENCES accounts(account_id)
                )
            """.trimIndent()
        )
        // The install secret is generated only here, at creation, so fingerprints stay stable for
        // the life of the database.
        database.execSQL(
            "INSERT INTO local_state (id, install_secret) VALUES (1, ?)",
            arrayOf(UUID.randomUUID().toString())
        )
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // There is no migration, so any version change fails with IllegalStateException.
        error("Unsupported mock account schema upgrade from $oldVersion to $newVersion")
    }

    /**
     * Yields null when the state row is missing, no account is active, or the query fails.
     */
    fun activeAccount(): MockAccount? = try {
        readableDatabase.rawQuery("SELECT active_account FROM local_state WHERE id = 1", null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null
            else MockAccount(cursor.getString(0))
        }
    } catch (_: SQLiteException) {
        null
    }

    override fun activate(phone: String): MockLoginResult.Authorized? = try {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val secret = DatabaseUtils.stringForQuery(
                database,
                "SELECT install_secret FROM local_state WHERE id = 1",
                null
            )!!
            val fingerprint = phoneFingerprint(secret, phone)
            val existing = database.rawQuery(
                "SELECT account_id FROM accounts WHERE phone_fingerprint = ?",
                arrayOf(fingerprint)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            // A phone seen before reuses its account id; otherwise a fresh random id is inserted
            // with its fingerprint.
            val accountId = existing ?: UUID.randomUUID().toString().also { generated ->
                val values = ContentValues()
                values.put("phone_fingerprint", fingerprint)
                values.put("account_id", generated)
                database.insertOrThrow("accounts", null, values)
            }
            val state = ContentValues()
            state.put("active_account", accountId)
            // Exactly one row must change; anything else aborts, and the finally block rolls back
            // a newly inserted account.
            if (database.update("local_state", state, "id = 1", null) != 1) {
                throw SQLiteException("Mock account state is unavailable")
            }
            // Marked successful only after both writes, so endTransaction commits them together or
            // neither.
            database.setTransactionSuccessful()
            // The flag is true only when this call created the account.
            MockLoginResult.Authorized(MockAccount(accountId), existing == null)
        } finally {
            database.endTransaction()
        }
    } catch (_: SQLiteException) {
        null
    }

    override fun clearActive(): Boolean = try {
        val values = ContentValues()
        values.putNull("active_account")
        // The accounts row is kept, so signing in again with the same phone returns the same id.
        writableDatabase.update("local_state", values, "id = 1", null) == 1
    } catch (_: SQLiteException) {
        false
    }

    // Hex-encoded HMAC-SHA256 of the phone number, keyed by the per-install secret.
    private fun phoneFingerprint(installSecret: String, phone: String): String {
        val key = SecretKeySpec(installSecret.encodeToByteArray(), "HmacSHA256")
        val mac = Mac.getInstance(key.algorithm)
        mac.init(key)
        // The digest is prefixed with "+86", and each of its 32 bytes becomes two lowercase hex
        // characters, giving 64 characters.
        return mac.doFinal("+86$phone".encodeToByteArray()).joinToString("") { "%02x".format(it) }
    }
}
