package com.ralrizo.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Runs the main looper until [done] holds: the document loads run on a real IO thread. */
fun idleUntil(done: () -> Boolean) {
	repeat(500) {
		shadowOf(Looper.getMainLooper()).idle()
		if (done()) return
		Thread.sleep(10)
	}
	throw AssertionError("condition not reached")
}

/** Robolectric's engine never reports its start by itself; the phone's does. */
fun ttsReady(): ShadowTextToSpeech {
	val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
	tts.onInitListener.onInit(TextToSpeech.SUCCESS)
	return tts
}
