package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.TaskEntity

@Dao
interface TaskDao {
    /**
     * REPLACE rewrites the whole row, including syncStatus, with the values given.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(task: TaskEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(tasks: List<TaskEntity>)

    /**
     * Soft-deleted rows stay in the table but are hidden here.
     */
    @Query("SELECT * FROM tasks WHERE syncStatus != 'deleted'")
    fun getAll(): List<TaskEntity>

    @Query("UPDATE tasks SET completedDate = :date WHERE id = :id")
    fun setCompletedDate(id: String, date: String?)

    /**
     * Deleted rows are included so their removal can still be pushed.
     */
    @Query("SELECT * FROM tasks WHERE syncStatus = 'pending' OR syncStatus = 'deleted'")
    fun getPendingSync(): List<TaskEntity>

    /**
     * A row deleted after it was sent keeps its 'deleted' flag, so it stays hidden.
     */
    @Query("UPDATE tasks SET syncStatus = 'synced' WHERE id IN (:ids) AND syncStatus != 'deleted'")
    fun markSynced(ids: List<String>)

    /**
     * Hard delete of every row, unlike the flagging deleteById.
     */
    @Query("DELETE FROM tasks")
    fun deleteAll()

    @Query("UPDATE tasks SET syncStatus = :syncStatus WHERE id = :id")
    fun setSyncStatus(id: String, syncStatus: String)

    // Soft delete: the row is only flagged so the removal can be synced
    @Query("UPDATE tasks SET syncStatus = 'deleted' WHERE id = :id")
    fun deleteById(id: String)
}
