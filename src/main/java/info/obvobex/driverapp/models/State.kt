package info.obvobex.driverapp.models

import com.google.gson.annotations.SerializedName

/**
 * Gson reads vehicleCount from the JSON key vehicle_count; other names match.
 */
data class State(
    val id: Long,
    val name: String,
    val color: String,
    @SerializedName("vehicle_count")
    val vehicleCount: Int
)
