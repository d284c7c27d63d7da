/*
 * Defines the Room database over seven entity tables at schema version 10 and hands out one shared
 * instance through getDatabase. The instance is built lazily with double-checked locking on the
 * companion object, so every caller shares one AppDatabase and its AppDao. Chained migrations
 * carry a store from version 3 up to 10 step by step, keeping its data. Any start version without
 * a migration path triggers destructive fallback, which drops and recreates the tables and loses
 * their data. The 8→9 and 9→10 steps depend on each other: 8→9 copies favorites with number 0 and
 * 9→10 assigns their sequence numbers.
 */
package com.norratec.xtreamtv.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

    /**
     * Any schema change needs a higher version plus a matching migration; otherwise the
     * destructive fallback wipes user data.
     */
    @Database(
        entities = [PlaylistEntity::class, ChannelEntity::class, EpgEntity::class, EpgChannelEntity::class, EpgProgramEntity::class, HiddenGroupEntity::class, FavoriteChannelEntity::class],
        version = 10,
        exportSchema = false
    )
    abstract class AppDatabase : RoomDatabase() {
        /**
         * Room generates this method's body to return the AppDao implementation.
         */
        abstract fun dao(): AppDao

        companion object {
            @Volatile private var INSTANCE: AppDatabase? = null

            // Migration that keeps existing users' data
            private val MIGRATION_3_4 = object : Migration(3, 4) {
                // SQLite needs a DEFAULT to add a NOT NULL column to a table that already has
                // rows.
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing playlists are kept as TV playlists (isVod = 0)
                    db.execSQL("ALTER TABLE playlists ADD COLUMN isVod INTEGER NOT NULL DEFAULT 0")
                }
            }

            private val MIGRATION_4_5 = object : Migration(4, 5) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing rows get type 0, and the nullable columns below are left NULL.
                    db.execSQL("ALTER TABLE playlists ADD COLUMN type INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE playlists ADD COLUMN username TEXT")
                    db.execSQL("ALTER TABLE playlists ADD COLUMN password TEXT")
                    db.execSQL("ALTER TABLE playlists ADD COLUMN deviceId TEXT")
                    db.execSQL("ALTER TABLE playlists ADD COLUMN deviceId2 TEXT")
                    db.execSQL("ALTER TABLE playlists ADD COLUMN serialNumber TEXT")
                }
            }

            private val MIGRATION_5_6 = object : Migration(5, 6) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing playlists get NULL in macAddress.
                    db.execSQL("ALTER TABLE playlists ADD COLUMN macAddress TEXT")
                }
            }

            private val MIGRATION_6_7 = object : Migration(6, 7) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Adds the isVod column to the channels table
                    db.execSQL("ALTER TABLE channels ADD COLUMN isVod INTEGER NOT NULL DEFAULT 0")
                }
            }

            private val MIGRATION_7_8 = object : Migration(7, 8) {
                // The composite primary key allows one hidden entry per group per playlist, and ON
                // DELETE CASCADE removes hidden groups when their playlist is deleted.
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Add the streamId column to channels
                    db.execSQL("ALTER TABLE channels ADD COLUMN streamId TEXT")

                    // Create the hidden_groups table if it doesn't exist
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `hidden_groups` (" +
                                "`playlistId` INTEGER NOT NULL, " +
                                "`groupName` TEXT NOT NULL, " +
                                "PRIMARY KEY(`playlistId`, `groupName`), " +
                                "FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE " +
                                ")"
                    )
                }
            }

            // Migration from 8 to 9
            private val MIGRATION_8_9 = object : Migration(8, 9) {
                // Columns not named in the INSERT take their defaults: 0 for groupOrder and
                // catchupDays, NULL for the catchup text columns. Favorites are removed with their
                // playlist through the cascade.
                override fun migrate(db: SupportSQLiteDatabase) {
                    // 1. Create the new favorite_channels table
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `favorite_channels` (" +
                                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                "`playlistId` INTEGER NOT NULL, " +
                                "`streamId` TEXT, " +
                                "`streamUrl` TEXT NOT NULL, " +
                                "`channelName` TEXT NOT NULL, " +
                                "`groupName` TEXT NOT NULL, " +
                                "`groupOrder` INTEGER NOT NULL DEFAULT 0, " +
                                "`number` INTEGER NOT NULL, " +
                                "`logoUrl` TEXT, " +
                                "`tvgId` TEXT, " +
                                "`isVod` INTEGER NOT NULL, " +
                                "`licenseType` TEXT, " +
                                "`licenseKey` TEXT, " +
                                "`userAgent` TEXT, " +
                                "`cookie` TEXT, " +
                                "`manifestType` TEXT, " +
                                "`catchupType` TEXT, " +
                                "`catchupDays` INTEGER NOT NULL DEFAULT 0, " +
                                "`catchupSource` TEXT, " +
                                "FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE " +
                                ")"
                    )

                    // 2. Add index for performance
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_favorite_channels_playlistId` ON `favorite_channels` (`playlistId`)")

                    // 3. Migrate existing data from channels WHERE isFavorite = 1
                    // 'number' gets the placeholder 0 here; MIGRATION_9_10 renumbers it
                    db.execSQL(
                        "\n" +
                                "                    INSERT INTO favorite_channels (playlistId, streamId, streamUrl, channelName, groupName, logoUrl, tvgId, isVod, licenseType, licenseKey, userAgent, cookie, manifestType, number)\n" +
                                "                    SELECT playlistId, streamId, streamUrl, channelName, groupName, logoUrl, tvgId, isVod, licenseType, licenseKey, userAgent, cookie, manifestType, 0\n" +
                                "                    FROM channels WHERE isFavorite = 1\n" +
                                "                "
                    )
                }
            }

            // Migration from 9 to 10
            private val MIGRATION_9_10 = object : Migration(9, 10) {
                // Each row's number becomes the count of rows in the same playlist and type with
                // an id less than or equal to its own, so rows are ranked by id. For example, TV
                // favorites with ids 4, 7 and 9 get numbers 1, 2 and 3, while a VOD favorite with
                // id 8 in the same playlist gets 1.
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Update the 'number' column to be a sequential index (1, 2, 3...)
                    // but only within the same playlist and same channel type (TV or VOD)

                    db.execSQL(
                        "\n" +
                                "                    UPDATE favorite_channels \n" +
                                "                    SET number = (\n" +
                                "                        SELECT COUNT(*) \n" +
                                "                        FROM favorite_channels f2 \n" +
                                "                        WHERE f2.playlistId = favorite_channels.playlistId \n" +
                                "                          AND f2.isVod = favorite_channels.isVod \n" +
                                "                          AND f2.id <= favorite_channels.id\n" +
                                "                    )\n" +
                                "                "
                    )
                }
            }

            /**
             * Returns the single shared database, building it on first use.
             */
            fun getDatabase(context: Context): AppDatabase {
                // Fast path that skips the lock once the instance exists.
                return INSTANCE ?: synchronized(this) {
                    // Another thread may have built it while this one waited for the lock.
                    INSTANCE?.let { return it }
                    // Using applicationContext keeps the singleton from holding an Activity or
                    // another short-lived context.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "xtream_tv_db_v3"
                    )
                        .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10)
                        .fallbackToDestructiveMigration(true)
                        .build()

                    // Published before returning so that later calls take the unlocked fast path.
                    INSTANCE = instance
                    // Becomes the value of the synchronized block, which getDatabase returns.
                    instance
                }
            }
        }
    }
