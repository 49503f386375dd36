package com.valmevia.guido.and

/**
 * One track sample at timeMs, with units given by the field suffixes.
 */
private data class TelemetryPoint(
    val timeMs: Int,
    val lat: Double,
    val lon: Double,
    val altitudeM: Double,
    val speedKmh: Double,
    val distanceM: Double,
)
