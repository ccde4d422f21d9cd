/*
 * Holds one user state row, saved by overwrite, read and marked synced through the fixed id 1, and
 * cleared wholesale.
 */
package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.UserStateEntity

@Dao
interface UserStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(state: UserStateEntity)

    /**
     * Only id 1 is read, so a state saved under another id is never returned.
     */
    @Query("SELECT * FROM user_state WHERE id = 1 LIMIT 1")
    fun get(): UserStateEntity?

    @Query("DELETE FROM user_state")
    fun clear()

    /**
     * Marks the state synced once it has been pushed.
     */
    @Query("UPDATE user_state SET syncStatus = 'synced' WHERE id = 1")
    fun markSynced()
}
