/*
 * Room entity row for the states table; Gson reads vehicleCount from the JSON key vehicle_count.
 */
package info.obvobex.driverapp.models

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity(tableName = "states")
data class State(
    @PrimaryKey
    val id: Long,
    val name: String,
    val color: String,
    @SerializedName("vehicle_count")
    val vehicleCount: Int
)
