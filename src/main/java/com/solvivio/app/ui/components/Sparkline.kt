/*
 * Draws a one-colour polyline of the values in the theme's primary colour, stretched across the
 * canvas width and scaled between their minimum and maximum.
 */
package com.solvivio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

/** A small line of [values], scaled to fill the box; fewer than two values draw nothing. */
@Composable
fun Sparkline(values: List<Double>, modifier: Modifier) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        if (values.size < 2) return@Canvas
        val lo = values.min()
        val span = (values.max() - lo).takeIf { it > 0 } ?: 1.0
        val stroke = 1.5f * density
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * size.width / (values.size - 1)
            // Half a stroke is kept at top and bottom so the line isn't clipped; a flat series
            // (span 0, so 1.0) sits at the bottom.
            val y = (stroke / 2 + (1 - (v - lo) / span) * (size.height - stroke)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = stroke))
    }
}
