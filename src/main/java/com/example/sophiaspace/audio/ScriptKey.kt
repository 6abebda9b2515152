/*
 * Holds every narration line as an enum constant whose text speak() hands to speakText, so callers
 * pick a line by key rather than by raw string. Constants are grouped by screen: home taps, the
 * orbit, day-and-night, moon, rocket and night-sky labs, the sandbox and its consequence messages,
 * and a grown-up gate.
 */
package com.example.sophiaspace.audio

/**
 * line goes unchanged to the TTS engine, so dashes, ellipses, capitals and emoji reach it exactly
 * as written here.
 */
enum class ScriptKey(val line: String) {
    // ── Home selector taps ──
    HOME_WELCOME("Welcome to space, Mira! Tap somewhere to explore!"),
    HOME_SANDBOX("The playground! You can move the planets yourself!"),
    /**
     * Plain text with no placeholders, so it is spoken the same wherever it is used.
     */
    HOME_COMING_SOON("We're still building this one. Soon, I promise!"),

    HOME_ORBITS("Spinning! Watch everybody circle the Sun, around and around!"),
    HOME_DAY_NIGHT("Day and night! Give the Earth a spin with your finger!"),
    HOME_MOON("The Moon! Let's see why it looks different every night."),

    // ── Orbit lab ──
    ORBITS_INTRO("Everybody is going around the Sun — around and around, like a big dance! Slide the magic clock to make time go faster."),
    ORBITS_YEAR_DONE("Look! Earth went all the way around the Sun. That's one whole year — one more birthday for you!"),
    ORBITS_SPIN_MARKER("See the little dot on Earth? Earth is spinning like a top WHILE it goes around. Spinning makes days. Going around makes years!"),
    ORBITS_FAST("Wheee, time is zooming! Watch how the close planets zip around fastest."),

    // ── Day & night lab ──
    DAYNIGHT_INTRO("Here's our Earth, and here's our little house. Put your finger on Earth and give it a spin!"),
    DAYNIGHT_SUNRISE("Good morning! Our house is turning toward the Sun. The Sun isn't moving — WE are spinning!"),
    DAYNIGHT_SUNSET("Shhh… night-time. Our house is spinning away from the Sun now. Sleep tight, little house."),
    DAYNIGHT_DONE("You made a whole day and a whole night, all by yourself! Spinning toward the Sun is morning, spinning away is night."),

    // ── Moon lab ──
    MOON_INTRO("The Moon doesn't have its own light — it catches the Sun's light, like catching a ball of sunshine! One side is always sunny. Drag the Moon around our Earth and watch the window up top."),
    MOON_CYCLE_DONE("You took the Moon all the way around! That's a whole month of moon shapes. The sunny side was there the whole time — we just see different amounts of it!"),

    // ── Rocket ──
    HOME_ROCKET("The rocket! Let's learn how to fly to other planets!"),
    ROCKET_A_INTRO("Here's our rocket! Tilt its nose with your finger, then tap launch. Let's see what happens if we go straight up!"),
    /**
     * ROCKET_A_HOP and ROCKET_A_ORBIT describe the two outcomes of the tilt-and-launch step set up
     * by ROCKET_A_INTRO.
     */
    ROCKET_A_HOP("Up, up, up… and back down! The pull always brings it home. A parachute, phew! What if we tilt it over more?"),
    ROCKET_A_ORBIT("Look at it curve! It's going so fast sideways that it keeps missing the ground… it keeps missing FOREVER. That's called an orbit!"),
    ROCKET_B_INTRO("Mars is the red one, way out there — and it's MOVING. Drag the arrow to aim, then tap launch!"),
    /**
     * Miss, hint and success lines for the aim-ahead task that ROCKET_B_INTRO sets up.
     */
    ROCKET_B_MISS_GHOST("Whoosh — we flew to where Mars WAS! See the ghost? Mars kept going. Sneaky Mars!"),
    ROCKET_B_HINT("Here's a secret: aim AHEAD of Mars — at where it's GOING to be. Try the sparkly spot!"),
    ROCKET_B_SUCCESS("YOU CAUGHT MARS! You aimed where it was GOING to be — that's exactly how real rocket pilots do it!"),

    // ── Night sky ──
    HOME_SKY("The night sky! The real stars are waiting for us."),
    SKY_INTRO("These are the real stars above your house, right now! Drag the sky around, or take me outside tonight. When you find a star picture, hold still on it!"),
    /**
     * SKY_SENSOR_ON and SKY_CALIBRATE both ask for the figure-eight motion, with different
     * wording.
     */
    SKY_SENSOR_ON("Magic window time! Hold the phone up like a window and look around the sky. If it gets confused, draw a big lazy eight in the air!"),
    SKY_AR_ON("Look THROUGH the phone! The star pictures are hiding right there in your real sky!"),
    SKY_MOON_TAP("That's our Moon — looking exactly like it does outside tonight! Go check!"),
    SKY_CALIBRATE("Hmm, the compass feels dizzy! Draw a big lazy eight in the air with the phone!"),
    /**
     * SKY_ALIGN_FIRST_DONE asks for one more tap and SKY_ALIGN_DONE confirms, so the pair reads in
     * that order.
     */
    SKY_ALIGN_FIRST_DONE("Got it! Now tap one more bright one to make the sky line up perfectly."),
    SKY_ALIGN_DONE("The sky lines up now! ✨ Beautiful pointing!"),
    // ── Sandbox ──
    SANDBOX_EARTH_MOON_INTRO("Let's zoom way, way in! Here's our Earth, and our Moon going around it. Try dragging the Moon with your finger!"),
    SANDBOX_SUN_INTRO("Here's the Sun and its family! Everybody is circling the Sun. Try dragging a planet and see what happens!"),
    /**
     * SANDBOX_GRABBED and SANDBOX_NEW_ORBIT read as a pair: picking a body up, then reacting to
     * its new path.
     */
    SANDBOX_GRABBED("Whee! You've got it! Where will you put it?"),
    SANDBOX_NEW_ORBIT("Look at that! A whole new path. Closer to the middle means faster — farther means slower!"),

    // ── Consequences and bring-it-back ──
    CONSEQUENCE_ESCAPED("Oh no! It's flying away into space! Gravity can't hold it anymore. Can you put it back?"),
    CONSEQUENCE_CRASHED("Sizzle! Too close! It fell right in. Let's put it back where it belongs."),
    CONSEQUENCE_LOST("It's so far away now, it's lost in space! Press the big button to bring it home."),
    CONSEQUENCE_TOO_HOT("If Earth lived this close to the Sun, it would always be too hot for us! See it sweating? Let's find it a comfy spot."),
    CONSEQUENCE_TOO_COLD("If Earth lived way out here, it would always be too cold. Everything would freeze! See it shivering? Let's bring it home."),
    CONSEQUENCE_WOBBLY("Look! Its path is all squished now, like an egg. What a wobbly year that would be!"),
    CONSEQUENCE_RESTORED("You did it! Everything is back where it belongs. The sky is happy again!"),
    /**
     * The only constant in this group without the CONSEQUENCE_ prefix.
     */
    PUT_IT_BACK("Okay! Watch everything float back home."),

    // ── Grown-up gate ──
    GATE_PROMPT("This door is for grown-ups. Go get a big person!")
}
