/*
 * Turns a time in milliseconds and an observer's latitude and longitude into where the Sun, the
 * Moon and stars stand. Time goes through julianDay, and the Sun and Moon come out as ecliptic
 * longitudes. equatorial converts those to right ascension and declination, and horizontal, given
 * the sidereal time, places them in the observer's sky.
 */
package com.example.sophiaspace.sky

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Low-precision sky positions (to about a degree), angles in degrees. */
object Astronomy {
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)

    /**
     * Dividing by a day's 86,400,000 ms gives days, which are then shifted onto the Julian day
     * count.
     */
    fun julianDay(millis: Long) = millis / 86_400_000.0 + 2_440_587.5

    /** Local sidereal time: the right ascension on the meridian at longitude [lon] (east +). */
    fun siderealTime(jd: Double, lon: Double) = (280.46061837 + 360.98564736629 * (jd - 2_451_545.0) + lon).mod(360.0)

    /** Direction in the horizon frame (x east, y north, z up) of right ascension and declination. */
    fun horizontal(ra: Double, dec: Double, lat: Double, lst: Double): Vec3 {
        // The hour angle: how far west of the meridian the object stands. An object on the
        // meridian with declination equal to the latitude gets alt 90° and the vector (0, 0, 1).
        val h = rad(lst - ra)
        val d = rad(dec)
        val p = rad(lat)
        val alt = asin(sin(d) * sin(p) + cos(d) * cos(p) * cos(h))
        // Azimuth from north through east.
        val az = atan2(-sin(h) * cos(d), sin(d) * cos(p) - cos(d) * sin(p) * cos(h))
        return Vec3(cos(alt) * sin(az), cos(alt) * cos(az), sin(alt))
    }

    /** The Sun's ecliptic longitude. */
    fun sunLongitude(jd: Double): Double {
        val n = jd - 2_451_545.0
        val g = rad(357.528 + 0.9856003 * n)
        // Not reduced to 0..360. moonPhase reduces only the Moon-minus-Sun difference, so a Moon
        // 90° ahead gives 0.25.
        return 280.460 + 0.9856474 * n + 1.915 * sin(g) + 0.020 * sin(2 * g)
    }

    /** The Moon's ecliptic longitude and latitude, with its largest periodic terms. */
    fun moonEcliptic(jd: Double): Pair<Double, Double> {
        val n = jd - 2_451_545.0
        val m = rad(134.963 + 13.064993 * n)  // the Moon's mean anomaly
        val d = rad(297.850 + 12.190749 * n)  // its mean elongation from the Sun
        val f = rad(93.272 + 13.229350 * n)   // its argument of latitude
        val lon = 218.316 + 13.176396 * n + 6.289 * sin(m) + 1.274 * sin(2 * d - m) + 0.658 * sin(2 * d) + 0.214 * sin(2 * m)
        return lon to 5.128 * sin(f)
    }

    /** Right ascension and declination of an ecliptic longitude and latitude. */
    fun equatorial(lon: Double, lat: Double): Pair<Double, Double> {
        val e = rad(23.439)
        val l = rad(lon)
        val b = rad(lat)
        val ra = atan2(sin(l) * cos(e) - Math.tan(b) * sin(e), cos(l))
        // For example, longitude 90° and latitude 0 give right ascension 90° and declination
        // 23.439°.
        return deg(ra).mod(360.0) to deg(asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(l)))
    }

    /** Fraction of the Moon's month: 0 new, 0.5 full, as drawMoonPhase takes it. */
    fun moonPhase(jd: Double) = ((moonEcliptic(jd).first - sunLongitude(jd)) / 360.0).mod(1.0)
}
