package com.example.sophiaspace.ui.rocket

/** Where lesson A's rocket is: on the pad, climbing to orbit, hopping, in orbit or under its parachute. */
internal enum class FlightState { ON_PAD, ASCENDING, FLYING, ORBITING, PARACHUTE }
