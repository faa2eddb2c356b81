/*
 * Draws a back-arrow button that calls the supplied onNavigateBack lambda when tapped, using the
 * auto-mirrored icon so it flips in right-to-left layouts.
 */
package com.selbetro.academico.ui.asistencia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.selbetro.academico.ui.theme.textPrimary

@Composable
internal fun AsistenciaNavigationIcon(
    onNavigateBack: () -> Unit
) {

    IconButton(onClick = onNavigateBack) {

        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            null,
            tint = textPrimary
        )
    }
}
