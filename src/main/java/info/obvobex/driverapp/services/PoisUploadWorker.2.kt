package info.obvobex.driverapp.services

import info.obvobex.lib.pois.data.PoiEntity
import info.obvobex.lib.pois.network.ApiPoi

// A missing server id or group id is sent as -1
fun PoiEntity.toApiPoi() = ApiPoi(
    id = serverId ?: -1,
    name = name,
    longitude = longitude,
    latitude = latitude,
    dimensions = 0,
    radius = radius,
    is_radius_circular = if (isRound) 1 else 0,
    contact = contact,
    corners = corners,
    area = area,
    user_group_id = serverGroupId ?: -1,
    icon_name = remoteId,
    use_as_address = useAsAddress,
)
