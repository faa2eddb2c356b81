/*
 * Reply with a success flag and an optional lastUpdated string, mapped from matching JSON field
 * names.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class RealtimeVersionResponse(
    @SerializedName("success")     val success: Boolean,
    @SerializedName("lastUpdated") val lastUpdated: String? = null
)
