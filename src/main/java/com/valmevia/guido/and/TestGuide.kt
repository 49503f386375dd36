package com.valmevia.guido.and

/**
 * Bundles one guide's text, video source, projection, subtitle cues and telemetry points; cues and
 * points may be empty lists.
 */
private data class TestGuide(
    val title: String,
    val summary: String,
    val sourceSrt: String,
    val videoFile: String,
    val videoUrl: String,
    val videoProjection: TourVideoProjection,
    val telemetryNote: String,
    val cues: List<GuideCue>,
    val points: List<TelemetryPoint>
)
