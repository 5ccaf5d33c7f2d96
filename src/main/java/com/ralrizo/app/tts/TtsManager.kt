/*
 * Wraps the Android system text-to-speech engine so callers can speak one sentence at a time and
 * get a callback when it ends. The engine is created in the constructor and starts up
 * asynchronously. onInit marks it ready, sets the language and installs a progress listener.
 * speak() files each callback under a new utterance id, and the listener removes and runs it on
 * completion or error.
 */
package com.ralrizo.app.tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 本地 TTS（系统引擎）。
 * 每次播放会中断当前播放；stop() / shutdown() 会清除回调并中止播放。
 */
class TtsManager(context: Context) : TextToSpeech.OnInitListener {

    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = TextToSpeech(appContext, this)

    /**
     * Numbers utterance ids, so the first speak() yields "ralrizo-1" and the next "ralrizo-2".
     */
    private val utteranceSeq = AtomicInteger(0)
    private val callbacks = ConcurrentHashMap<String, () -> Unit>()

    var isReady: Boolean = false
        private set

    /**
     * Values are stored clamped, so 3.0 becomes 2.0; rate, pitch and volume take effect on the
     * next speak().
     */
    var rate: Float = 1.0f
        set(value) { field = value.coerceIn(0.5f, 2.0f) }

    var pitch: Float = 1.0f
        set(value) { field = value.coerceIn(0.5f, 2.0f) }


    var volume: Float = 1.0f
        set(value) { field = value.coerceIn(0f, 1f) }

    /**
     * If this is set before init, the engine is not ready yet; onInit applies the locale again.
     */
    var langTag: String = "es-ES"
        set(value) { field = value; applyLocale() }

    override fun onInit(status: Int) {
        isReady = status == TextToSpeech.SUCCESS
        if (isReady) {
            applyLocale()
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    utteranceId?.let { callbacks.remove(it)?.invoke() }
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { onDone(utteranceId) }
                // Errors run the callback just like normal completion, so a caller waiting on
                // onDone still gets it.
                override fun onError(utteranceId: String?, errorCode: Int) { onDone(utteranceId) }
                // A sentence cut off by the next speak() ends here, not in onDone: its callback is
                // dropped without running, as stop() drops them.
                override fun onStop(utteranceId: String?, interrupted: Boolean) { utteranceId?.let { callbacks.remove(it) } }
            })
        } else {
            Log.e(TAG, "TextToSpeech init failed: $status")
        }
    }

    private fun applyLocale() {
        val engine = tts ?: return
        // "es-ES" or "es_ES" gives Locale("es","ES"), "es" gives a language-only locale, and any
        // later parts are ignored.
        val parts = langTag.split("-", "_")
        val locale = if (parts.size == 1) Locale(parts[0]) else Locale(parts[0], parts[1])
        engine.language = locale
    }

    /** 播放一句（中断当前播放）；onDone 在这句播完（或出错）后回调。返回 utteranceId。 */
    fun speak(text: String, onDone: (() -> Unit)? = null): String {
        val id = "ralrizo-${utteranceSeq.incrementAndGet()}"
        // Before init, after shutdown, or for blank text, onDone runs at once on the caller's
        // thread.
        if (!isReady || text.isBlank()) {
            onDone?.invoke()
            return id
        }
        if (onDone != null) callbacks[id] = onDone
        val engine = tts ?: return id
        engine.stop()
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        engine.setSpeechRate(rate)
        engine.setPitch(pitch)
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, id)
        return id
    }

    fun stop() {
        callbacks.clear()
        tts?.stop()
    }

    fun shutdown() {
        stop()
        tts?.shutdown()
        tts = null
        isReady = false
    }

    companion object { private const val TAG = "TtsManager" }
}
