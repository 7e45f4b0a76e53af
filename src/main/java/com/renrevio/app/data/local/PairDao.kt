/*
 * Pair table access in the same shape as the device table: an unordered live list and a
 * transactional replace that makes stored pairs equal a given list.
 */
package com.renrevio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PairDao {
    @Query("SELECT * FROM pair")
    fun observeAll(): Flow<List<PairEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(pairs: List<PairEntity>)

    @Query("DELETE FROM pair WHERE id NOT IN (:keepIds)")
    suspend fun deleteMissing(keepIds: List<String>)

    @Query("DELETE FROM pair")
    suspend fun deleteAll()

    /**
     * Matching ids are overwritten and all other ids deleted; an empty list clears every pair.
     */
    @Transaction
    suspend fun replaceAll(pairs: List<PairEntity>) {
        if (pairs.isEmpty()) {
            deleteAll()
            return
        }
        upsertAll(pairs)
        deleteMissing(pairs.map { it.id })
    }
}
