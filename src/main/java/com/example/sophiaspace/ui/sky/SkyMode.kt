/*
 * Three fixed modes, whose declaration order sets each ordinal, starting with DRAG at 0.
 */
package com.example.sophiaspace.ui.sky

/** How the sky view is driven. */
enum class SkyMode {
    DRAG,

    SENSOR,

    AR,
}
