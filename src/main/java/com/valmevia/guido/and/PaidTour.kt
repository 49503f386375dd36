package com.valmevia.guido.and

/**
 * A purchasable tour; price is kept as display text, not a number.
 */
private data class PaidTour(
    val title: String,
    val description: String,
    val price: String,
    val variants: List<String>,
    val paymentUrl: String,
)
