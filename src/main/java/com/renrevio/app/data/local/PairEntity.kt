/*
 * Pair table row keyed by id, holding two strings, deviceA and deviceB.
 */
package com.renrevio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pair")
data class PairEntity(
    @PrimaryKey val id: String,
    val deviceA: String,
    val deviceB: String
)
