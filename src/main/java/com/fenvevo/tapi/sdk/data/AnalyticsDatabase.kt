/*
 * Declares a Room database for event rows and hands out one process-wide instance, built on first
 * request and reused afterward.
 */
package com.fenvevo.tapi.sdk.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [EventEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun analyticsDao(): AnalyticsDao

    companion object {
        private const val DB_NAME = "tapi_analytics"

        /**
         * Volatile makes the instance written inside the lock visible to threads reading it
         * without locking.
         */
        @Volatile
        private var instance: AnalyticsDatabase? = null

        fun getInstance(context: Context): AnalyticsDatabase =
            instance
                ?: synchronized(this) {
                    // Checked again under the lock so two threads that both saw null don't each
                    // build a database.
                    instance
                        ?: Room
                            .databaseBuilder(
                                context,
                                AnalyticsDatabase::class.java,
                                DB_NAME,
                            ).build()
                            .also { instance = it }
                }
    }
}
