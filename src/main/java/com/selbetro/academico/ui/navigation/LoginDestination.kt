/*
 * Marks a destination that carries no arguments, as one serializable singleton object.
 */
package com.selbetro.academico.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object LoginDestination
