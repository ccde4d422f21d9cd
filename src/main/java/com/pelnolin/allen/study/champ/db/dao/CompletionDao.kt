/*
 * Room data access for completions, rows keyed by task id and date that record a task done on that
 * day. Rows are inserted, checked, deleted and counted over a date range joined to tasks.
 */
package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.CompletionEntity

@Dao
interface CompletionDao {
    /**
     * A second mark for the same task and date overwrites the first instead of raising a
     * constraint error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(completion: CompletionEntity)

    @Query("DELETE FROM completions WHERE taskId = :taskId AND date = :date")
    fun delete(taskId: String, date: String)

    /**
     * At most one row is selected, so the result depends only on whether the pair exists.
     */
    @Query("SELECT 1 FROM completions WHERE taskId = :taskId AND date = :date LIMIT 1")
    fun isCompleted(taskId: String, date: String): Boolean

    @Query("DELETE FROM completions WHERE taskId = :taskId")
    fun deleteAllForTask(taskId: String)

    @Query("SELECT * FROM completions")
    fun getAll(): List<CompletionEntity>

    @Query("SELECT DISTINCT taskId FROM completions WHERE date = :date")
    fun getCompletedTaskIds(date: String): List<String>

    /** Returns completion counts grouped by task type for completions in [startDate, endDate]. */
    @Query(
        """
        SELECT t.type AS type, COUNT(*) AS count
        FROM completions c
        INNER JOIN tasks t ON c.taskId = t.id
        WHERE c.date >= :startDate AND c.date <= :endDate
        GROUP BY t.type
        """
    )
    /**
     * Dates compare as strings, inclusive at both ends. The inner join drops completions with no
     * task row, but soft-deleted tasks still have rows and are counted.
     */
    fun getTaskTypeCountsBetween(startDate: String, endDate: String): List<TaskTypeCountRow>
}
