package com.example.sophiaspace.sky

/** How the drawn sky is turned and scaled to sit on the camera's view of the real one. */
object SkyAlignment {
    data class Correction(val rotation: Quat, val scale: Double)
}
