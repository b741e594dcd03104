/*
 * Converts a cached entity to the domain User and an API user to an entity. Arguments are passed
 * by position, so their order must match each constructor.
 */
package info.obvobex.driverapp.data

import info.obvobex.apirepository.model.ApiUser
import info.obvobex.lib.jobs.models.User

internal fun UserEntity.toUser(): User = User(
    id,
    name,
    username,
    email,
    pictureUrl,
    phone,
    mobile,
    groupIds
)

internal fun ApiUser.toUserEntity(): UserEntity = UserEntity(
    id,
    name,
    username,
    email,
    pictureUrl,
    phone,
    mobile,
    groupIds
)
