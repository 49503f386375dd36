/*
 * The Tours tab: the paid tours as a list, or the selected tour's details with its payment page.
 * Payment happens on the web page in the browser; the app has no billing and unlocks nothing.
 */
package com.valmevia.guido.and

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Opens a web page in the browser. */
internal fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the browser. With no app
    // to handle the URL, startActivity throws, and nothing here catches it.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The caller owns selectedTour: null shows the list and a tour shows its details. onSelectTour and
 * onBackToTours are the only ways this screen changes it.
 */
@Composable
internal fun ToursScreen(
    padding: PaddingValues,
    selectedTour: PaidTour?,
    onSelectTour: (PaidTour) -> Unit,
    onBackToTours: () -> Unit,
) {
    val context = LocalContext.current
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One LazyColumn serves both views: one item per tour in the list, or a single item
        // holding the details.
        if (selectedTour == null) {
            item { Text("Paid tours", style = MaterialTheme.typography.headlineSmall) }
            // The whole card is clickable and hands its tour to onSelectTour.
            items(PaidTours.all) { tour ->
                Card(Modifier.fillMaxWidth().clickable { onSelectTour(tour) }) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tour.title, style = MaterialTheme.typography.titleMedium)
                        Text(tour.description)
                        Text(tour.price, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            // The portal link comes after the last tour card.
            item {
                TextButton(onClick = { openUrl(context, BuildConfig.APP_TOURS_URL) }) { Text("All tours on the portal") }
            }
        } else {
            item {
                // The details sit in one Column inside a single lazy item, so they scroll as one
                // block.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(selectedTour.title, style = MaterialTheme.typography.headlineSmall)
                    Text(selectedTour.description)
                    Text(selectedTour.price, style = MaterialTheme.typography.titleMedium)
                    Text("Variants", style = MaterialTheme.typography.titleSmall)
                    // Each variant gets a bullet line. An empty list leaves only the Variants
                    // heading.
                    selectedTour.variants.forEach { Text("• $it") }
                    // The button only opens the tour's payment page; nothing comes back to the app
                    // after paying.
                    Button(onClick = { openUrl(context, selectedTour.paymentUrl) }) {
                        Text("Pay ${selectedTour.price} on the web")
                    }
                    TextButton(onClick = { openUrl(context, BuildConfig.APP_TOURS_URL) }) { Text("All tours on the portal") }
                    // Back clears the selection through the caller, which brings the list back.
                    OutlinedButton(onClick = onBackToTours) { Text("Back to tours") }
                }
            }
        }
    }
}
