/*
 * Shows the teacher's materias from MateriasViewModel's uiState: the signed-in name and role in
 * the top bar, a spinner while loading, an error row with a retry, and one card per materia. A
 * card tap hands its MateriaDto to onMateriaClick. The sign-out button always runs
 * viewModel.logout() before the caller's onLogout(). Cards reuse AsistenciaUiState only to turn
 * diasClase into day names, so the names here match the ones the Asistencia screen prints.
 */
package com.selbetro.academico.ui.materias

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbetro.academico.R
import com.selbetro.academico.data.model.MateriaDto
import com.selbetro.academico.ui.asistencia.AsistenciaUiState
import com.selbetro.academico.ui.theme.accentBlue
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.accentRose
import com.selbetro.academico.ui.theme.navyCard
import com.selbetro.academico.ui.theme.navySurface
import com.selbetro.academico.ui.theme.textPrimary
import com.selbetro.academico.ui.theme.textSecondary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MateriasScreen(
    viewModel: MateriasViewModel,
    onMateriaClick: (MateriaDto) -> Unit,
    onLogout: () -> Unit
) {
    // collectAsState recomposes the screen on each emission, and every branch below reads the same
    // snapshot of the state.
    val state by viewModel.uiState.collectAsState()

    Scaffold(
        containerColor = navySurface,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.materias_title), color = textPrimary, fontWeight = FontWeight.Bold)
                        // With userName "María Pérez" and userRole "DOCENTE" the subtitle reads
                        // "María Pérez · DOCENTE".
                        Text("${state.userName} · ${state.userRole}", color = textSecondary, fontSize = 12.sp)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        viewModel.logout()
                        onLogout()
                    }) {
                        // "Cerrar sesión" is the button's accessibility label, and it is also the
                        // handle the UI tests use to find the button.
                        Icon(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", tint = accentRose)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = navyCard)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Loading, error and the list are separate items, not alternatives, so the spinner,
            // the error row and any materias already loaded can all show at the same time.
            if (state.isLoading) item { CircularProgressIndicator(color = accentGold) }
            // The error row stays on screen for as long as state.error is non-null; Reintentar
            // calls loadMaterias again directly.
            state.error?.let { error ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(error, color = accentRose, fontSize = 13.sp)
                        Button(
                            onClick = viewModel::loadMaterias,
                            colors = ButtonDefaults.buttonColors(containerColor = accentGold, contentColor = Color.Black)
                        ) { Text("Reintentar") }
                    }
                }
            }
            // The key keeps each card's identity across reloads; LazyColumn requires keys to be
            // unique, so two materias with the same id would make it throw.
            items(state.materias, key = { it.id }) { materia ->
                MateriaCard(materia) { onMateriaClick(materia) }
            }
        }
    }
}

@Composable
private fun MateriaCard(materia: MateriaDto, onClick: () -> Unit) {
    // The whole card is the tap target; there is no separate button.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = navyCard)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null seccion leaves only the codigo; codigo "INF-101" with seccion "A" gives
            // "INF-101 · Sección A".
            Text(materia.codigo + (materia.seccion?.let { " · Sección $it" } ?: ""), color = accentGold, fontSize = 12.sp)
            Text(materia.nombre, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Here a throwaway AsistenciaUiState with only diasClase set supplies the day names;
            // diasClase [1, 3] with 18:00 and 20:00 prints "18:00 - 20:00 · Lunes, Miércoles".
            Text(
                "${materia.horaInicio} - ${materia.horaFin} · ${AsistenciaUiState(diasClase = materia.diasClase).diasClaseNombres}",
                color = textSecondary,
                fontSize = 12.sp
            )
            // The label of the attendance mode, e.g. "Doble Llamada (H1 / H2)".
            Text(materia.modoAsistenciaEnum.label, color = accentBlue, fontSize = 12.sp)
        }
    }
}
