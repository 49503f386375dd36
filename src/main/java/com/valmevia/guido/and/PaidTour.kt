/*
 * Describes the paid tours and lists the fixed set on offer. Each payment URL appends an ampersand
 * and a tour parameter to BuildConfig.APP_PAYMENT_URL, so that base URL must already carry a query
 * string.
 */
package com.valmevia.guido.and

internal data class PaidTour(
    val title: String,
    val description: String,
    val price: String,
    val variants: List<String>,
    val paymentUrl: String,
)

/**
 * The paid tours offered on the portal; each is paid for on its web page.
 */
internal object PaidTours {
    /**
     * Built once, when PaidTours is first accessed; prices are preformatted display strings, not
     * numeric amounts.
     */
    val all = listOf(
        PaidTour(
            title = "Ljubljana old town",
            description = "A two-hour guided walk through the old town, the market and the castle hill.",
            price = "€12.00",
            variants = listOf("Walking, 2 h", "Cycling, 1 h"),
            paymentUrl = "${BuildConfig.APP_PAYMENT_URL}&tour=ljubljana-old-town",
        ),
        PaidTour(
            title = "Lake Bled circuit",
            description = "The shore path around Lake Bled with views of the island and the castle.",
            price = "€15.00",
            variants = listOf("Walking, 2.5 h", "Cycling, 45 min", "360 video"),
            paymentUrl = "${BuildConfig.APP_PAYMENT_URL}&tour=lake-bled-circuit",
        ),
        PaidTour(
            title = "Soča valley",
            description = "Bridges, gorges and the emerald river from Bovec to Kobarid.",
            price = "€20.00",
            variants = listOf("Driving, 1 day", "Cycling, 2 days"),
            paymentUrl = "${BuildConfig.APP_PAYMENT_URL}&tour=soca-valley",
        ),
    )
}
