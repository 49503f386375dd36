/*
 * Two video projections, each with a display label, chosen from text by fromJson.
 */
package com.valmevia.guido.and

enum class TourVideoProjection(val label: String) {
    Flat("Flat video"),
    Equirectangular("360 equirectangular");

    companion object {
        /**
         * Lowercases first, so "360" or "Spherical" give Equirectangular; any other string, empty
         * included, gives Flat.
         */
        fun fromJson(value: String): TourVideoProjection = when (value.lowercase()) {
            "360", "equirect", "equirectangular", "spherical" -> Equirectangular
            else -> Flat
        }
    }
}
