package com.solvivio.app.ui.quadrant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

/**
 * The live canvas camera. Gestures mutate [view]; the draw loop reads it.
 */
class ChartCamera {
    /**
     * Held in Compose state so that replacing the view or size triggers a recomposition or redraw.
     */
    var view by mutableStateOf(View())
    var size by mutableStateOf(IntSize.Zero)
    // Positions + bubble radii of the drawn bubbles, used for hit-testing.
    val baseCenters = ArrayList<Pair<Float, Float>>()
    /**
     * Indexed in step with baseCenters; hit-testing reads both lists by the same index.
     */
    val baseRadii = ArrayList<Float>()
    fun reset() { view = View() }
}
