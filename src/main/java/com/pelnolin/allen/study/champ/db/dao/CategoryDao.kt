/*
 * Room data access for the categories table, where rows are read and bulk-deleted per type string
 * and single rows removed by id.
 */
package com.pelnolin.allen.study.champ.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelnolin.allen.study.champ.db.entity.CategoryEntity

@Dao
interface CategoryDao {
    /**
     * A category whose id already exists is overwritten by the new row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(categories: List<CategoryEntity>)

    @Query("SELECT * FROM categories WHERE type = :type")
    fun getAllByType(type: String): List<CategoryEntity>

    @Query("DELETE FROM categories WHERE type = :type")
    fun deleteAllByType(type: String)

    @Query("DELETE FROM categories WHERE id = :id")
    fun deleteById(id: String)
}
