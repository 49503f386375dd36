/*
 * Builds a fixed catalogue of two test guides. Each guide pairs its title, summary and SRT name
 * with a video file name, a download URL, a projection and a list of cues, with the cues' first
 * arguments rising. Each guide's telemetry points are read through the given Context from its own
 * raw resource. The first guide's URL comes from BuildConfig.
 */
package com.valmevia.guido.and

import android.content.Context

/**
 * Data class, so two guides with equal fields compare equal, and copy can change one field while
 * keeping the rest.
 */
internal data class TestGuide(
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

/**
 * The test guides that the Routes tab plays and the Media tab keeps for offline use.
 */
internal object TestGuides {
    /**
     * Returns a new list on each call, so both telemetry resources are read again every time. The
     * second guide's projection passes "equirectangular" to fromJson, which yields
     * Equirectangular.
     */
    fun all(context: Context): List<TestGuide> = listOf(
        TestGuide(
            title = "Old town test tour",
            summary = "A short walk from the river to the castle path, with a stop at each landmark.",
            sourceSrt = "test_tour.srt",
            videoFile = "dzA2S-260528-1232-hd.mp4",
            videoUrl = BuildConfig.GUIDE_VIDEO_URL,
            videoProjection = TourVideoProjection.Flat,
            telemetryNote = "Telemetry recorded on foot, one point every 10 seconds.",
            cues = listOf(
                GuideCue(0, "Start", "Begin at the bridge and face the old town."),
                GuideCue(30_000, "Market square", "The square has held a market since the Middle Ages."),
                GuideCue(70_000, "Town hall", "Look up at the clock tower above the arcade."),
                GuideCue(110_000, "Castle path", "The path climbs to the castle from here."),
            ),
            points = readTelemetry(context, R.raw.test_tour_telemetry),
        ),
        TestGuide(
            title = "Bled lake ride 360",
            summary = "A 360 ride along the northern shore of Lake Bled; pan to look around.",
            sourceSrt = "bled_lake_ride_360.srt",
            videoFile = "bled-lake-ride-360.mp4",
            videoUrl = "https://updates.example/Guido/media/bled-lake-ride-360.mp4",
            videoProjection = TourVideoProjection.fromJson("equirectangular"),
            telemetryNote = "Telemetry recorded by bike, one point every 15 seconds.",
            cues = listOf(
                GuideCue(0, "Lakeside start", "The ride starts on the western shore."),
                GuideCue(60_000, "Island view", "The church on the island comes into view."),
                GuideCue(120_000, "Castle cliff", "Bled Castle stands on the cliff above the shore."),
            ),
            points = readTelemetry(context, R.raw.bled_lake_ride_360_telemetry),
        ),
    )
}
