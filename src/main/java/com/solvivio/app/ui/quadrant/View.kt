/*
 * Holds a scale factor and x/y offsets, defaulting to no change.
 */
package com.solvivio.app.ui.quadrant

data class View(val scale: Float = 1f, val dx: Float = 0f, val dy: Float = 0f)
