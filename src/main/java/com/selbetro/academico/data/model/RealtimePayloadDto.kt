/*
 * Models a realtime message with a required event name, an optional timestamp string, and data
 * left as an untyped JsonElement.
 */
package com.selbetro.academico.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class RealtimePayloadDto(
    @SerializedName("event")     val event    : String,
    @SerializedName("data")      val data     : JsonElement? = null,
    @SerializedName("timestamp") val timestamp: String? = null
)
