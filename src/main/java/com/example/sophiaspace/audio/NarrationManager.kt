/*
 * Wraps the platform TextToSpeech engine so that screens can ask for speech before the engine has
 * finished starting. Requests made during startup are held in a queue. They are replayed in order
 * once the engine reports success and the US-English voice is accepted. speakText is the entry
 * point for every request: it retries a failed start, buffers while not ready, and otherwise
 * passes the text to speakNow. speakNow applies the current rate and volume and picks flush or
 * append mode from the priority. The utterance listener drives the isSpeaking flow, and shutdown
 * stops and releases the engine.
 */
package com.example.sophiaspace.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NarrationManager(
    private val context: Context,
) {

    /**
     * INTERRUPT maps to QUEUE_FLUSH and, before the engine is ready, also discards buffered
     * requests; ENQUEUE maps to QUEUE_ADD and keeps them.
     */
    enum class Priority { INTERRUPT, ENQUEUE }

    /**
     * Set true by the listener's onStart, and false by onDone, either onError overload, or stop().
     */
    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking

    /**
     * Becomes true only inside the init callback while holding the pending lock, which is what
     * makes speakText's double check sound.
     */
    @Volatile private var ready: Boolean = false
    @Volatile private var initInProgress: Boolean = false
    /**
     * Set when the start status fails or the US voice is missing or unsupported; the next
     * speakText call then retries initialization.
     */
    @Volatile private var initFailed: Boolean = false
    /**
     * Never reset, so at most one error toast appears per manager, even across retries.
     */
    @Volatile private var toastShown: Boolean = false

    // Defaults for child-facing narration: slightly slow, full volume.
    @Volatile var rate: Float = 0.92f
    /**
     * Both values are read on every speakNow call, so a change applies from the next utterance;
     * volume travels in the per-utterance bundle.
     */
    @Volatile var volume: Float = 1.0f

    /**
     * Requests made before ready, in arrival order; guarded by synchronizing on the deque itself.
     */
    private val pending = ArrayDeque<Pair<String, Priority>>()
    @Volatile private var tts: TextToSpeech? = null
    /**
     * Gives each utterance a distinct id; for example, the third request gets suffix 3.
     */
    private val utteranceSeq = AtomicInteger(0)

    init {
        initializeTts()
    }

    private fun initializeTts() {
        // Prevents a retry from speakText from creating a second engine while a start is still
        // under way.
        if (initInProgress) return
        initInProgress = true
        initFailed = false
        
        // Releases any earlier engine before its replacement is built.
        tts?.shutdown()
        tts = TextToSpeech(context.applicationContext) { status ->
            initInProgress = false
            if (status != TextToSpeech.SUCCESS) {
                initFailed = true
                showErrorToast()
                return@TextToSpeech
            }

            // Only the missing-data and not-supported results count as failure; any other language
            // result goes on to register the listener.
            val langResult = tts?.setLanguage(Locale.US)
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                initFailed = true
                showErrorToast()
                return@TextToSpeech
            }

            // Both onError overloads are overridden so the flag is cleared whichever one the
            // engine calls.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    _isSpeaking.value = true
                }

                override fun onDone(utteranceId: String?) {
                    _isSpeaking.value = false
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    _isSpeaking.value = false
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    _isSpeaking.value = false
                }
            })

            // Flush everything that was requested while the engine was starting.
            synchronized(pending) {
                // With ready flipped under the lock, a concurrent speakText either queues before
                // the drain or sees true and speaks directly; nothing can be left stranded in
                // pending.
                ready = true
                while (pending.isNotEmpty()) {
                    val (pendingText, pendingPriority) = pending.removeFirst()
                    // Replays each entry with its stored priority: a queue of A then B, both
                    // ENQUEUE, speaks A and then appends B.
                    speakNow(pendingText, pendingPriority)
                }
            }
        }
    }

    private fun showErrorToast() {
        if (toastShown) return
        toastShown = true
        Toast.makeText(
            context,
            "Text-to-Speech failed to start. Please check your system US-English voice settings!",
            Toast.LENGTH_LONG
        ).show()
    }


    fun speak(key: ScriptKey, priority: Priority = Priority.INTERRUPT) {
        speakText(key.line, priority)
    }

    fun speakText(text: String, priority: Priority = Priority.INTERRUPT) {
        // A failed start is retried on the next request, and because ready is still false, this
        // text then falls into the pending queue.
        if (initFailed && !initInProgress) {
            initializeTts()
        }

        if (!ready) {
            synchronized(pending) {
                if (!ready) {
                    // An interrupting request replaces everything queued: a queue of A and B plus
                    // INTERRUPT C leaves only C.
                    if (priority == Priority.INTERRUPT) {
                        pending.clear()
                    }
                    pending.addLast(text to priority)
                    return
                }
            }
        }
        speakNow(text, priority)
    }

    private fun speakNow(text: String, priority: Priority) {
        // Text is dropped without notice if the engine has been released.
        val engine = tts ?: return
        engine.setSpeechRate(rate)

        val params = android.os.Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
        }

        val mode = when {
            priority == Priority.INTERRUPT -> TextToSpeech.QUEUE_FLUSH
            else -> TextToSpeech.QUEUE_ADD
        }

        val id = "miraspace-${utteranceSeq.incrementAndGet()}"
        engine.speak(text, mode, params, id)
    }

    /**
     * Clears the flag directly instead of waiting for a listener callback.
     */
    fun stop() {
        tts?.stop()
        _isSpeaking.value = false
    }

    /**
     * With ready cleared, later speakText calls go into the pending queue.
     */
    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }
}
