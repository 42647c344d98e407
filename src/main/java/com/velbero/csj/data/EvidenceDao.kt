/*
 * Room data access for the evidence table, with every query scoped to one accountId so rows of
 * other accounts are never read or changed. Flow-returning queries emit again whenever the table
 * changes, while the suspend ones run once and return.
 */
package com.velbero.csj.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EvidenceDao {
    /**
     * ABORT makes a second insert with the same accountId and id throw rather than overwrite the
     * stored record.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun put(record: EvidenceRecord)

    @Query("SELECT * FROM evidence WHERE accountId = :accountId AND id = :id")
    suspend fun find(accountId: String, id: String): EvidenceRecord?

    @Query("SELECT * FROM evidence WHERE accountId = :accountId ORDER BY timestampAt DESC") fun observe(accountId: String): Flow<List<EvidenceRecord>>
    @Query("SELECT * FROM evidence WHERE accountId = :accountId AND id = :id") fun observeOne(accountId: String, id: String): Flow<EvidenceRecord?>
    /**
     * A pending photo here is an unsaved PHOTO row with neither durationMillis nor sha256 set,
     * listed newest first.
     */
    @Query("SELECT * FROM evidence WHERE accountId = :accountId AND mediaType = 'PHOTO' AND saved = 0 AND durationMillis IS NULL AND sha256 IS NULL ORDER BY timestampAt DESC")
    fun observePendingPhotos(accountId: String): Flow<List<EvidenceRecord>>

    /**
     * Emits only the newest unsaved row of the given type with no duration, or null when none
     * exists.
     */
    @Query("SELECT * FROM evidence WHERE accountId = :accountId AND mediaType = :mediaType AND saved = 0 AND durationMillis IS NULL ORDER BY timestampAt DESC LIMIT 1")
    fun observePendingTimedCapture(accountId: String, mediaType: EvidenceMediaType): Flow<EvidenceRecord?>

    @Query("SELECT EXISTS(SELECT 1 FROM evidence WHERE accountId = :accountId AND mediaType = 'AUDIO' AND saved = 0 AND durationMillis IS NULL)")
    suspend fun hasPendingAudio(accountId: String): Boolean

    /**
     * Returns unsaved VIDEO rows without a duration whose videoAbandoning flag is still 0.
     */
    @Query("SELECT * FROM evidence WHERE accountId = :accountId AND mediaType = 'VIDEO' AND saved = 0 AND videoAbandoning = 0 AND durationMillis IS NULL")
    suspend fun abandoningTimedCaptures(accountId: String): List<EvidenceRecord>

    /**
     * Only sets videoAbandoning to 1 and keeps the row, under the same unsaved, no-duration guard.
     */
    @Query("UPDATE evidence SET videoAbandoning = 1 WHERE accountId = :accountId AND id = :id AND mediaType = :mediaType AND saved = 0 AND durationMillis IS NULL")
    suspend fun removeAbandonedTimedCapture(accountId: String, id: String, mediaType: EvidenceMediaType)

    /**
     * Deletes only while the row is still an unsaved draft without a duration, so a finished
     * capture is left alone.
     */
    @Query("DELETE FROM evidence WHERE accountId = :accountId AND id = :id AND mediaType = :mediaType AND saved = 0 AND durationMillis IS NULL")
    suspend fun removeTimedDraft(accountId: String, id: String, mediaType: EvidenceMediaType)

    @Query("DELETE FROM evidence WHERE accountId = :accountId AND id = :id AND mediaType = 'PHOTO' AND saved = 0 AND durationMillis IS NULL AND sha256 IS NULL")
    suspend fun removeEmptyPhotoDraft(accountId: String, id: String)

    /**
     * Screen rows count as pending only once screenModifiedAt has been recorded.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM evidence WHERE accountId = :accountId AND mediaType = 'SCREEN' AND saved = 0 AND screenModifiedAt IS NOT NULL)")
    suspend fun hasPendingScreen(accountId: String): Boolean

    /**
     * Lists rows whose cloud status is anything other than SAVED, newest timestamp first.
     */
    @Query("SELECT * FROM evidence WHERE accountId = :accountId AND cloud != 'SAVED' ORDER BY timestampAt DESC") fun observeCloud(accountId: String): Flow<List<EvidenceRecord>>
}
