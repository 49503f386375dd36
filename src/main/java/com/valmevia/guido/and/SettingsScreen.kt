/*
 * The Settings tab: every AppSettings field, each changed through AppSettingsStore.update so that
 * the state the app reads and the saved file change together; the shared update actions; and the
 * way to the feedback form.
 */
package com.valmevia.guido.and

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The chosen label itself is stored in preferredLanguage. A saved value not in this list leaves no
 * chip selected.
 */
internal val LANGUAGES = listOf("English", "Slovenščina", "Deutsch", "Italiano")
/**
 * Route mode is stored as the label string, like the language.
 */
internal val ROUTE_MODES = listOf("Walking", "Cycling", "Driving")

/**
 * The screen only reads the settings passed in and writes through AppSettingsStore.update.
 * onAction runs when Send feedback is pressed.
 */
@Composable
internal fun SettingsScreen(
    paddingValues: PaddingValues,
    settings: AppSettings,
    updateState: AppUpdateState,
    onAction: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("App settings", style = MaterialTheme.typography.headlineSmall)
        // Chips compare labels, and first maps the tapped label back to its entry. If two entries
        // shared a label, the earlier entry would win.
        Choices("Theme", AppTheme.entries.map { it.label }, settings.theme.label) { label ->
            AppSettingsStore.update { copy(theme = AppTheme.entries.first { it.label == label }) }
        }
        // Each switch copies the settings with one changed field, so the other fields keep their
        // values.
        SettingSwitch("Keep screen awake", settings.keepScreenAwake) { AppSettingsStore.update { copy(keepScreenAwake = it) } }
        SettingSwitch("Offline first", settings.offlineFirst) { AppSettingsStore.update { copy(offlineFirst = it) } }
        SettingSwitch("Auto stream video", settings.autoStreamVideo) { AppSettingsStore.update { copy(autoStreamVideo = it) } }
        Choices("Preferred language", LANGUAGES, settings.preferredLanguage) { AppSettingsStore.update { copy(preferredLanguage = it) } }
        Choices("Route mode", ROUTE_MODES, settings.routeMode) { AppSettingsStore.update { copy(routeMode = it) } }
        Text("Updates", style = MaterialTheme.typography.titleMedium)
        // Shows the update state's status text above the shared update actions.
        Text(updateState.status)
        UpdateActions(updateState)
        Button(onClick = onAction) { Text("Send feedback") }
    }
}

/**
 * The switch gets a null change handler, so the row's toggleable takes every click and passes
 * !checked to onChange.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and the switch are one control.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Switch(checked, null)
    }
}

/**
 * A chip is selected when its text equals selected. Tapping the selected chip again calls onSelect
 * with the same value.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(title: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option -> FilterChip(option == selected, { onSelect(option) }, { Text(option) }) }
        }
    }
}
