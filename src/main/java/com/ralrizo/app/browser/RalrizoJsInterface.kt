/*
 * Exposes native speech to page JavaScript through methods the page can call directly. Each speak
 * call writes its language, rate, pitch and volume into the app-wide tts object before speaking,
 * so settings persist for later callers. Each utterance id is eventually reported back through
 * window.RalrizoHost.onNativeSpeakDone. This also happens when nothing is spoken, so the page
 * hears back about every request it makes.
 */
package com.ralrizo.app.browser

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.ralrizo.app.RalrizoApp
import org.json.JSONObject

/** Puente JS → Kotlin para TTS nativo en YouTube. */
class RalrizoJsInterface(
    private val app: RalrizoApp,
    private val webViewProvider: () -> WebView?,
    private val isNarrationEnabled: () -> Boolean,
) {
    @JavascriptInterface
    fun isEnabled(): Boolean = isNarrationEnabled()

    @JavascriptInterface
    fun speak(
        text: String,
        lang: String,
        rate: Float,
        pitch: Float,
        volume: Float,
        utteranceId: String,
    ) {
        // Reporting completion even when skipped keeps the page from waiting on an utterance that
        // will never play.
        if (!isNarrationEnabled() || text.isBlank()) {
            notifyDone(utteranceId)
            return
        }
        app.tts.langTag = lang.ifBlank { "es-ES" }
        app.tts.rate = rate
        app.tts.pitch = pitch
        app.tts.volume = volume
        app.tts.speak(text) { notifyDone(utteranceId) }
    }

    @JavascriptInterface
    fun cancel() {
        // Stops the shared engine, which includes speech started by any other caller.
        app.tts.stop()
    }

    @JavascriptInterface
    fun log(message: String) {
        Log.d("RalrizoJS", message)
    }

    @JavascriptInterface
    fun getSettings(): String = JSONObject().apply {
        put("enabled", isNarrationEnabled())
        put("lang", app.tts.langTag)
        put("rate", app.tts.rate.toDouble())
        put("videoDuckVolume", 0.15)
    }.toString()

    private fun notifyDone(utteranceId: String) {
        // Backslashes are escaped before quotes so the added escapes are not doubled; a'b becomes
        // a\'b inside the single-quoted literal.
        val quoted = utteranceId.replace("\\", "\\\\").replace("'", "\\'")
        // Bridge calls arrive off the UI thread, and evaluateJavascript must run on the WebView's
        // thread, so the call is posted there.
        webViewProvider()?.post {
            webViewProvider()?.evaluateJavascript(
                "window.RalrizoHost && window.RalrizoHost.onNativeSpeakDone('$quoted');",
                null,
            )
        }
    }
}
