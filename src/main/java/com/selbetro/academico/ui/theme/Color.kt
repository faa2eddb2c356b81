/*
 * Fixed colour constants for the Compose screens: a dark navy surface, card and border, three text
 * shades from primary to muted, four accent colours, and three dark tinted backgrounds for status
 * areas.
 */
package com.selbetro.academico.ui.theme

import androidx.compose.ui.graphics.Color

// Navy palette of the app (res/values/colors.xml holds the same accents for the window theme).
val navySurface = Color(0xFF0B1426)
val navyCard = Color(0xFF13203A)
val navyCardBorder = Color(0xFF24365A)

val textPrimary = Color(0xFFF1F5F9)
val textSecondary = Color(0xFF94A3B8)
val textMuted = Color(0xFF64748B)

val accentBlue = Color(0xFF60A5FA)
val accentEmerald = Color(0xFF10B981)
val accentGold = Color(0xFFF5B942)
val accentRose = Color(0xFFF43F5E)

val emeraldBg = Color(0xFF0F3B2E)
val amberBg = Color(0xFF3D2E0C)
val roseBg = Color(0xFF3F1521)
