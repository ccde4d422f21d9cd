/*
 * Keeps tombstones, markers of removed entities grouped by entity type. It reads all of one type
 * and clears those whose ids are given.
 */
package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.SyncTombstoneEntity

@Dao
interface SyncTombstoneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(tombstone: SyncTombstoneEntity)

    @Query("SELECT * FROM sync_tombstones WHERE entityType = :entityType")
    fun getByType(entityType: String): List<SyncTombstoneEntity>

    /**
     * A row is deleted only when both its type and its id match, so the same id under another type
     * stays.
     */
    @Query("DELETE FROM sync_tombstones WHERE entityType = :entityType AND entityId IN (:entityIds)")
    fun deleteByTypeAndIds(entityType: String, entityIds: List<String>)
}
