package info.obvobex.lib.pois.network

import com.google.gson.annotations.SerializedName

/**
 * A place as the server sends it (`/api/pois`). Every field has a default, so Gson builds it
 * through the no-arg constructor and a missing key keeps its default.
 */
data class ApiPoi(
    val id: Long = 0,
    val name: String = "",
    @SerializedName("y")
    val latitude: Double = 0.0,
    @SerializedName("x")
    val longitude: Double = 0.0,
    val radius: Double = 10.0,
    @SerializedName("is_round")
    val isRound: Int = 1,
    @SerializedName("group_id")
    val groupId: Long = 0,
    val corners: String = "",
    val area: Double = 0.0,
    val deactivated: Int = 0,
    @SerializedName("remote_id")
    val remoteId: String? = null,
    @SerializedName("c")
    val sensorId: String? = null,
    @SerializedName("uaa")
    val validForAllAreas: Boolean = true,
    val groupIdRemote: String? = null,
    val isVisible: Boolean = true,
    val contact: String? = null,
    @SerializedName("use_as_address")
    val useAsAddress: Boolean? = null,
)
