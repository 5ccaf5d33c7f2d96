package com.ralrizo.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** Runs the main looper and its clock until [done] holds: documents load on a real IO thread. */
fun idleUntil(done: () -> Boolean) {
	repeat(500) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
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
