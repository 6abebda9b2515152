/*
 * Tests the sky math against known values and the sky view's two ways of finding a constellation.
 * Astronomy gives the Julian day, sidereal time, horizontal coordinates and moon phase, and
 * SkyAlignment.solve recovers a rotation and scale from two captured star pairs. The screen tests
 * pick whichever of two constellations lies nearest the start view, bring it to the middle by a
 * drag or by a simulated rotation sensor, and expect its sticker and its spoken name.
 */
package com.example.sophiaspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.sky.Astronomy
import com.example.sophiaspace.sky.Catalog
import com.example.sophiaspace.sky.Quat
import com.example.sophiaspace.sky.SkyAlignment
import com.example.sophiaspace.sky.Vec3
import com.example.sophiaspace.ui.sky.AlignCapture
import com.example.sophiaspace.ui.sky.SkyViewScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
class SkyTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Julian day for an ISO-8601 instant, passed through epoch milliseconds.
     */
    private fun jd(iso: String) = Astronomy.julianDay(Instant.parse(iso).toEpochMilli())

    @Test
    fun siderealTimeAltitudeAndMoonPhaseMatchKnownValues() {
        // Greenwich sidereal time on 1987-04-10 at 0h UT is 13h10m46.37s.
        val lst = Astronomy.siderealTime(jd("1987-04-10T00:00:00Z"), 0.0)
        // 197.6932° is that sidereal time at 15° per hour, checked to a thousandth of a degree.
        assertEquals(197.6932, lst, 0.001)
        // Spica from Greenwich then, 3.6° east of the meridian: a bit under 90° − (51.48° + 11.16°).
        assertEquals(27.27, Math.toDegrees(asin(Astronomy.horizontal(201.30, -11.16, 51.48, lst).z)), 0.05)
        // A full moon.
        assertEquals(0.5, Astronomy.moonPhase(jd("2024-01-25T17:54:00Z")), 0.02)
    }

    @Test
    fun alignmentRecoversAKnownRotationAndScale() {
        val turn = Quat.axisAngle(Vec3(1.0, 2.0, 3.0), 0.4)
        val m1 = Vec3(0.1, 1.0, 0.3).normalized()
        val m2 = Vec3(0.4, 0.9, 0.2).normalized()
        // The real pair stands 1.2 times as far apart as the drawn pair.
        val r1 = turn.rotate(m1)
        // r2 is r1 turned toward the rotated m2 by 1.2 times the drawn separation, so the pair
        // stays in the rotated plane but is stretched.
        val r2 = Quat.axisAngle(r1 cross turn.rotate(m2), 1.2 * m1.angleTo(m2)).rotate(r1)
        val solved = SkyAlignment.solve(AlignCapture(m1, r1, 0.0 to 0.0), AlignCapture(m2, r2, 0.0 to 0.0))
        assertEquals(1.2, solved.scale, 1e-9)
        val probe = Vec3(-0.3, 0.2, 0.9)
        // The squared length of the difference on an unrelated probe vector checks the whole
        // rotation, not just the two captured directions.
        assertEquals(0.0, (solved.rotation.rotate(probe) - turn.rotate(probe)).let { it dot it }, 1e-12)
    }

    /**
     * Set by showSky and read by awaitFound; it is lateinit, so awaitFound must run only after
     * showSky.
     */
    private lateinit var settings: AppSettings

    /**
     * Shows the sky at 40.8° N, 74.24° W, and gives the azimuth and altitude (degrees) of the middle
     * of the always-up picture nearest the start view (north, 40° up).
     */
    private fun showSky(): Triple<String, Double, Double> {
        compose.mainClock.autoAdvance = false
        settings = host { narrator, s -> SkyViewScreen({}, narrator, s) }
        // Uses the current wall clock, so which of the two constellations is picked depends on
        // when the test runs.
        val lst = Astronomy.siderealTime(Astronomy.julianDay(System.currentTimeMillis()), -74.24)
        return Catalog.constellations.filter { it.id == "cassiopeia" || it.id == "big_dipper" }.map { c ->
            val v = c.stars.map { Astronomy.horizontal(it.ra, it.dec, 40.8, lst) }.reduce { a, b -> a + b }.normalized()
            // Azimuth is atan2(x, y), so 0 is north along y and angles grow toward x; altitude is
            // asin(z).
            Triple(c.id, Math.toDegrees(atan2(v.x, v.y)), Math.toDegrees(asin(v.z)))
        }.minBy { (_, az, alt) -> Math.abs(az) + Math.abs(alt - 40) }
    }

    private fun awaitFound(id: String) {
        // 2.5 seconds of holding the view pass before the sticker and the spoken name are checked.
        compose.mainClock.advanceTimeBy(2_500)
        compose.awaitSticker(settings, "const_$id")
        assertEquals(Catalog.constellations.first { it.id == id }.name, lastSpoken())
    }

    @Test
    fun holdingAPictureInTheMiddleByDragFindsIt() {
        val (id, az, alt) = showSky()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.SKY_INTRO.line, lastSpoken())
        compose.onRoot().performTouchInput {
            // The view turns by finger pixels over the focal length; the touch slop is not counted.
            val f = width / 2f / tan(PI / 6).toFloat()
            // Dragging left turns the view right, so x is the negated azimuth; y is the altitude
            // above 40°.
            val move = Offset(-Math.toRadians(az).toFloat() * f, Math.toRadians(alt - 40).toFloat() * f)
            // The touch slop is added along the drag direction to every point after the first, so
            // the movement that counts is exactly move.
            val slop = move / move.getDistance() * viewConfiguration.touchSlop
            // The drag is centred on the screen, running from half a move before the center to
            // half a move after it.
            down(center - move / 2f)
            for (i in 1..10) moveTo(center - move / 2f + slop + move * (i / 10f))
            up()
        }
        awaitFound(id)
    }

    @Test
    fun theMagicWindowFollowsTheRotationSensor() {
        val rotate = rotationSensor()
        val (id, az, alt) = showSky()
        compose.onNodeWithText("📱 Window").performClick()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.SKY_SENSOR_ON.line, lastSpoken())
        // Phone tipped up from flat by 90° + altitude, then turned to the azimuth: its back looks there.
        rotate(
            Quat.axisAngle(Vec3(0.0, 0.0, 1.0), -Math.toRadians(az)) * Quat.axisAngle(Vec3(1.0, 0.0, 0.0), Math.toRadians(90 + alt)),
        )
        awaitFound(id)
    }
}
