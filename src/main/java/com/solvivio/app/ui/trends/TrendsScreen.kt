/*
 * Shows per-day sentiment lines for several tickers, driven by TrendsViewModel state. The screen
 * has a window picker, one chip per ticker, a Canvas chart and, when a ticker is highlighted, a
 * card with its figures. Chips and chart taps both call the view model's highlight. The new
 * highlighted symbol comes back through state, restyles the chart and picks the focus card. The
 * chart's draw lambda rebuilds a shared list of line geometry on every draw, and its tap handler
 * hit-tests against that list, so taps are judged against the most recent frame.
 */
package com.solvivio.app.ui.trends

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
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
import com.solvivio.app.data.Format
import com.solvivio.app.data.TickerRow
import com.solvivio.app.data.windowPhrase
import com.solvivio.app.ui.components.ErrorState
import com.solvivio.app.ui.components.Metric
import com.solvivio.app.ui.components.MetricGrid
import com.solvivio.app.ui.theme.caption
import com.solvivio.app.ui.theme.signColor

/** Distinct line colors (cycled past 10). */
private val Palette = listOf(
    Color(0xFF2A78D6), Color(0xFFE08A2A), Color(0xFF3CA05A), Color(0xFFC94C8C),
    Color(0xFF7E57C2), Color(0xFF00897B), Color(0xFFB8860B), Color(0xFF8D6E63),
    Color(0xFFD64545), Color(0xFF546E7A),
)

/**
 * Top-level screen; onOpenTicker receives a ticker symbol when the focus card's Open button is
 * pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrendsScreen(onOpenTicker: (String) -> Unit, vm: TrendsViewModel = viewModel()) {
    val s by vm.state.collectAsStateWithLifecycle()
    val highlighted = s.highlighted
    // Null when nothing is highlighted or the highlighted symbol is not in the current series;
    // recomputed only when either key changes.
    val focus = remember(highlighted, s.series) { s.series.find { it.symbol == highlighted } }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Sentiment trends") }, actions = { WindowPicker(s.window, vm::setWindow) })
        },
    ) { p ->
        Column(Modifier.padding(p).fillMaxSize()) {
            // The progress bar sits above whatever content follows, so a refresh over existing
            // data shows both.
            if (s.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error view replaces the chart only when there is no data at all; with stale
            // series loaded, the error is not shown and the old chart stays.
            if (s.error != null && s.series.isEmpty()) {
                ErrorState(s.error!!, vm::refresh)
            } else {
                // The caption is chosen from the window string alone, so only "30d" gets the
                // smoothing wording.
                val how = if (s.window == "30d") "weighted sentiment per day over ${windowPhrase(s.window)}, 3-day smoothed · tap a line for its days"
                          else "weighted sentiment per day over ${windowPhrase(s.window)} · dot size = mentions that day · tap a line"
                Text(
                    how,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Index-based items, so chip order follows series order, the same order that
                    // assigns palette colors in the chart.
                    items(s.series.size) { i ->
                        val t = s.series[i]
                        FilterChip(
                            selected = highlighted == t.symbol,
                            onClick = { vm.highlight(if (highlighted == t.symbol) null else t.symbol) },
                            label = { Text(t.symbol, fontWeight = FontWeight.SemiBold) },
                        )
                    }
                }
                // weight(1f) gives the chart all height left over after the caption, chips and
                // focus card.
                TrendsChart(
                    series = s.series,
                    highlighted = highlighted,
                    onTap = vm::highlight,
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                )
                if (focus != null) {
                    // The symbol is read from focus at click time, so Open always targets the
                    // ticker the card shows.
                    FocusCard(focus, onOpen = { onOpenTicker(focus.symbol) })
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WindowPicker(window: String, onPick: (String) -> Unit) {
    // Fixed choices; the button whose label equals the current window is selected, and an unknown
    // window string leaves none selected.
    val options = listOf("24h", "7d", "30d")
    SingleChoiceSegmentedButtonRow(Modifier.padding(end = 12.dp).height(34.dp)) {
        // itemShape(index, size) rounds only the outer ends, so the three buttons read as one
        // segmented control.
        options.forEachIndexed { index, w ->
            SegmentedButton(
                selected = w == window,
                onClick = { onPick(w) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                icon = {},
                label = { Text(w) },
            )
        }
    }
}

@Composable
private fun FocusCard(t: TickerRow, onOpen: () -> Unit) {
    // Null when the ticker has no daily rows, in which case the "Last day" metric gets a null
    // sentiment.
    val last = t.daily.lastOrNull()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t.symbol, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.padding(horizontal = 4.dp))
            // weight(1f) lets the name take the remaining row width and be ellipsized, keeping the
            // Open button visible.
            Text(
                t.name.orEmpty(),
                modifier = Modifier.weight(1f),
                style = caption, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onOpen) { Text("Open") }
        }
        MetricGrid(
            listOf(
                Metric("Window sentiment", Format.signed(t.sentiment), signColor(t.sentiment)),
                Metric("Last day", Format.signed(last?.sentiment), signColor(last?.sentiment)),
                Metric("Mentions", "${t.mentions}"),
                Metric("Heat", Format.signed(t.heat), signColor(t.heat)),
            ),
        )
    }
}

/**
 * Draws all series on one shared date axis with a fixed y range of -1 to +1; onTap gets the tapped
 * line's symbol, or null for a tap away from every line.
 */
@Composable
fun TrendsChart(
    series: List<TickerRow>,
    highlighted: String?,
    onTap: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val measurer = rememberTextMeasurer()
    val cs = MaterialTheme.colorScheme
    val axisStyle = TextStyle(color = cs.onSurfaceVariant, fontSize = 10.sp)

    // The shared date axis; every series is resampled onto these dates, and dates[i] maps to x(i).
    val dates = remember(series) { dateAxis(series) }
    // line geometry from the last draw, used for tap hit-testing
    val lines = remember { mutableListOf<List<Pair<Float, Float>>>() }
    // Touch radius in pixels handed to nearestLine, so a tap within about 24dp of a line can
    // select it.
    val reach = with(density) { 24.dp.toPx() }

    // Detect the tap on the chart; the parent reacts via onTap.
    val tappable = modifier.pointerInput(series) {
        // The gesture block is keyed on series only, and it reads the lines list filled by the
        // latest draw.
        detectTapGestures { pos ->
            val near = nearestLine(pos.x, pos.y, lines, reach)
            // Haptic feedback fires only when a line was hit, not on taps that clear the
            // highlight.
            if (near != null) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // near is an index into lines, which is filled in series order, so it maps straight to
            // series[near].
            onTap(if (near != null) series[near].symbol else null)
        }
    }

    // The draw lambda is rebuilt only when its inputs change.
    val onDraw = remember<DrawScope.() -> Unit>(density, dates, cs, measurer, axisStyle, lines, series, highlighted) {
        {
            // Left padding leaves room for the y labels and bottom padding for the date labels;
            // all padding is in pixels.
            val padL = with(density) { 34.dp.toPx() }
            val padR = with(density) { 12.dp.toPx() }
            val padT = with(density) { 8.dp.toPx() }
            val padB = with(density) { 20.dp.toPx() }
            val w = size.width - padL - padR
            val h = size.height - padT - padB
            // Horizontal inset keeps the first and last points off the plot edges.
            val inset = with(density) { 14.dp.toPx() }
            // Spreads indices evenly across the inset width, e.g. 5 dates put i=2 at the middle; a
            // single date is centered at padL + w/2.
            fun x(i: Int) = padL + inset +
                if (dates.size <= 1) (w - 2 * inset) / 2f
                else i * (w - 2 * inset) / (dates.size - 1)
            // Maps sentiment -1..1 top-down onto the plot: 1 gives padT, 0 the vertical middle, -1
            // the bottom edge padT + h.
            fun y(v: Double) = (padT + (1 - (v + 1) / 2) * h).toFloat()

            // gridlines + y labels
            for (g in listOf(-1.0, -0.5, 0.0, 0.5, 1.0)) {
                val gy = y(g)
                // The zero line uses the stronger outline color and a 2px stroke; the other
                // gridlines are 1px.
                drawLine(if (g == 0.0) cs.outline else cs.outlineVariant,
                    Offset(padL, gy), Offset(padL + w, gy), strokeWidth = if (g == 0.0) 2f else 1f)
                // Labels print with a sign and one decimal, e.g. "+0.5", "-1.0", except zero,
                // which prints as "0".
                val lab = measurer.measure(if (g == 0.0) "0" else "%+.1f".format(g), axisStyle)
                drawText(lab, topLeft = Offset(padL - lab.size.width - 4f, gy - lab.size.height / 2))
            }
            // x tick labels
            for (i in tickIndices(dates.size)) {
                val lab = measurer.measure(shortDate(dates[i]), axisStyle)
                // Centers each date label on its tick but clamps it so it stays inside the plot's
                // left and right edges.
                val lx = (x(i) - lab.size.width / 2).coerceIn(padL, padL + w - lab.size.width)
                drawText(lab, topLeft = Offset(lx, padT + h + 4f))
            }

            // Cleared and refilled on every draw so the tap handler never sees geometry from an
            // older layout.
            lines.clear()
            val dateIndex = dates.withIndex().associate { it.value to it.index }
            // painter's order: non-highlighted first, highlighted last on top
            val order = series.indices.sortedBy { if (series[it].symbol == highlighted) 1 else 0 }
            // Dense axes get smoothing, thinner lines, lower alpha and dots only on the
            // highlighted line.
            val dense = dates.size >= SMOOTH_FROM_DAYS

            // resample each series' daily sentiment onto the shared date axis
            val pts = series.map { t ->
                val byDate = t.daily.associateBy { it.date }
                // Days the ticker has no row for become null; if a date repeats in daily,
                // associateBy keeps the last row.
                val raw = dates.map { byDate[it]?.sentiment }
                // Missing days weigh 0 mentions, which feeds both smoothing weights and dot size.
                val wt = dates.map { byDate[it]?.mentions ?: 0 }
                // smooth only when the axis has enough days
                val smoothed = if (dense) smooth(raw, wt, 1) else raw
                // Null days are dropped, but each kept point keeps its own date's x, so the line
                // spans gaps straight across them.
                dates.mapIndexedNotNull { i, _ ->
                    val v = smoothed[i]
                    if (v != null) Triple(x(i), y(v), wt[i]) else null
                }
            }
            // One entry per series, even an empty one, so positions in lines stay aligned with
            // series indices.
            pts.forEach { p -> lines += p.map { it.first to it.second } }

            // order is a stable sort, so non-highlighted lines keep series order and the
            // highlighted one is drawn last, on top.
            for (si in order) {
                // Color comes from the series index, not the draw order, so a line keeps its color
                // when highlighting changes.
                val color = Palette[si % Palette.size]
                val isH = series[si].symbol == highlighted
                // With no highlight every line is fairly opaque (0.75 dense, 0.9 otherwise); with
                // one, it is fully opaque and the rest fade to 0.18.
                val alpha = if (highlighted == null) if (dense) 0.75f else 0.9f
                            else if (isH) 1f else 0.18f
                // line — thicker when highlighted, thinner when the axis is dense
                val path = Path()
                pts[si].forEachIndexed { i, (px, py, _) ->
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                // Stroke width is in raw pixels: 5 for the highlight, 2.5 on dense axes, 3
                // otherwise.
                val sw = if (isH) 5f else if (dense) 2.5f else 3f
                // A single point makes no path; it shows only as a dot, and only when dots are
                // drawn for that line.
                if (pts[si].size >= 2) {
                    drawPath(path, color = color.copy(alpha = alpha), style = Stroke(width = sw))
                }
                // dots: when the axis is dense, show dots only on the highlight (inspection);
                // otherwise show them all, scaled by that day's mention count
                if (!dense || isH) {
                    pts[si].forEach { (px, py, m) ->
                        val r = with(density) { dotDp(m, dates.size).dp.toPx() }
                        drawCircle(color.copy(alpha = alpha), radius = r, center = Offset(px, py))
                        // Highlighted dots get a surface-colored ring so they stand out over the
                        // line beneath.
                        if (isH) drawCircle(cs.surface, radius = r, center = Offset(px, py), style = Stroke(width = 2f))
                    }
                }
            }
        }
    }
    // The Canvas carries the tap modifier, so taps and drawing share the same coordinate space.
    Canvas(tappable, onDraw = onDraw)
}
