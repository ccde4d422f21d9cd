/*
 * Defines the app's Room database over seven entity tables, exposes one DAO per table, and hands
 * out a single shared instance per process. getInstance builds the database lazily on first call,
 * using the application context so no caller's Activity is retained. When Room first creates the
 * database file, the onCreate callback runs seedInitialData, which inserts a default user row, one
 * quote and the sample tasks with raw SQL. resetInstanceForTesting closes and drops the shared
 * instance so the next getInstance call opens a fresh one.
 */
package com.pelnolin.allen.study.champ.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelnolin.allen.study.champ.data.SampleData
import com.pelnolin.allen.study.champ.db.dao.CategoryDao
import com.pelnolin.allen.study.champ.db.dao.CompletionDao
import com.pelnolin.allen.study.champ.db.dao.DailyQuoteDao
import com.pelnolin.allen.study.champ.db.dao.SyncTombstoneDao
import com.pelnolin.allen.study.champ.db.dao.TaskDao
import com.pelnolin.allen.study.champ.db.dao.UserStateDao
import com.pelnolin.allen.study.champ.db.dao.WishDao
import com.pelnolin.allen.study.champ.db.entity.CategoryEntity
import com.pelnolin.allen.study.champ.db.entity.CompletionEntity
import com.pelnolin.allen.study.champ.db.entity.DailyQuoteEntity
import com.pelnolin.allen.study.champ.db.entity.SyncTombstoneEntity
import com.pelnolin.allen.study.champ.db.entity.TaskEntity
import com.pelnolin.allen.study.champ.db.entity.UserStateEntity
import com.pelnolin.allen.study.champ.db.entity.WishEntity
import java.io.IOException
import java.time.LocalDate

/**
 * Bumping version without a matching migration makes the destructive fallback below drop and
 * recreate every table, losing stored data.
 */
@Database(
    entities = [
        TaskEntity::class,
        CompletionEntity::class,
        SyncTombstoneEntity::class,
        WishEntity::class,
        UserStateEntity::class,
        CategoryEntity::class,
        DailyQuoteEntity::class
    ],
    version = 6,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun completionDao(): CompletionDao
    abstract fun syncTombstoneDao(): SyncTombstoneDao
    abstract fun wishDao(): WishDao
    abstract fun userStateDao(): UserStateDao
    abstract fun categoryDao(): CategoryDao
    abstract fun dailyQuoteDao(): DailyQuoteDao

    companion object {
        /**
         * Volatile makes a write from inside the synchronized block visible to threads that read
         * instance on the unlocked fast path.
         */
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the outer read skips the lock once built, and the inner
            // re-check stops two threads that both saw null from building two databases.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "studychamp.db"
                )
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // Seeding goes through the raw SupportSQLiteDatabase handle passed to
                            // the callback, so column names in the SQL must match the entity
                            // columns by hand.
                            seedInitialData(db)
                        }
                    })
                    // Schema changes recreate the tables instead of migrating them.
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }

        @Throws(IOException::class)
        fun resetInstanceForTesting() {
            // Closing before clearing releases the open connection, and the next getInstance call
            // then builds a new database from scratch.
            instance?.close()
            instance = null
        }
    }
}

private fun seedInitialData(db: SupportSQLiteDatabase) {
    // The single user_state row uses id 1, a placeholder display name, zero points and streak, and
    // syncStatus "pending"; every other field starts null.
    db.execSQL(
        "INSERT INTO user_state (id, token, userName, userRole, avatarIdx, points, streak, lastCheckIn, avatarUrl, totalPoints, quoteDate, quoteTitle, quoteContent, quotePinyin, quoteSentiment, quoteCharacterBreakdown, quoteExplanation, quoteExample, quoteSource, quoteDetail, quoteImageUrl, quoteSourceModel, syncStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        arrayOf(1, null, "点击登录", "student", 0, 0, 0, null, null, 0, null, null, null, null, null, null, null, null, null, null, null, null, "pending")
    )
    // The quote date is bound as LocalDate.toString text, in ISO form such as 2024-03-01.
    db.execSQL(
        "INSERT INTO daily_quotes (quoteDate, title, content, pinyin, sentiment, characterBreakdown, explanation, example, source, detail, imageUrl, sourceModel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        arrayOf(
            SampleData.quote.date.toString(), SampleData.quote.title, SampleData.quote.content,
            SampleData.quote.pinyin, SampleData.quote.sentiment, SampleData.quote.characterBreakdown,
            SampleData.quote.explanation, SampleData.quote.example, SampleData.quote.source,
            SampleData.quote.detail, SampleData.quote.imageUrl, SampleData.quote.sourceModel
        )
    )
    // Enums are stored by name and times as toString text; a null streak becomes 0; dow joins day
    // names with commas, so [MONDAY, FRIDAY] becomes "MONDAY,FRIDAY"; completedToday stamps
    // completedDate with the date the seed runs.
    SampleData.tasks.forEach { task ->
        db.execSQL(
            "INSERT INTO tasks (id, type, title, subject, est, completedDate, deadline, startTime, endTime, streak, freq, dow, institution, periodStart, periodEnd, syncStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf(
                task.id,
                task.type.name,
                task.title,
                task.subject,
                task.est,
                if (task.completedToday) LocalDate.now().toString() else null,
                task.deadline?.toString(),
                task.startTime?.toString(),
                task.endTime?.toString(),
                task.streak ?: 0,
                task.freq?.name,
                task.dow?.joinToString(",") { it.name },
                task.institution,
                task.periodStart?.toString(),
                task.periodEnd?.toString(),
                "pending"
            )
        )
    }
}
