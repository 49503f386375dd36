package com.valmevia.guido.and

import android.content.Context

/**
 * One track sample at timeMs, with units given by the field suffixes.
 */
internal data class TelemetryPoint(
    val timeMs: Int,
    val lat: Double,
    val lon: Double,
    val altitudeM: Double,
    val speedKmh: Double,
    val distanceM: Double,
)

/**
 * Reads a raw telemetry file: a header line, then one point a row as
 * timeMs,lat,lon,altitudeM,speedKmh,distanceM.
 */
internal fun readTelemetry(context: Context, rawId: Int): List<TelemetryPoint> =
    context.resources.openRawResource(rawId).bufferedReader().useLines { lines ->
        lines.drop(1).filter { it.isNotBlank() }.map { line ->
            val v = line.split(",")
            TelemetryPoint(v[0].trim().toInt(), v[1].toDouble(), v[2].toDouble(), v[3].toDouble(), v[4].toDouble(), v[5].toDouble())
        }.toList()
    }
