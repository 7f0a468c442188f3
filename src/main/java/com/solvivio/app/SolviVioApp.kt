/*
 * Composes the whole app: it picks light or dark from the stored appearance mode and shows the
 * selected tab's screen above a bottom navigation bar. While the pushed list is non-empty, it
 * instead shows only that list's last entry, full screen and without the bar. Tabs and pushed
 * screens are plain route strings kept in saveable state, and a saveable state holder keyed by
 * route keeps each covered screen's state. Opening a ticker or search appends a route. Back, from
 * the system or a screen's own button, removes the last one.
 */
package com.solvivio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Appearance
import com.solvivio.app.data.ThemeMode
import com.solvivio.app.ui.Tab
import com.solvivio.app.ui.board.BoardScreen
import com.solvivio.app.ui.quadrant.QuadrantScreen
import com.solvivio.app.ui.search.SearchScreen
import com.solvivio.app.ui.settings.SettingsScreen
import com.solvivio.app.ui.theme.SolvivioTheme
import com.solvivio.app.ui.ticker.TickerScreen
import com.solvivio.app.ui.trends.TrendsScreen

/**
 * The order here sets the bar's order, and the first entry is the starting tab; routes must match
 * the branches of the when below, where any unknown route falls to Settings.
 */
private val tabs = listOf(
    Tab("board", "Board") { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
    Tab("quadrant", "Quadrant") { Icon(Icons.Filled.Place, contentDescription = null) },
    Tab("trends", "Trends") { Icon(Icons.Filled.Star, contentDescription = null) },
    Tab("settings", "Settings") { Icon(Icons.Filled.Settings, contentDescription = null) },
)

/**
 * The app root: the theme that follows the stored appearance, the tab bar, and the screens pushed
 * over the tabs ("search", "ticker/SYMBOL"), newest last; back pops the newest.
 */
@Composable
fun SolviVioApp() {
    val mode by Appearance.mode.collectAsState()
    // System follows the device setting and re-reads it on recomposition; the other two modes
    // ignore it.
    val dark = when (mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    var tab by rememberSaveable { mutableStateOf(tabs.first().route) }
    // Pushed routes, oldest first, survive recreation like the tab; an empty list means the tab
    // screen shows.
    var pushed by rememberSaveable { mutableStateOf(listOf<String>()) }
    // Keeps each screen's saved state (scroll positions) while another screen covers it.
    val holder = rememberSaveableStateHolder()
    // For example, tab "board" with pushed ["search", "ticker/ABC"] gives "ticker/ABC".
    val screen = pushed.lastOrNull() ?: tab
    val openTicker: (String) -> Unit = { symbol -> pushed = pushed + "ticker/$symbol" }
    val back: () -> Unit = {
        // A popped screen's saved state is dropped, so opening it again starts afresh.
        holder.removeState(pushed.last())
        pushed = pushed.dropLast(1)
    }

    // Logs only the part before the slash, so every ticker counts as "ticker"; keying on the
    // visible route restarts the effect each time it changes.
    LaunchedEffect(screen) { Analytics.screen(screen.substringBefore("/")) }
    // With nothing pushed the handler is off and back goes to the system.
    BackHandler(enabled = pushed.isNotEmpty(), onBack = back)

    SolvivioTheme(darkTheme = dark) {
        if (pushed.isEmpty()) {
            // The screens draw their own top bars; the bar below takes the bottom inset, so only
            // its height is passed on and consumed here.
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        for (t in tabs) {
                            NavigationBarItem(
                                selected = t.route == tab,
                                onClick = { tab = t.route },
                                icon = t.icon,
                                label = { Text(t.label) },
                            )
                        }
                    }
                },
                contentWindowInsets = WindowInsets(0),
            ) { padding ->
                Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                    // Keyed by tab route, so switching tabs or covering them with a pushed screen
                    // keeps each tab's own saved state.
                    holder.SaveableStateProvider(tab) {
                        when (tab) {
                            "board" -> BoardScreen(onOpenTicker = openTicker, onSearch = { pushed = pushed + "search" })
                            "quadrant" -> QuadrantScreen(onOpenTicker = openTicker)
                            "trends" -> TrendsScreen(onOpenTicker = openTicker)
                            else -> SettingsScreen()
                        }
                    }
                }
            }
        } else {
            holder.SaveableStateProvider(screen) {
                if (screen == "search") SearchScreen(onOpenTicker = openTicker, onBack = back)
                else TickerScreen(symbol = screen.removePrefix("ticker/"), onBack = back)
            }
        }
    }
}
