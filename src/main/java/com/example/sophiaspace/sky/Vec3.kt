package com.example.sophiaspace.sky

/** A 3-D vector; sky directions are unit vectors. */
data class Vec3(val x: Double, val y: Double, val z: Double)
