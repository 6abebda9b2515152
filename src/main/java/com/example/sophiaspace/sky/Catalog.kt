/*
 * Parses the compact text below into Star and Constellation objects once, when Catalog is first
 * used. Each drawing line refers to two stars by their position in that constellation's star list.
 */
package com.example.sophiaspace.sky

/**
 * Angles in degrees; a smaller magnitude is a brighter star.
 */
class Star(val ra: Double, val dec: Double, val mag: Double)

/**
 * Each pair in lines holds two indices into stars, such as 0-2 joining the first and third stars.
 */
class Constellation(val id: String, val name: String, val stars: List<Star>, val lines: List<Pair<Int, Int>>)

/** A few well-known star pictures; stars as "RA Dec magnitude" in degrees (J2000), lines as star pairs. */
object Catalog {
    /**
     * Numbers within a star must be separated by exactly one space, and stars by commas. A stray
     * space or a missing number throws while the list is being built.
     */
    private fun make(id: String, name: String, stars: String, lines: String) = Constellation(
        id, name,
        stars.split(",").map { s -> s.trim().split(" ").map { it.toDouble() }.let { Star(it[0], it[1], it[2]) } },
        lines.split(" ").map { l -> l.split("-").let { it[0].toInt() to it[1].toInt() } },
    )

    val constellations = listOf(
        // Betelgeuse, Rigel, Bellatrix, Saiph, Alnitak, Alnilam, Mintaka.
        make("orion", "Orion", "88.79 7.41 0.5, 78.63 -8.20 0.1, 81.28 6.35 1.6, 86.94 -9.67 2.1, 85.19 -1.94 1.8, 84.05 -1.20 1.7, 83.00 -0.30 2.2", "0-2 0-4 2-6 4-5 5-6 4-3 6-1"),
        // Dubhe, Merak, Phecda, Megrez, Alioth, Mizar, Alkaid.
        make("big_dipper", "Big Dipper", "165.93 61.75 1.8, 165.46 56.38 2.4, 178.46 53.69 2.4, 183.86 57.03 3.3, 193.51 55.96 1.8, 200.98 54.93 2.3, 206.89 49.31 1.9", "0-1 1-2 2-3 3-0 3-4 4-5 5-6"),
        // Caph, Schedar, Gamma, Ruchbah, Segin.
        make("cassiopeia", "Cassiopeia", "2.29 59.15 2.3, 10.13 56.54 2.2, 14.18 60.72 2.2, 21.45 60.24 2.7, 28.60 63.67 3.4", "0-1 1-2 2-3 3-4"),
        // Deneb, Sadr, Gienah, Delta, Albireo.
        make("cygnus", "Swan", "310.36 45.28 1.3, 305.56 40.26 2.2, 311.55 33.97 2.5, 296.24 45.13 2.9, 292.68 27.96 3.1", "0-1 1-4 2-1 1-3"),
    )
}
