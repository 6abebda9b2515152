package com.example.sophiaspace.ui.sky

import com.example.sophiaspace.sky.Vec3

/**
 * One alignment capture: the model-frame vector, the ray into the scene, and the
 * tangent-plane coordinates where it was placed.
 */
class AlignCapture(val model: Vec3, val ray: Vec3, val tan: Pair<Double, Double>)
