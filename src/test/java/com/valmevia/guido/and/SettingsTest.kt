/*
 * Checks that settings take effect at once and survive a recreated activity, then how
 * AppSettingsStore reads stored preferences. Missing keys take the defaults, a stored theme name
 * wins over the older dark flag, and that flag decides only when no valid name is stored, with the
 * name written back on the next update.
 */
package com.valmevia.guido.and

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True while the window carries the keep-screen-on flag, which the Keep screen awake setting
     * controls; it starts on.
     */
    private fun keepsScreenOn() =
        rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun settingsAreAppliedAndKeptAcrossARestart() {
        rule.onNodeWithText("Settings").performClick()
        assertEquals(true, keepsScreenOn())
        rule.onNodeWithText("Dark").performClick()
        rule.onNodeWithText("Keep screen awake").performClick()
        rule.onNodeWithText("Cycling").performClick()
        rule.waitForIdle()
        assertEquals(false, keepsScreenOn())
        // Recreating the activity discards what the screen held, so what shows next must come from
        // the stored settings.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Dark").assertIsSelected()
        rule.onNodeWithText("System").assertIsNotSelected()
        rule.onNodeWithText("Cycling").assertIsSelected()
        rule.onNodeWithText("Keep screen awake").assertIsOff()
        assertEquals(false, keepsScreenOn())
        assertEquals(AppTheme.Dark, AppSettingsStore.state.value.theme)
    }

    private val prefs get() = rule.activity.getSharedPreferences("guido_settings", Context.MODE_PRIVATE)

    /**
     * Clears the settings file, writes only the given entries with commit, which is synchronous,
     * and reloads the store from them, returning what it now holds.
     */
    private fun load(edit: android.content.SharedPreferences.Editor.() -> Unit): AppSettings {
        prefs.edit().clear().apply(edit).commit()
        AppSettingsStore.initialize(rule.activity)
        return AppSettingsStore.state.value
    }

    @Test
    fun missingKeysTakeTheDefaults() {
        assertEquals(AppSettings(), load {})
    }

    @Test
    fun aStoredThemeNameWinsOverTheOldFlag() {
        assertEquals(AppTheme.Light, load { putString("theme", "Light").putBoolean("dark_theme", true) }.theme)
    }

    @Test
    fun theOldDarkFlagMigratesWhenNoValidNameIsStored() {
        // Sepia is no known theme, so the old flag decides, and with no name at all the false flag
        // gives Light.
        assertEquals(AppTheme.Dark, load { putString("theme", "Sepia").putBoolean("dark_theme", true) }.theme)
        assertEquals(AppTheme.Light, load { putBoolean("dark_theme", false) }.theme)
        // This update also writes the migrated theme name, not only the changed route mode.
        AppSettingsStore.update { copy(routeMode = "Driving") }
        assertEquals("Light", prefs.getString("theme", null))
        assertEquals("Driving", prefs.getString("route_mode", null))
    }
}
