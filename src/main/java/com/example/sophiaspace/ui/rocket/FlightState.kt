package com.example.sophiaspace.ui.rocket

/** Where lesson A's rocket is. */
internal enum class FlightState { ON_PAD, ASCENDING, FLYING, ORBITING, PARACHUTE }
