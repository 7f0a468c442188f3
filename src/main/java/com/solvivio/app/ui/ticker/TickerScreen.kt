/*
 * Shows one ticker's detail page as a scrolling list. TickerScreen obtains a TickerViewModel for
 * the symbol and the repository's current window, and collects its state. It merges the detail
 * stats with the live quote and the list row before rendering. The list holds a header, range
 * chips that feed vm.setRange, a sparkline of closes, the market cap, an expandable description,
 * the source items that open their permalink, and any error. The private composables below only
 * render what they are passed; the view model is the only place state changes.
 */
package com.solvivio.app.ui.ticker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvivio.app.data.Format
import com.solvivio.app.data.Repository
import com.solvivio.app.data.SourceItem
import com.solvivio.app.data.TickerRow
import com.solvivio.app.ui.components.Sparkline
import com.solvivio.app.ui.theme.bearish
import com.solvivio.app.ui.theme.bullish
import com.solvivio.app.ui.theme.caption
import com.solvivio.app.ui.theme.signColor
import java.text.DateFormat
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TickerScreen(symbol: String, onBack: () -> Unit) {
    // The window is read once here and built into the view model key, so each symbol and window
    // pair gets its own TickerViewModel, created with that window, instead of reusing the instance
    // made for another window.
    val window = Repository.window.value
    val vm: TickerViewModel = viewModel(
        key = "$symbol/$window",
        initializer = { TickerViewModel(symbol, window) }
    )
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen does not
    // keep recomposing on new states.
    val state by vm.state.collectAsStateWithLifecycle()
    // LocalContext can only be read during composition, so the context is captured here for use in
    // the source row click lambdas.
    val ctx = LocalContext.current
    // Detail stats enriched with the live quote, falling back to the list row and the profile
    val row = state.detail?.stats?.let { base ->
        base.copy(
            name = base.name ?: state.row?.name ?: state.detail?.profile?.name,
            price = state.quote?.price ?: state.row?.price,
            changePct = state.quote?.changePct ?: state.row?.changePct,
            marketCap = state.quote?.marketCap ?: state.row?.marketCap ?: state.detail?.profile?.marketCap,
            runway = state.row?.runway
        )
    } ?: state.row

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(symbol) },
            navigationIcon = {
                TextButton(onClick = onBack) { Text("Back") }
            }
        )
    }) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            // Header gets the merged row, which is plain state.row while the detail has not
            // loaded, and null when neither has arrived.
            item { Header(symbol, row) }
            // A chip tap sends its range key to the view model; the chip whose key equals
            // state.range is drawn as selected.
            item { RangeChips(state.range) { vm.setRange(it) } }
            // The closes of the picked range; a line needs at least two.
            val closes = state.candles.map { it.c }
            // With one candle, or none, there are fewer than two closes, so no sparkline item is
            // added at all rather than an empty chart.
            if (closes.size >= 2) {
                item { Sparkline(closes, Modifier.fillMaxWidth().padding(top = 8.dp).height(64.dp)) }
            }
            item {
                Text(
                    "Market cap ${Format.price(row?.marketCap)}",
                    style = caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            val desc = state.detail?.profile?.description
            // A null, empty or whitespace-only description adds no item, so sector and industry
            // are also hidden in that case.
            if (!desc.isNullOrBlank()) {
                item { Description(desc, state.detail?.profile?.sector, state.detail?.profile?.industry) }
            }
            item {
                Text(
                    "Sources (${state.detail?.items?.size ?: 0})",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp)
                )
            }
            // Each itemId must be unique within this list, since LazyColumn does not accept
            // duplicate keys.
            val items = state.detail?.items ?: emptyList()
            items(items, key = { it.itemId }) { item ->
                SourceRow(item, onOpen = {
                    Actions.openUrl(ctx, item.permalink)
                })
            }
            // The error is added after the sources, so any detail that did load stays visible
            // above the message.
            if (state.error != null) {
                item { Text(state.error!!) }
            }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

@Composable
private fun Header(symbol: String, row: TickerRow?) {
    // The name column takes all the width left over, which keeps the price column at its natural
    // width against the right edge.
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(symbol, style = MaterialTheme.typography.titleLarge)
            Text(row?.name.orEmpty(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(Format.price(row?.price), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The change percent is formatted to two decimals and coloured by its sign through
            // signColor.
            Text(Format.pct(row?.changePct, 2), style = MaterialTheme.typography.bodySmall, color = signColor(row?.changePct))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RangeChips(range: String, onPick: (String) -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        maxItemsInEachRow = 5,
    ) {
        // With weight(1f) and at most 5 per row, the chips in a row share its width equally; the ten
        // ranges give two rows of five.
        for ((key, label) in Ranges) {
            FilterChip(
                selected = key == range,
                onClick = { onPick(key) },
                label = { Text(label) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun Description(text: String, sector: String?, industry: String?) {
    // This flag is remembered only while the item stays composed, so scrolling the description out
    // of the list can reset it to collapsed.
    var open by remember { mutableStateOf(false) }
    // Tapping anywhere in the block, including the sector line, toggles the text between three
    // lines and no limit.
    Column(Modifier.padding(top = 12.dp).clickable { open = !open }) {
        // Missing parts are dropped before joining, so a sector of "Tech" with no industry shows
        // just "Tech", and neither one shows no line.
        listOfNotNull(sector, industry).takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = caption)
        }
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = if (open) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun SourceRow(item: SourceItem, onOpen: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Padding comes after clickable, so the whole padded area responds to the tap.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 10.dp)) {
        Text(item.text, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
        // A blank excerpt is skipped, the same as a missing one.
        item.excerpt?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = muted,
                modifier = Modifier.padding(top = 2.dp), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        // createdUtc is in seconds and Date expects milliseconds, so 1,700,000,000 becomes
        // 1,700,000,000,000; the date is shown in the device's locale and time zone.
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(item.createdUtc * 1000))
        // A null subreddit still prints the "r/" prefix, followed by an empty name.
        Text(
            "r/${item.subreddit ?: ""} · $date · ${item.score} upvotes · ${item.itemType}",
            style = caption, color = muted, modifier = Modifier.padding(top = 4.dp)
        )
        Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the exact labels "bullish" and "bearish" get their theme colours; any other
            // label is drawn muted.
            item.sentimentLabel?.let { s ->
                Badge(s, when (s) { "bullish" -> bullish; "bearish" -> bearish; else -> muted })
            }
            item.kind?.let { Badge(it, muted) }
            // Any nonzero theater value, not just 1, adds the badge.
            if (item.theater != 0) Badge("theater", bearish)
        }
    }
}

@Composable
private fun Badge(text: String, color: Color) {
    // A badge is only coloured caption text, with no background or border.
    Text(text, style = caption, color = color)
}
