/*
 * Server reply holding a success flag and an optional error message.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName

data class GenericApiResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null
)
