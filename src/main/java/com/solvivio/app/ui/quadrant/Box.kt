package com.solvivio.app.ui.quadrant

// A labelled drawing box in canvas coordinates.
internal data class Box(val x0: Float, val y0: Float, val x1: Float, val y1: Float) {
    /**
     * Strict comparisons, so boxes that only share an edge do not count as overlapping.
     */
    fun overlaps(o: Box) = x0 < o.x1 && x1 > o.x0 && y0 < o.y1 && y1 > o.y0
}
