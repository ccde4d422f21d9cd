/*
 * Room row marking a removed entity by type and id, keyed by tombstoneKey.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_tombstones")
data class SyncTombstoneEntity(
    @PrimaryKey
    val tombstoneKey: String,
    val entityType: String,
    val entityId: String,
)
