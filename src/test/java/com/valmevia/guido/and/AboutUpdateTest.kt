/*
 * Drives the About tab's update check under Robolectric, and checks AppUpdateStore's rules
 * directly: which releases count as newer, what state a failed download leaves, and which system
 * screen opens while this app may not yet install packages. Before every test the server is
 * awaited, the file-provider roots are cleared and the store's state is set back to a fresh
 * AppUpdateState, so a status or downloading flag from one test cannot leak into the next.
 */
package com.valmevia.guido.and

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutUpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun server() {
        awaitStubServer()
        clearFileProviderRoots()
        // AppUpdateStore is a Kotlin object, so its state outlives each test's activity and has to
        // be reset by hand.
        AppUpdateStore.state.value = AppUpdateState()
    }


    @Test
    fun aboutFindsANewerReleaseAndOpensItsInstaller() {
        // With install permission granted, the flow goes on to the installer and not to the
        // unknown-sources settings tested further down.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("com.valmevia.guido.and").assertExists()
        rule.onNodeWithContentDescription("Download QR code").assertExists()
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        rule.waitForText("Update available: 0.2.14")
        rule.onNodeWithText("0.2.14 (19)").assertExists()
        rule.onNodeWithText("Install update").performClick()
        rule.waitForText("Installer opened for 0.2.14.")
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity hands back the installer intent for inspection.
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI under the updates root, and the file it names
        // must exist in the cache's updates folder.
        assertEquals("content://com.valmevia.guido.and.fileprovider/updates/Guido-0.2.14.apk", install.dataString)
        assertTrue(File(rule.activity.cacheDir, "updates/Guido-0.2.14.apk").isFile)
    }

    @Test
    fun newerByVersionCodeOrByVersionName() {
        // isNewer is private, so it is reached by reflection; the boxed Integer parameter type is
        // what lets a null version code be passed.
        val isNewer = AppUpdateStore::class.java.getDeclaredMethod("isNewer", String::class.java, Integer::class.java)
            .apply { isAccessible = true }
        fun newer(name: String, code: Int?) = isNewer.invoke(AppUpdateStore, name, code) as Boolean
        // These cases pin the rule down: code 19 makes 0.2.12 newer, 0.2.14 with no code is newer
        // by name, 0.10 ranks above 0.2 by number rather than as text, and neither 0.2.13 with
        // code 18 nor 0.2.9 with no code is newer.
        assertTrue(newer("0.2.12", 19))
        assertTrue(newer("0.2.14", null))
        assertTrue(newer("0.10", 17))
        assertFalse(newer("0.2.13", 18))
        assertFalse(newer("0.2.9", null))
    }

    @Test
    fun aFailedDownloadClearsDownloadingWithItsMessage() {
        // The server answers this URL with 404; installUpdate sets downloading at once and
        // finishes later, which is why the flag is true right after the call.
        AppUpdateStore.installUpdate(rule.activity, "https://updates.example/Guido/releases/missing.apk", "9.9")
        assertTrue(AppUpdateStore.state.value.downloading)
        idleUntil { !AppUpdateStore.state.value.downloading }
        assertEquals("Update download failed: HTTP 404", AppUpdateStore.state.value.status)
    }

    @Test
    fun withoutInstallPermissionTheUnknownSourcesSettingsOpen() {
        // Without permission the download still completes, and the user is then sent to the
        // unknown-sources setting for this package and asked to retry.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        AppUpdateStore.installUpdate(rule.activity, "https://updates.example/Guido/releases/Guido-0.2.14-19.apk", "0.2.14")
        idleUntil { !AppUpdateStore.state.value.downloading }
        assertEquals("Allow app installs for Guido, then tap Update again.", AppUpdateStore.state.value.status)
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:com.valmevia.guido.and", opened.dataString)
    }
}
