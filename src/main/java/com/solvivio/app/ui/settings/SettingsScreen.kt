/*
 * Draws the settings screen from two shared state flows, `Appearance.mode` and
 * `Analytics.enabled`, and recomposes whenever either emits. Taps only call `Appearance.set` or
 * `Analytics.setEnabled`, so the selection and the switch change only once the new value comes
 * back through those flows. Build details come from `BuildConfig`.
 */
package com.solvivio.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvivio.app.BuildConfig
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Appearance
import com.solvivio.app.data.ThemeMode
import com.solvivio.app.ui.theme.caption

/**
 * The order here sets the left-to-right order of the segments and the index each one passes to
 * `itemShape`.
 */
private val modes = listOf(ThemeMode.System, ThemeMode.Light, ThemeMode.Dark)

/**
 * Because this `when` is used as an expression, it must cover every `ThemeMode`, so a new mode
 * will not compile until it gets a line here.
 */
private val modeDetail: (ThemeMode) -> String = {
  when (it) {
    ThemeMode.System -> "Follows the phone's light or dark setting."
    ThemeMode.Light -> "Always light, whatever the phone is set to."
    ThemeMode.Dark -> "Always dark, whatever the phone is set to."
  }
}

/**
 * Settings: appearance, analytics consent and build info.
 */
@Composable
fun SettingsScreen() {
  // `collectAsState` holds the latest value and triggers recomposition on each new emission.
  val mode by Appearance.mode.collectAsState()
  val analyticsOn by Analytics.enabled.collectAsState()

  Scaffold(topBar = { Header(listOf("settings")) }) { pad ->
    Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp)) {
      Text("Appearance", Modifier.padding(top = 8.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
      SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // `itemShape(index, count)` rounds only the outer ends of the row: index 0 of 3 gets the
        // rounded start, and index 2 gets the rounded end.
        modes.forEachIndexed { i, m ->
          SegmentedButton(
            selected = mode == m,
            onClick = { Appearance.set(m) },
            shape = SegmentedButtonDefaults.itemShape(index = i, count = modes.size),
          ) { Text(m.name) }
        }
      }
      // The description follows the collected mode, not the last click.
      Text(modeDetail(mode), Modifier.padding(top = 8.dp), style = caption, color = MaterialTheme.colorScheme.onSurfaceVariant)

      HorizontalDivider(Modifier.padding(vertical = 20.dp))

      Text("Privacy", Modifier.padding(bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text("Share usage analytics", style = MaterialTheme.typography.bodyMedium)
          // When analytics is configured, an empty string is appended, so the text ends at "search
          // for."; otherwise the inactive note follows.
          Text(
            "Which screens and features get used, through Google Analytics. Never what you search for. " +
              if (Analytics.configured) "" else "Not active in this build.",
            style = caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // The switch can only be used when analytics is configured in this build.
        Switch(
          checked = analyticsOn,
          onCheckedChange = Analytics::setEnabled,
          enabled = Analytics.configured,
        )
      }

      HorizontalDivider(Modifier.padding(vertical = 20.dp))
      // App version and the host the data comes from.
      Text(
        "solvivio ${BuildConfig.VERSION_NAME} · data from ${BuildConfig.API_BASE_URL.substringAfter("://")}",
        style = caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/** The screen's top bar, titled from the path: listOf("settings") reads "Settings". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Header(path: List<String>) {
  // Each segment has its first character uppercased, and segments are joined with " / ":
  // listOf("a", "b") reads "A / B", and an empty list gives an empty title.
  TopAppBar(title = { Text(path.joinToString(" / ") { it.replaceFirstChar(Char::uppercase) }) })
}
