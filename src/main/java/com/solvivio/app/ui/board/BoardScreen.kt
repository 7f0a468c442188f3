/*
 * Shows a sortable, paged list of tickers driven by a BoardViewModel's state flow; every user
 * action (window, sort, filters, refresh, expand) is sent back to the view model, and the screen
 * only redraws from the new state. Paging is triggered from the list's scroll position rather than
 * a button. A sticky header and each row share fixed, font-scaled column widths, so header labels
 * and numeric cells line up. Tapping a row expands it in place to show extra metrics, a sparkline
 * and a link to the ticker's own screen.
 */
package com.solvivio.app.ui.board

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvivio.app.data.Format
import com.solvivio.app.data.TickerRow
import com.solvivio.app.ui.components.MetricGrid
import com.solvivio.app.ui.components.Sparkline
import com.solvivio.app.ui.components.metricsFor
import com.solvivio.app.ui.theme.caption
import com.solvivio.app.ui.theme.numeric
import com.solvivio.app.ui.theme.numericBold
import com.solvivio.app.ui.theme.signColor

/** Compact sortable board of tickers. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BoardScreen(
    onOpenTicker: (String) -> Unit,
    onSearch: () -> Unit,
    vm: BoardViewModel = viewModel(),
) {
    // Collects only while the lifecycle is at least STARTED, so an off-screen board stops
    // observing state.
    val state by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val haptics = LocalHapticFeedback.current

    // Auto-load the next page as the user nears the end of the loaded rows.
    val nearEnd by remember {
        derivedStateOf {
            // Indexes count every list item, including the error strip, stale banner, filter bar
            // and header, not just rows. With 50 items and item 42 as the last visible one, 42 >=
            // 50 - 8 is true. With nothing laid out yet, index falls back to 0.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 8
        }
    }
    // Keying on the row count restarts the effect after each page arrives, so another page loads
    // if the user is still near the end. The isNotEmpty check matters because an empty list gives
    // 0 >= -8, which is always near the end.
    LaunchedEffect(nearEnd, state.rows.size) { if (nearEnd && state.rows.isNotEmpty()) vm.loadMore() }

    // The scaffold's padding is applied to the refresh box below so the list starts under the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SolviVio") },
                actions = {
                    OutlinedButton(
                        onClick = { vm.showFilters(true) },
                        modifier = Modifier.padding(end = 6.dp).height(34.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    ) { Text("Filters", style = MaterialTheme.typography.labelMedium) }
                    WindowPicker(state.window, vm::setWindow)
                    IconButton(onClick = onSearch) {
                        Icon(Icons.Filled.Search, contentDescription = "Search")
                    }
                },
            )
        },
    ) { padding ->
        if (state.showFilters) {
            // The sheet exists only while state.showFilters is true; its dismiss callback clears
            // that flag through the view model.
            FiltersSheet(state.filters, vm::applyFilters, { vm.showFilters(false) })
        }
        // The spinner follows state.refreshing, and a pull calls the same refresh that the error
        // strip's Retry uses.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Item order is error, stale banner, filter bar, sticky header, then rows; the
                // optional items shift row indexes used by the near-end check.
                state.error?.let { message -> item { ErrorStrip(message, vm::refresh) } }
                // Passing the error lets the banner say whether an update is still pending or has
                // failed.
                state.cachedAt?.let { fetchedAt -> item { StaleBanner(fetchedAt, state.error) } }
                if (state.filters.count > 0) {
                    item { FilterBar(state.filters.count, state.total, vm::clearFilters) }
                }
                // The header stays pinned while rows scroll beneath it.
                stickyHeader { HeaderRow(state.sort, state.order, vm::sortBy) }
                // Keying by symbol keeps each row's item state with its ticker when a re-sort
                // reorders the list; LazyColumn requires these keys to be unique.
                items(state.rows, key = { it.symbol }) { row ->
                    BoardRow(
                        row,
                        expanded = row.symbol == state.expanded,
                        onTap = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            vm.toggleExpanded(row.symbol)
                        },
                        onOpen = { onOpenTicker(row.symbol) },
                    )
                }
            }
        }
    }
}

// Fixed cell widths so every row aligns under the header.
private val DayW = 58.dp
private val CapW = 64.dp
private val HeatW = 52.dp
private val RunwayW = 60.dp
/**
 * Used as the spacing in both the header and each row so cell positions match.
 */
private val Gap = 6.dp

/**
 * The header sizes its labels through this mapping while BoardRow reads the same constants
 * directly, so a width changed here changes both. The when must cover every BoardColumn, so a new
 * column does not compile until it has a width.
 */
private fun widthOf(col: BoardColumn): Dp = when (col) {
    BoardColumn.Day -> DayW
    BoardColumn.MarketCap -> CapW
    BoardColumn.Heat -> HeatW
    BoardColumn.Runway -> RunwayW
}

/** Grows a fixed width with the user's font scale. */
@Composable
private fun Dp.scaled(): Dp = this * LocalDensity.current.fontScale

/** Active-filter count plus result total, with a one-tap clear. */
@Composable private fun FilterBar(count: Int, total: Int, onClear: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pluralises each part separately: count 1 and total 3 give "1 filter · 3 tickers".
        Text(
            "$count filter${if (count == 1) "" else "s"} · $total ticker${if (total == 1) "" else "s"}",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = caption,
        )
        Text(
            "Clear", Modifier.clickable(onClick = onClear).padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.primary, style = caption,
        )
    }
}

/** Non-blocking error strip with a retry action. */
@Composable
private fun ErrorStrip(message: String, onRetry: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            message, Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer, style = caption,
        )
        Text(
            "Retry", Modifier.clickable(onClick = onRetry).padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.primary, style = caption,
        )
    }
}

/** Indicator that the list is showing saved data. [fetchedAt] is when that data was
 *  fetched, so the age shown is the age of what is on screen. [error] is null while a
 *  fresh fetch is still pending and non-null once a refresh has failed. */
@Composable
private fun StaleBanner(fetchedAt: Long, error: String?) {
    val nowMs = System.currentTimeMillis()
    // Integer division floors to whole minutes; a fetch 90 minutes ago gives 90, which shows as "1
    // h ago". The clock is read only during composition, so the age changes only when the banner
    // recomposes.
    val minutes = ((nowMs - fetchedAt) / 60_000).toInt()
    val age = when {
        // A fetchedAt later than the device clock gives negative minutes, which also lands here.
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 60 * 24 -> "${minutes / 60} h ago"
        else -> "${minutes / (60 * 24)} d ago"
    }
    val label =
        if (error == null) "Showing saved data from $age, updating…" else "Offline · showing saved data from $age"
    Text(
        label, Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.tertiaryContainer)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        style = caption,
    )
}

/** Segmented control for picking the time window. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WindowPicker(window: String, onPick: (String) -> Unit) {
    // Selection is by string equality with state.window, so a window value outside these three
    // leaves no segment selected.
    val opts = listOf("24h", "7d", "30d")
    SingleChoiceSegmentedButtonRow(Modifier.padding(end = 12.dp).height(34.dp)) {
        opts.forEachIndexed { i, w ->
            SegmentedButton(
                selected = w == window,
                onClick = { onPick(w) },
                shape = SegmentedButtonDefaults.itemShape(i, opts.size),
                icon = {},
                label = { Text(w, style = MaterialTheme.typography.labelMedium) },
            )
        }
    }
}

/**
 * Each clickable column label calls onSort; the active column, matched by sortKey, is tinted and
 * gets an arrow, down for "desc" and up for any other order. Labels follow BoardColumn.entries
 * order, while BoardRow places its cells in a fixed order, so reordering the enum misaligns labels
 * and values. The weighted Ticker label matches the weighted left cell of each row.
 */
@Composable
private fun HeaderRow(sort: String, order: String, onSort: (BoardColumn) -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Ticker", Modifier.weight(1f), color = muted, style = caption)
        for (col in BoardColumn.entries) {
            val arrow = if (sort == col.sortKey) (if (order == "desc") " ↓" else " ↑") else ""
            Text(
                col.label + arrow,
                Modifier.width(widthOf(col).scaled()).clickable { onSort(col) },
                color = if (sort == col.sortKey) MaterialTheme.colorScheme.primary else muted,
                textAlign = TextAlign.End,
                maxLines = 1,
                style = caption,
            )
        }
    }
}

/**
 * A row is a fixed summary line plus an animated detail section; tapping anywhere on the row,
 * including its expanded part, calls onTap.
 */
@Composable
private fun BoardRow(row: TickerRow, expanded: Boolean, onTap: () -> Unit, onOpen: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        Modifier.fillMaxWidth()
            .background(
                if (expanded) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.background
            )
            .clickable(onClick = onTap)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Gap), verticalAlignment = Alignment.CenterVertically) {
            // Ticker + company name + latest price in one left cell.
            Column(Modifier.weight(1f)) {
                Text(row.symbol, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null or blank name becomes an empty string but keeps its weighted slot, so
                    // the price stays at the end of the cell.
                    Text(
                        row.name?.ifBlank { null } ?: "",
                        Modifier.weight(1f),
                        color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = caption,
                    )
                    row.price?.let { p ->
                        Text(" · ${Format.price(p)}", color = muted, maxLines = 1, style = caption)
                    }
                }
            }
            // Cell order here must stay Day, MarketCap, Heat, Runway to sit under the header's
            // labels.
            Cell(Format.pct(row.changePct), DayW.scaled(), signColor(row.changePct))
            Cell(Format.money(row.marketCap), CapW.scaled())
            Cell(Format.signed(row.heat), HeatW.scaled(), signColor(row.heat))
            Cell(Format.plain(row.runway), RunwayW.scaled(), style = numericBold)
        }
        AnimatedVisibility(visible = expanded) {
            Column {
                MetricGrid(metricsFor(row, secondary = true), Modifier.padding(top = 10.dp))
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // At least two closes are needed to compute a change from first to last.
                    val closes = row.closes?.takeIf { it.size >= 2 }
                    if (closes != null) {
                        Sparkline(closes, Modifier.width(72.dp).height(22.dp))
                        // With closes [10, 12.5], (12.5 - 10) / 10 * 100 gives 25. The colour
                        // below uses the same ratio without the factor of 100, which has the same
                        // sign.
                        val pct = (closes.last() - closes.first()) / closes.first() * 100
                        Text(
                            "  ${Format.pct(pct)} over the window",
                            color = signColor((closes.last() - closes.first()) / closes.first()),
                            style = caption,
                        )
                    }
                    // The industry shows only when closes is null or empty.
                    row.industry?.takeIf { it.isNotBlank() && row.closes.isNullOrEmpty() }?.let {
                        Text(it, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = caption)
                    }
                    // Takes the leftover width so the Open link sits at the right edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        "Open ${row.symbol} →",
                        Modifier.clickable(onClick = onOpen),
                        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Right-aligned single-line numeric cell. */
@Composable
private fun Cell(
    text: String,
    width: Dp,
    color: Color = MaterialTheme.colorScheme.onSurface,
    style: TextStyle = numeric,
) {
    // The width is fixed and the text is limited to one line, so a value longer than its cell is
    // cut off rather than widening the column.
    Text(
        text, Modifier.width(width), color = color, textAlign = TextAlign.End,
        maxLines = 1, style = style,
    )
}
