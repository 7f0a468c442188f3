/*
 * Draws tickers as bubbles on a sentiment (x) versus popularity (y) plane, with bubble size from
 * mentions and colour from heat, plus a details card for the tapped bubble. QuadrantScreen
 * collects the view model's state and keeps one ChartCamera that both the chart and the card use.
 * The chart writes the camera's size, base centres and radii on each draw, and pinch and
 * double-tap gestures change its view. Taps are hit-tested against the positions from the last
 * draw and sent to the view model as a symbol plus its pile. The card's zoom-in button reads the
 * camera's base geometry, so the chart must have drawn at least once before it.
 */
package com.solvivio.app.ui.quadrant

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.TickerRow
import com.solvivio.app.data.windowPhrase
import com.solvivio.app.ui.components.ErrorState
import com.solvivio.app.ui.components.MetricGrid
import com.solvivio.app.ui.components.metricsFor
import com.solvivio.app.ui.theme.bearish
import com.solvivio.app.ui.theme.bullish
import kotlin.math.abs
import kotlin.math.ceil

// Plot padding around the chart area (room for the axis labels).
private val PadL = 34.dp
private val PadR = 10.dp
private val PadT = 18.dp
/**
 * The bottom pad holds the x-axis labels drawn 4 px below the plot, and the left pad holds the y
 * labels drawn to its left; the top pad holds the corner labels drawn at y = 2.
 */
private val PadB = 22.dp

/**
 * Stacks a loading bar, an error or usage hint, the chart and, while something is selected, the
 * selection card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuadrantScreen(
    onOpenTicker: (String) -> Unit,
    vm: QuadrantViewModel = viewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val tickers = state.tickers
    val selected = state.selected
    // selectedRow() reads the view model directly, so it is keyed on selected and tickers; a new
    // selection or a data refresh looks the row up again.
    val row = remember(selected, tickers) { vm.selectedRow() }

    // The camera outlives recompositions, so zoom and pan persist across state updates and
    // refreshes until reset.
    val camera = remember { ChartCamera() }
    val density = LocalDensity.current
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Quadrant") }, actions = {
                WindowPicker(state.window) { vm.setWindow(it) }
                RefreshAction(vm::refresh)
            })
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The bar sits above the content and does not replace it, so a refresh keeps the
            // current chart visible.
            if (state.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // An error only hides the chart when there are no tickers to show; with data already
            // loaded the error is not shown and the older chart stays up. return@Column skips the
            // hint, chart and card.
            if (state.error != null && state.tickers.isEmpty()) {
                ErrorState(state.error!!) { vm.refresh() }
                return@Column
            }
            Text(
                "size = mentions in ${windowPhrase(state.window)} · colour = heat · pinch to zoom, tap a bubble",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // weight(1f) gives the chart all the height left after the hint and the card.
            QuadrantChart(
                tickers = tickers,
                selected = selected,
                camera = camera,
                onSelect = vm::select,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // While the pile is zoomed the card's button zooms out. Otherwise, zooming in takes
            // the plot size from camera.size minus the pads (the same sums the chart uses), maps
            // the pile's symbols to ticker indices and drops any not found, then fits those
            // bubbles with focusOn on the unzoomed base geometry and clamps the result. The 1.01
            // threshold counts a scale barely above 1 as unzoomed.
            if (row != null) {
                SelectionCard(
                    row = row, cluster = state.cluster,
                    zoomed = camera.view.scale > 1.01f,
                    onPick = vm::selectInCluster,
                    onZoomIn = {
                        Analytics.event("zoom_pile", "size" to state.cluster.size)
                        val w = camera.size.width - with(density) { (PadL + PadR).toPx() }
                        val h = camera.size.height - with(density) { (PadT + PadB).toPx() }
                        val idx = state.cluster.mapNotNull { s -> state.tickers.indexOfFirst { it.symbol == s }.takeIf { it >= 0 } }
                        camera.view = focusOn(idx, camera.baseCenters, camera.baseRadii, w, h).clamped(w, h)
                    },
                    onZoomOut = { camera.reset() },
                    onOpen = { onOpenTicker(row.symbol) },
                    onClose = { vm.select(null) },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WindowPicker(window: String, onPick: (String) -> Unit) {
    // A segment shows as selected only on exact string equality, so a window outside these three
    // leaves none selected.
    val options = listOf("24h", "7d", "30d")
    SingleChoiceSegmentedButtonRow(Modifier.padding(end = 12.dp).height(34.dp)) {
        options.forEachIndexed { i, w ->
            SegmentedButton(
                selected = w == window, onClick = { onPick(w) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
                icon = {},
                label = { Text(windowLabel(w)) },
            )
        }
    }
}

@Composable
private fun RefreshAction(onRefresh: () -> Unit) {
    IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
}

/** The window picker's text for a window token, e.g. "24h". */
private fun windowLabel(window: String): String = window

/** The pile's zoom button: zoom out when zoomed in, else zoom in. */
private fun zoomLabel(zoomed: Boolean): String = if (zoomed) "Zoom out" else "Zoom in"

/** Details of the selected ticker, with the other tickers piled under it. */
@Composable
private fun SelectionCard(
    row: TickerRow,
    cluster: List<String>,
    zoomed: Boolean,
    onPick: (String) -> Unit,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(row.symbol, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.padding(horizontal = 4.dp))
                // A missing name shows as empty, and weight(1f) lets the name take the spare width
                // and end in an ellipsis, keeping Open and Dismiss at the right edge.
                Text(
                    row.name.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onOpen) { Text("Open") }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Dismiss") }
            }
            // The other tickers in the tapped pile.
            if (cluster.size > 1) {
                // This row only appears when the pile holds more than the tapped ticker.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "In this pile", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.weight(1f))
                    // One zoomed flag picks both the handler and the label, so the button's text
                    // always matches its action.
                    TextButton(onClick = if (zoomed) onZoomOut else onZoomIn) { Text(zoomLabel(zoomed)) }
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(end = 8.dp),
                ) {
                    // Symbols are the item keys, so the pile list must hold each symbol only once.
                    items(cluster, key = { it }) { sym ->
                        InputChip(
                            selected = sym == row.symbol,
                            onClick = { onPick(sym) },
                            label = { Text(sym) },
                        )
                    }
                }
            }
            // The metric grid shows whether or not there is a pile.
            MetricGrid(metricsFor(row), Modifier.padding(top = 8.dp, end = 8.dp))
        }
    }
}

/** Neutral → bearish/bullish ramp by the heat's position within the bound. */
private val HeatNeutral = Color(0xFFD9B23A)

/**
 * Negative positions blend from neutral toward bearish by their magnitude, and zero or positive
 * ones toward bullish; for example t = -0.5 gives the colour halfway between neutral and bearish.
 */
private fun heatColor(heat: Double, bound: Double): Color {
    val t = heatPosition(heat, bound)
    return if (t < 0f) lerp(HeatNeutral, bearish, -t) else lerp(HeatNeutral, bullish, t)
}

// ---- Chart -------------------------------------------------------------------

@Composable
fun QuadrantChart(
    tickers: List<TickerRow>,
    selected: String?,
    camera: ChartCamera,
    onSelect: (String?, List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current

    val textMeasurer = rememberTextMeasurer()

    val scheme = MaterialTheme.colorScheme
    val labelStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 11.sp)
    val axisStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 10.sp)
    val cornerStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    // Axis ranges, bubble size reference and heat bound, recomputed when the tickers change.
    val xr = remember(tickers) { sentimentRange(tickers.map { it.sentiment }) }
    // Each range is a pair whose first and second parts act as the axis minimum and maximum in the
    // mapping below.
    val yr = remember(tickers) { popularityRange(tickers.map { it.popularity }) }
    // bubbleDp sizes each bubble against this 90th-percentile mention count rather than the
    // maximum.
    val sizeRef = remember(tickers) { percentile(tickers.map { it.mentions }, 90) }
    // The heat bound is never below 0.35: with a largest |heat| of 0.2 it stays 0.35, with 0.8 it
    // becomes 0.8, and with no tickers it falls back to 0.35.
    val bound = remember(tickers) { maxOf(0.35, tickers.maxOfOrNull { abs(it.heat) } ?: 0.35) }
    // Last-drawn bubble centres and radii (screen px), refilled on each draw for hit testing.
    val centers = remember { ArrayList<Pair<Float, Float>>() }
    // centers and radii line up index-for-index with tickers and are filled during drawing; taps
    // read whatever the last frame drew, and before the first draw they are empty.
    val radii = remember { ArrayList<Float>() }

    // The hit slop is 8 dp in px; pile grouping uses half of it.
    val slopPx = with(density) { 8.dp.toPx() }
    val padLPx = with(density) { PadL.toPx() }
    val padRPx = with(density) { PadR.toPx() }
    val padTPx = with(density) { PadT.toPx() }
    val padBPx = with(density) { PadB.toPx() }

    Canvas(
        modifier = modifier.onSizeChanged { camera.size = it }
            .pointerInput(Unit) {
                // This detector is keyed on Unit and never restarts, while the tap detector below
                // is keyed on tickers so its lambda always indexes the current list.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    // Pinch around the fingers (detectTransformGestures centroid,
                    // offsets rebased from the canvas's top-left to its centre).
                    val w = size.width - padLPx - padRPx
                    val h = size.height - padTPx - padBPx
                    // cx, cy are the plot centre, the same point the draw pass scales around, so
                    // the rebased centroid keeps the content under the fingers fixed while
                    // zooming.
                    val cx = padLPx + (size.width - padLPx - padRPx) / 2f
                    val cy = padTPx + (size.height - padTPx - padBPx) / 2f
                    camera.view = camera.view.pinched(zoom, centroid.x - cx, centroid.y - cy, pan.x, pan.y)
                        .clamped(w, h)
                }
            }
            .pointerInput(tickers) {
                // A double tap returns the camera to its unzoomed view; a plain tap selects a
                // bubble or clears the selection.
                detectTapGestures(
                    onDoubleTap = { camera.reset() },
                    onTap = { off ->
                        // Bubbles are clipped to the plot, so a tap in the axis margins hits none.
                        val inPlot = off.x in padLPx..(size.width - padRPx) && off.y in padTPx..(size.height - padBPx)
                        val i = if (inPlot) hitTest(off.x, off.y, centers, radii, slopPx) else null
                        if (i != null) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onSelect(
                            if (i != null) tickers[i].symbol else null,
                            // Every ticker piled together with the tapped bubble.
                            if (i != null) {
                                // clusterOf returns ticker indices, turned into symbols here;
                                // tapping empty space sends a null symbol with an empty pile.
                                clusterOf(i, centers, radii, slopPx / 2).map { tickers[it].symbol }
                            } else emptyList(),
                        )
                    },
                )
            },
    ) {
        // Same plot size and centre as in the gesture handler, so both share one coordinate frame.
        val w = size.width - padLPx - padRPx
        val h = size.height - padTPx - padBPx
        val view = camera.view
        val cx = padLPx + w / 2f
        val cy = padTPx + h / 2f

        // Unzoomed offset of a value from the plot centre.
        fun bx(v: Double): Float = (padLPx + (v - xr.first) / (xr.second - xr.first) * w - cx).toFloat()
        // These map the range minimum to -w/2 and the maximum to +w/2 from the centre; y is
        // flipped so higher popularity sits higher. With yr = (0, 2), v = 2 gives padT - cy =
        // -h/2, the top edge.
        fun by(v: Double): Float = (padTPx + (1 - (v - yr.first) / (yr.second - yr.first)) * h - cy).toFloat()

        // Screen position under the camera's zoom and pan.
        fun screenX(v: Double): Float = bx(v) * view.scale + cx + view.dx
        // Offsets from the centre are multiplied by scale and then panned; with bx = 50, scale 2,
        // cx = 200 and dx = 10, screenX = 310.
        fun screenY(v: Double): Float = by(v) * view.scale + cy + view.dy

        // Gridlines + axis labels in transformed space, skipped outside the plot.
        val grid = scheme.outlineVariant
        // Finer popularity lines once zoomed past 2× so a second decimal shows.
        val yStep = if (view.scale >= 2f) 0.25 else 0.5
        // The first gridline is the smallest multiple of yStep at or above the range minimum, e.g.
        // 0.3 with step 0.5 gives 0.5. Steps of 0.25 and 0.5 are exact in binary, so repeated
        // adding does not drift.
        var v = ceil(yr.first / yStep) * yStep
        while (v <= yr.second) {
            val sy = screenY(v)
            if (sy in padTPx..(padTPx + h)) {
                drawLine(grid, Offset(padLPx, sy), Offset(padLPx + w, sy), 1f)
                // Two decimals only at the 0.25 step, so labels like 1.25 are not rounded.
                val yLabel = String.format(if (yStep < 0.5) "%.2f" else "%.1f", v)
                val lay = textMeasurer.measure(yLabel, axisStyle)
                // Labels are right-aligned 4 px left of the plot edge and centred on their line.
                drawText(lay, topLeft = Offset(padLPx - lay.size.width - 4f, sy - lay.size.height / 2))
            }
            v += yStep
        }
        // The x gridlines sit at fixed values, tenths from -0.8 to 1.0 when zoomed past 2×, else
        // four lines, whatever the sentiment range.
        val xLines = if (view.scale >= 2f) {
            (-8..10).map { it / 10.0 }
        } else {
            listOf(-0.5, 0.0, 0.5, 1.0)
        }
        for (xv in xLines) {
            val sx = screenX(xv)
            if (sx !in padLPx..(padLPx + w)) continue
            // Exact comparison works because 0 / 10.0 and the literal 0.0 are both exactly zero;
            // the origin line is drawn thicker and in outline colour.
            val origin = xv == 0.0
            drawLine(
                if (origin) scheme.outline else grid,
                Offset(sx, padTPx), Offset(sx, padTPx + h),
                if (origin) 2f else 1f,
            )
            // The %+.1f format always shows a sign, e.g. "+0.5" or "-0.8"; zero is written as a
            // plain "0".
            val lay = textMeasurer.measure(if (origin) "0" else "%+.1f".format(xv), axisStyle)
            drawText(lay, topLeft = Offset(sx - lay.size.width / 2, padTPx + h + 4f))
        }

        // Corner labels anchored to the fixed top edge (not the transform).
        val r = textMeasurer.measure("loved & loud", cornerStyle)
        // The right label is right-aligned to the plot's right edge inside the top pad, so pan and
        // zoom never move it.
        drawText(r, topLeft = Offset(padLPx + w - r.size.width, 2f))
        drawText(textMeasurer.measure("hated & loud", cornerStyle), topLeft = Offset(padLPx + 2f, 2f))

        // Bubbles and their labels, clipped to the plot.
        clipRect(padLPx, padTPx, padLPx + w, padTPx + h) {
            // All four buffers are cleared and refilled on every draw, so their indices always
            // match the current tickers.
            centers.clear(); radii.clear()
            camera.baseCenters.clear(); camera.baseRadii.clear()

            // Largest bubbles first.
            val order = tickers.indices.sortedByDescending { bubbleDp(tickers[it].mentions, sizeRef) }
            val labels = ArrayList<Box>(tickers.size)
            val measured = tickers.map { textMeasurer.measure(it.symbol, labelStyle) }
            // Geometry is collected in ticker order to keep the indices aligned; the size-sorted
            // order is used only for painting and label priority.
            for (i in tickers.indices) {
                val t = tickers[i]
                val baseR = with(density) { bubbleDp(t.mentions, sizeRef).dp.toPx() } / 2f
                // Bubbles grow with zoom but no more than 1.6×; at scale 3 a base radius of 10 px
                // draws as 16 px. The camera stores the unscaled radius for focusOn.
                val rad = minOf(view.scale, 1.6f) * baseR
                val c = Offset(screenX(t.sentiment), screenY(t.popularity))
                centers.add(c.x to c.y)
                radii.add(rad)
                // Base centres are unzoomed offsets from the plot centre, the frame that focusOn
                // works in.
                camera.baseCenters.add(bx(t.sentiment) to by(t.popularity))
                camera.baseRadii.add(baseR)
                // Label box sits just above the bubble.
                val lb = measured[i].size
                // The label box spans from x0, y0 to x1, y1, centred on the bubble with its bottom
                // 3 px above the bubble's top.
                labels.add(Box(c.x - lb.width / 2f, c.y - rad - 3f - lb.height, c.x + lb.width / 2f, c.y - rad - 3f))
            }
            // With a selection, the other bubbles and labels are dimmed.
            val dimActive = selected != null
            for (i in order) {
                val t = tickers[i]
                val center = Offset(centers[i].first, centers[i].second)
                val isSel = t.symbol == selected
                // Unselected bubbles fade to 0.45 alpha only while something is selected.
                val fill = heatColor(t.heat, bound).copy(alpha = if (dimActive && !isSel) 0.45f else 0.92f)
                drawCircle(fill, radius = radii[i], center = center)
                drawCircle(scheme.surface, radius = radii[i], center = center, style = Stroke(2f))
                // The selection ring is drawn 3 px outside the bubble so it does not cover the
                // fill.
                if (isSel) drawCircle(scheme.onSurface, radius = radii[i] + 3f, center = center, style = Stroke(4f))
            }

            // De-overlap the labels in draw order; the selected label always shows.
            val keep = placeLabels(labels, order)
            for (i in tickers.indices) {
                val isSel = tickers[i].symbol == selected
                if (i !in keep && !isSel) continue
                val b = labels[i]
                // The selected label is drawn even if placeLabels dropped it, and with the
                // strongest colour; other labels fade only while something is selected.
                val color = when {
                    isSel -> scheme.onSurface
                    dimActive -> scheme.onSurfaceVariant.copy(alpha = 0.6f)
                    else -> scheme.onSurfaceVariant
                }
                drawText(measured[i], color = color, topLeft = Offset(b.x0, b.y0))
            }
        }
    }
}
