/*
 * Device table access: a live list sorted by name ignoring case, lookup by id, and a replace that
 * makes the table match a fetched list.
 */
package com.renrevio.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    @Query("SELECT * FROM device ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<DeviceEntity>>

    @Query("SELECT * FROM device WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): DeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(devices: List<DeviceEntity>)

    @Query("DELETE FROM device WHERE id NOT IN (:keepIds)")
    suspend fun deleteMissing(keepIds: List<String>)

    @Query("DELETE FROM device")
    suspend fun deleteAll()

    /**
     * Upsert then delete absent ids, in one transaction: stored {a,b,c} replaced with {b,d} leaves
     * {b,d}; an empty list takes the plain delete instead.
     */
    @Transaction
    suspend fun replaceAll(devices: List<DeviceEntity>) {
        if (devices.isEmpty()) {
            deleteAll()
            return
        }
        upsertAll(devices)
        deleteMissing(devices.map { it.id })
    }
}
