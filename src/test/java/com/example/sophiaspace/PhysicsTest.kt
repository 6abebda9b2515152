/*
 * Tests the physics and lesson helpers with no UI: a probe orbiting a fixed Sun in GravitySim, the
 * GravityTurn tilt cutoff, and how RevolutionTracker counts laps from successive points on the
 * unit circle.
 */
package com.example.sophiaspace

import com.example.sophiaspace.lessons.GravityTurn
import com.example.sophiaspace.lessons.RevolutionTracker
import com.example.sophiaspace.physics.Body
import com.example.sophiaspace.physics.GravitySim
import com.example.sophiaspace.physics.OrbitalMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class PhysicsTest {
    // Distances from the Sun over one lap, in frame-sized steps.
    private fun lap(speedFactor: Double): List<Double> {
        // The probe starts 0.72 units along x, moving along y, so speedFactor times the circular
        // speed decides whether the path stays round (1.0) or dips inward (below 1).
        val probe = Body("p", "Probe", 0.0, 0.72, 0.0, 0.0, OrbitalMath.circularSpeed(0.72) * speedFactor)
        // The Sun is fixed, so only the probe moves; compress is passed as 0.0.
        val sim = GravitySim(listOf(Body("sun", "Sun", 1.0, 0.0, 0.0, 0.0, 0.0, fixed = true), probe), compress = 0.0)
        // Each step is one thousandth of the circular period 2π·r/v, so 1000 steps make exactly
        // one lap at circular speed, and the distance is read after every step.
        return List(1000) { sim.advance(2 * PI * 0.72 / OrbitalMath.circularSpeed(0.72) / 1000); hypot(probe.x, probe.y) }
    }

    @Test
    fun circularSpeedKeepsTheRadiusAndSlowerFallsIn() {
        // At circular speed the radius may drift by less than 0.005 over the lap; at 0.6 of that
        // speed the probe must come within 0.4 of the Sun.
        assertTrue(lap(1.0).all { Math.abs(it - 0.72) < 0.005 })
        assertTrue(lap(0.6).min() < 0.4)
    }

    @Test
    fun gravityTurnOrbitsFromFiftyDegrees() {
        // 49.9 against 50 pins the boundary: 50 itself already counts as an orbit.
        assertEquals(GravityTurn.Outcome.HOP, GravityTurn.outcome(49.9f))
        assertEquals(GravityTurn.Outcome.ORBIT, GravityTurn.outcome(50f))
    }

    private fun turn(tracker: RevolutionTracker, from: Double, to: Double): Int {
        var done = 0
        for (i in 0..100) {
            // 101 evenly spaced angles, both ends included, fed in as cos/sin points; the result
            // counts the updates that returned true.
            val a = from + (to - from) * i / 100
            if (tracker.update(cos(a), sin(a))) done++
        }
        return done
    }

    @Test
    fun revolutionTrackerCountsFullTurnsEitherWayButNotBackAndForth() {
        val tracker = RevolutionTracker()
        // 2π + 0.1 passes one full turn forward; the same sweep backward also counts once, and
        // revolutions reports that one lap.
        assertEquals(1, turn(tracker, 0.0, 2 * PI + 0.1))
        tracker.reset()
        assertEquals(1, turn(tracker, 0.0, -2 * PI - 0.1))
        assertEquals(1, tracker.revolutions)
        tracker.reset()
        // Going 0 to 3 and then 3 to −3 sweeps 9 radians in all, more than 2π, but the direction
        // reverses, so no lap is counted.
        assertEquals(0, turn(tracker, 0.0, 3.0))
        assertEquals(0, turn(tracker, 3.0, -3.0))
        // Coming back to angle 0 afterwards still completes no full turn.
        assertFalse(tracker.update(1.0, 0.0))
        assertEquals(0, tracker.revolutions)
    }
}
