/*
 * Loads the MateriaDto list from MateriasRepository into one StateFlow of MateriasUiState, once at
 * creation and again on each loadMaterias call. User name and role come from AuthRepository only
 * at creation, with fixed defaults when no user is present.
 */
package com.selbetro.academico.ui.materias

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selbetro.academico.data.repository.AuthRepository
import com.selbetro.academico.data.repository.MateriasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MateriasViewModel(
    private val materiasRepository: MateriasRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        MateriasUiState(
            userName = authRepository.getCurrentUser()?.nombre ?: "Docente",
            userRole = authRepository.getCurrentUser()?.rol ?: "DOCENTE"
        )
    )
    val uiState: StateFlow<MateriasUiState> = _uiState.asStateFlow()

    init { loadMaterias() }

    fun loadMaterias() {
        viewModelScope.launch {
            // Clears any earlier error before the request, so a retry shows only loading; materias
            // keeps its old list meanwhile.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            materiasRepository.getMaterias()
                .onSuccess { lista ->
                    _uiState.value = _uiState.value.copy(isLoading = false, materias = lista)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message ?: "Error al cargar materias"
                    )
                }
        }
    }

    /**
     * Only calls the repository; uiState is left unchanged.
     */
    fun logout() { authRepository.logout() }
}
