/*
 * A Dagger module that binds the app's services to mock implementations. One singleton request log
 * is shared by the mock auth store and by a tracing wrapper around the singleton mock evidence
 * service. That traced service, the Room database's DAO, a file store and a certificates folder
 * under the app's files directory are combined into the single repository.
 */
package com.velbero.csj

import android.content.Context

import androidx.room.Room

import com.velbero.csj.auth.AuthRuntime
import com.velbero.csj.auth.MockAuthStore
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.EvidenceService
import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.mock.MockEvidenceService
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.TracedEvidenceService

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.io.File

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object MockBindings {
    @Provides
    @Singleton
    fun remoteAuth(@ApplicationContext context: Context): AuthRuntime = AuthRuntime(context)

    @Provides
    @Singleton
    fun mockRequests(): MockRequestLog = MockRequestLog(false)

    @Provides
    @Singleton
    fun auth(
        @ApplicationContext context: Context,
        requests: MockRequestLog
    ): MockAuthStore = MockAuthStore(context, requests)

    @Provides
    @Singleton
    fun service(@ApplicationContext context: Context): MockEvidenceService = MockEvidenceService(context)

    /**
     * This binding is unscoped, so each injection builds a new TracedEvidenceService. Every such
     * wrapper shares the same singleton mock service and the same request log.
     */
    @Provides
    fun evidenceService(
        mock: MockEvidenceService,
        requests: MockRequestLog
    ): EvidenceService = TracedEvidenceService(mock, requests)

    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): EvidenceDatabase {
        // The migrations must chain from version 1 to version 4 without a gap. If a step is
        // missing, Room fails when it opens an older database.
        return Room.databaseBuilder(context, EvidenceDatabase::class.java, "csj-device.db")
            .addMigrations(
                EvidenceDatabase.MIGRATION_1_2,
                EvidenceDatabase.MIGRATION_2_3,
                EvidenceDatabase.MIGRATION_3_4
            )
            .build()
    }

    @Provides
    @Singleton
    fun repository(
        @ApplicationContext context: Context,
        database: EvidenceDatabase,
        service: EvidenceService
    ): EvidenceRepository {
        return EvidenceRepository(
            database.evidenceDao(),
            EvidenceFileStore(context),
            service,
            File(context.filesDir, "certificates")
        )
    }
}
