/*
 * Builds the list of labelled metrics for a ticker row and renders such a list as a grid.
 * metricsFor chooses between two metric sets. Its result is passed to MetricGrid, which splits the
 * list into rows of a fixed column count. Each cell has the same weight, so column widths match
 * from row to row.
 */
package com.solvivio.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvivio.app.data.Format
import com.solvivio.app.data.TickerRow
import com.solvivio.app.ui.theme.bearish
import com.solvivio.app.ui.theme.bullish
import com.solvivio.app.ui.theme.caption
import com.solvivio.app.ui.theme.numeric

/**
 * Gives positive values the bullish tint and negative values the bearish tint. Zero or null gives
 * no tint, so the grid falls back to the onSurface colour.
 */
private fun sign(v: Double?): Color? = when {
    v == null -> null
    v > 0 -> bullish
    v < 0 -> bearish
    else -> null
}

/** Builds the metric list for a ticker; the secondary set swaps market data for sentiment quality figures. */
fun metricsFor(r: TickerRow, secondary: Boolean = false): List<Metric> {
    // Holds the four sentiment metrics that both sets draw on.
    val rest = listOf(
        Metric("Mentions", r.mentions.toString()),
        Metric("Upvotes", Format.compact(r.upvotes.toDouble())),
        Metric("Sentiment", Format.signed(r.sentiment), sign(r.sentiment)),
        Metric("Trend", Format.signed(r.trending, 1), sign(r.trending)),
    )
    // The secondary set has six items: all four of rest plus two quality figures. The default set
    // has eight items: five market metrics plus Mentions, Upvotes and Sentiment, without Trend.
    // That makes exactly two full rows at the default four columns.
    return if (secondary) {
        rest + listOf(
            Metric("Consistency", Format.plain(r.consistency)),
            Metric("Confidence", Format.plain(r.confidence)),
        )
    } else {
        listOf(
            Metric("Price", Format.price(r.price)),
            Metric("Day", Format.pct(r.changePct), sign(r.changePct)),
            Metric("Mkt cap", Format.money(r.marketCap)),
            Metric("Heat", Format.signed(r.heat), sign(r.heat)),
            Metric("Runway", Format.plain(r.runway)),
        ) + rest.take(3)
    }
}

/**
 * Compact inline stat grid: caption label above bold value, laid
 * out in a fixed number of equal-width columns that wrap onto new rows.
 */
@Composable
fun MetricGrid(metrics: List<Metric>, modifier: Modifier = Modifier, columns: Int = 4) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked throws unless columns is positive. For example, six metrics in four columns give
        // one row of four and one row of two.
        metrics.chunked(columns).forEach { rowMetrics ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowMetrics.forEach { m ->
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            m.label.uppercase(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = caption,
                        )
                        Text(
                            m.value,
                            color = m.tint ?: MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            style = numeric,
                        )
                    }
                }
                // Pad out the last row so columns stay aligned.
                repeat(columns - rowMetrics.size) {
                    // In a last row of two with four columns, two empty cells are added, so each
                    // real cell still takes a quarter of the width.
                    Column(modifier = Modifier.weight(1f)) {}
                }
            }
        }
    }
}
