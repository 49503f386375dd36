/*
 * Hosts the Compose UI: it initializes AppSettingsStore, then passes GuidoApp an AppFeedback bound
 * to the lifecycle scope and a callback capturing this activity's window.
 */
package com.valmevia.guido.and

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppSettingsStore.initialize(applicationContext)

        val feedback = AppFeedback(applicationContext, lifecycleScope)
        setContent {
            GuidoApp(
                feedback,
                { feedback.capture(window) }
            )
        }
    }
}
