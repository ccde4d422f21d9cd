/*
 * Stores one daily quote per date, overwriting any earlier row for that date, and looks one up by
 * date, returning null when none is stored.
 */
package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.DailyQuoteEntity

@Dao
interface DailyQuoteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: DailyQuoteEntity)

    @Query("SELECT * FROM daily_quotes WHERE quoteDate = :date LIMIT 1")
    fun getByDate(date: String): DailyQuoteEntity?
}
