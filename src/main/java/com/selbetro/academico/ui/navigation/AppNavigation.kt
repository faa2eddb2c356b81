/*
 * Builds the app's navigation graph with three screens: login, the list of materias and the
 * attendance screen for one materia. The start screen depends on whether the auth repository
 * reports a logged-in user. Every view model is built by hand from repositories held by the shared
 * AcademicoApp instance. Login success and logout each swap screens and clear the one they leave
 * from the back stack. A selected materia reaches the attendance screen as route arguments, with
 * its class days sent as a JSON string.
 */
package com.selbetro.academico.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selbetro.academico.AcademicoApp
import com.selbetro.academico.ui.asistencia.AsistenciaScreen
import com.selbetro.academico.ui.asistencia.AsistenciaViewModel
import com.selbetro.academico.ui.login.LoginScreen
import com.selbetro.academico.ui.login.LoginViewModel
import com.selbetro.academico.ui.materias.MateriasScreen
import com.selbetro.academico.ui.materias.MateriasViewModel

@Composable
fun AppNavigation(
    navController: NavHostController,
    app: AcademicoApp = AcademicoApp.getInstance()
) {
    // The login check runs when this composable is composed, and NavHost uses the result as its
    // first screen.
    val startDestination: Any = if (app.authRepository.isLoggedIn()) MateriasDestination else LoginDestination

    NavHost(navController = navController, startDestination = startDestination) {

        // ── Login ────────────────────────────────────────────────────────────
        composable<LoginDestination> {
            // remember keeps the same view model across recompositions of this entry, so the
            // screen state is not rebuilt on every redraw.
            val vm = remember {
                LoginViewModel(app.authRepository, app.preferencesManager)
            }
            LoginScreen(
                viewModel = vm,
                onLoginSuccess = {
                    navController.navigate(MateriasDestination) {
                        // Popping LoginDestination inclusively removes it from the back stack, so
                        // pressing back on Materias does not return to login.
                        popUpTo(LoginDestination) { inclusive = true }
                    }
                }
            )
        }

        // ── Materias ─────────────────────────────────────────────────────────
        composable<MateriasDestination> {
            val vm = remember {
                MateriasViewModel(app.materiasRepository, app.authRepository)
            }
            MateriasScreen(
                viewModel = vm,
                onMateriaClick = { materia ->
                    navController.navigate(
                        AsistenciaDestination(
                            materiaId     = materia.id,
                            codigo        = materia.codigo,
                            nombre        = materia.nombre,
                            modoAsistencia = materia.modoAsistencia,
                            diasClaseJson = Gson().toJson(materia.diasClase),
                            horaInicio    = materia.horaInicio,
                            horaFin       = materia.horaFin
                        )
                    )
                },
                onLogout = {
                    navController.navigate(LoginDestination) {
                        // After logout, Materias is cleared the same way, so back from login
                        // cannot reopen the logged-out list.
                        popUpTo(MateriasDestination) { inclusive = true }
                    }
                }
            )
        }

        // ── Asistencia ───────────────────────────────────────────────────────
        composable<AsistenciaDestination> { backStack ->
            val dest = backStack.toRoute<AsistenciaDestination>()
            // TypeToken keeps the generic element type that erasure would drop, so Gson reads the
            // JSON as a List<Int>.
            val diasListType = object : TypeToken<List<Int>>() {}.type
            val diasClase: List<Int> = try {
                // A null result or any parse exception falls back to listOf(5). For example,
                // "[1,3]" yields [1, 3], while malformed JSON yields [5].
                Gson().fromJson(dest.diasClaseJson, diasListType) ?: listOf(5)
            } catch (_: Exception) { listOf(5) }

            // The view model is keyed on materiaId, so opening a different materia builds a new
            // one. diasClase is reparsed on each recomposition but is only used when the view
            // model is first created.
            val vm = remember(dest.materiaId) {
                AsistenciaViewModel(
                    materiaId            = dest.materiaId,
                    codigo               = dest.codigo,
                    nombre               = dest.nombre,
                    modoAsistencia       = dest.modoAsistencia,
                    diasClase            = diasClase,
                    horaInicio           = dest.horaInicio,
                    horaFin              = dest.horaFin,
                    asistenciaRepository = app.asistenciaRepository,
                    authRepository       = app.authRepository
                )
            }
            // Going back pops this entry and returns to the Materias screen below it.
            AsistenciaScreen(
                viewModel = vm,
                onBack    = { navController.popBackStack() }
            )
        }
    }
}
