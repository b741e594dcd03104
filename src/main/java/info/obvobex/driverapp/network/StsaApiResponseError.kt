/*
 * One field error: key, name, dirty flag read from is_dirty, message and value.
 */
package info.obvobex.driverapp.network

import com.google.gson.annotations.SerializedName

class StsaApiResponseError(
        val key: String,
        val name: String,
        @SerializedName("is_dirty")
        val isDirty: Boolean,
        val error: String,
        val value: String)
