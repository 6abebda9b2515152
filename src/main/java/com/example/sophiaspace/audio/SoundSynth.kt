/*
 * Builds three short effects as 16-bit mono PCM at 22,050 samples a second and plays them on
 * demand. init fills the byte arrays once. Before it runs, every play call finds an empty array
 * and stays silent. Each play reads the shared volume scale once, copies the bytes into a fresh
 * static-mode AudioTrack and lets that track release itself at its last frame.
 */
package com.example.sophiaspace.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * The app's sound effects, made in code as 16-bit PCM, so the app ships no sound files. Each play
 * gets its own short AudioTrack at the current volume scale.
 */
object SoundSynth {
    private const val RATE = 22050

    @Volatile private var volumeScale = 1f
    private var pop = ByteArray(0)
    private var whoosh = ByteArray(0)
    private var fanfare = ByteArray(0)

    /** Builds the three sounds once; the context is not kept. */
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context) {
        // A second call keeps the sounds already built, since pop is only empty before the first
        // build.
        if (pop.isNotEmpty()) return
        // A blip falling from 900 Hz to 300 Hz, fading out.
        pop = pcm(0.09) { t -> sin(2 * PI * (900 - 600 * t / 0.09) * t) * (1 - t / 0.09) }
        // White noise through a low-pass whose cutoff sweeps up, then back down.
        val noise = Random(7)
        var low = 0.0
        // The lambda updates low on every call, so this filter depends on pcm asking for samples
        // strictly in time order, one after another.
        whoosh = pcm(0.6) { t ->
            val sweep = sin(PI * t / 0.6)
            low += (0.02 + 0.3 * sweep) * (noise.nextDouble(-1.0, 1.0) - low)
            low * sweep * 2
        }
        // C5, E5, G5 and a held C6: a rising arpeggio.
        val notes = doubleArrayOf(523.25, 659.25, 783.99, 1046.5)
        fanfare = pcm(0.75) { t ->
            val i = minOf((t / 0.15).toInt(), 3)
            val fade = 1 - (t - i * 0.15) / (if (i < 3) 0.15 else 0.3)
            (sin(2 * PI * notes[i] * t) + 0.3 * sin(4 * PI * notes[i] * t)) * 0.7 * fade
        }
    }

    /** 0 silences the effects; MainActivity lowers it while narration speaks. */
    fun setVolumeScale(scale: Float) {
        volumeScale = scale.coerceIn(0f, 1f)
    }

    fun playPop() = play(pop)

    fun playWhoosh() = play(whoosh)

    fun playFanfare() = play(fanfare)

    private fun play(sound: ByteArray) {
        val volume = volumeScale
        if (volume <= 0f || sound.isEmpty()) return
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(sound.size)
            .build()
        // In static mode the whole clip is written before play, into a buffer sized to exactly its
        // bytes.
        track.write(sound, 0, sound.size)
        track.setVolume(volume)
        // Released once the last frame has played, so tracks don't pile up.
        track.notificationMarkerPosition = sound.size / 2 - 1
        track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(t: AudioTrack) = t.release()
            override fun onPeriodicNotification(t: AudioTrack) = Unit
        })
        track.play()
    }

    /** Samples [seconds] of [wave] (time -> -1..1) as little-endian 16-bit PCM. */
    private fun pcm(seconds: Double, wave: (Double) -> Double): ByteArray {
        // Two bytes per sample. For example, 0.09 s gives 1,984 samples and 3,968 bytes, so the
        // marker play waits for is frame 1,983.
        val out = ByteArray((seconds * RATE).toInt() * 2)
        for (i in 0 until out.size / 2) {
            // The 0.8 factor leaves headroom below the 16-bit peak. The low byte is stored first,
            // so a sample of 300 becomes 0x2C, then 0x01.
            val s = (wave(i.toDouble() / RATE).coerceIn(-1.0, 1.0) * 0.8 * Short.MAX_VALUE).toInt()
            out[2 * i] = s.toByte()
            out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }
}
