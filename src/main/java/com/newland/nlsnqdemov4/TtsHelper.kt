package com.newland.nlsnqdemov4

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

/**
 * Singleton TTS wrapper with a mute switch.
 * Gracefully degrades if TTS engine is unavailable on the device.
 */
object TtsHelper : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null

    /**
     * Ready flag — set only after successful initialization.
     */
    @Volatile
    private var ready = false

    @Volatile
    private var muted = false

    fun init(context: Context) {
        // Repeat calls reuse the engine; after shutdown clears tts, init builds a new one.
        if (tts == null) {
            try {
                // Use application context
                tts = TextToSpeech(context.applicationContext, this)
            } catch (_: Throwable) {
                // TTS init failures — never crash
                ready = false
            }
        }
    }

    override fun onInit(status: Int) {
        // The engine calls this asynchronously; speak stays silent until SUCCESS arrives. A failed
        // setLanguage still leaves ready true.
        ready = status == TextToSpeech.SUCCESS && tts != null
        if (ready) {
            try { tts?.setLanguage(Locale.ENGLISH) } catch (_: Throwable) {}
        }
    }

    /**
     * Speak text unless muted or not ready.
     */
    fun speak(text: String) {
        if (ready && tts != null && !muted) {
            try {
                // QUEUE_FLUSH cuts off any utterance still playing; the timestamp gives each
                // utterance its own id.
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nls_tts_${System.currentTimeMillis()}")
            } catch (_: Throwable) {
                // Never crash if speak fails
            }
        }
    }

    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Throwable) {}
        tts = null
        ready = false
    }

    fun isMuted(): Boolean = muted

    fun setMuted(mute: Boolean) {
        muted = mute
        if (mute) {
            // Stops speech already playing, not only later calls.
            try { tts?.stop() } catch (_: Throwable) {}
        }
    }

    fun toggleMute(): Boolean {
        val mute = !muted
        setMuted(mute)
        return mute
    }
}
