/*
 * Another destination without arguments, so a single serializable object instance stands for it.
 */
package com.selbetro.academico.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object MateriasDestination
