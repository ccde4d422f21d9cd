package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.WishEntity

@Dao
interface WishDao {
    /**
     * REPLACE rewrites the whole row, including syncStatus, with the values given.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(wish: WishEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(wishes: List<WishEntity>)

    /**
     * Soft-deleted wishes stay in the table but are hidden here.
     */
    @Query("SELECT * FROM wishes WHERE syncStatus != 'deleted'")
    fun getAll(): List<WishEntity>

    /**
     * Deleted rows are included so their removal can still be pushed.
     */
    @Query("SELECT * FROM wishes WHERE syncStatus = 'pending' OR syncStatus = 'deleted'")
    fun getPendingSync(): List<WishEntity>

    /**
     * A row deleted after it was sent keeps its 'deleted' flag, so it stays hidden.
     */
    @Query("UPDATE wishes SET syncStatus = 'synced' WHERE id IN (:ids) AND syncStatus != 'deleted'")
    fun markSynced(ids: List<String>)

    /**
     * Hard delete of every row, unlike the flagging deleteById.
     */
    @Query("DELETE FROM wishes")
    fun deleteAll()

    // Soft delete: the row is only flagged so the removal can be synced
    @Query("UPDATE wishes SET syncStatus = 'deleted' WHERE id = :id")
    fun deleteById(id: String)
}
