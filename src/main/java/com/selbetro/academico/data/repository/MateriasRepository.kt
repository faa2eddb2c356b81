/*
 * Loads the subject list from the remote API on the IO dispatcher and returns a Result instead of
 * throwing.
 */
package com.selbetro.academico.data.repository

import com.selbetro.academico.data.api.RetrofitProvider
import com.selbetro.academico.data.model.MateriaDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MateriasRepository(
    private val retrofitProvider: RetrofitProvider
) {
    suspend fun getMaterias(): Result<List<MateriaDto>> = withContext(Dispatchers.IO) {
        try {
            val response = retrofitProvider.api.getMaterias()
            if (response.isSuccessful && response.body()?.success == true) {
                // If the reply succeeds but has no data, the result is an empty list rather than a
                // failure.
                Result.success(response.body()?.data ?: emptyList())
            } else {
                // The raw error body is not read here, so a reply without a parsed error field
                // gets the fixed message.
                val error = response.body()?.error ?: "Error al cargar materias"
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
