package com.solvivio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val bullish = Color(0xFF2E9E5B)
val bearish = Color(0xFFD64545)

/** Bullish above zero, bearish below; otherwise unspecified, so a Text keeps its normal colour. */
fun signColor(v: Double?): Color = when {
    v == null -> Color.Unspecified
    v > 0 -> bullish
    v < 0 -> bearish
    else -> Color.Unspecified
}

private val LightColors = lightColorScheme(
    primary = Color(0xFF2A5BD7),
    secondary = Color(0xFF5A6170),
    tertiary = Color(0xFF8A5A00),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFAFC4FF),
    secondary = Color(0xFFC1C6D6),
    tertiary = Color(0xFFFFB951),
)

/** The app theme: Material 3, light or dark. */
@Composable
fun SolvivioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
