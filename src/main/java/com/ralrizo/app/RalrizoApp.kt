/*
 * Creates one TtsManager when the application starts and exposes it as tts.
 */
package com.ralrizo.app

import androidx.multidex.MultiDexApplication
import com.ralrizo.app.tts.TtsManager

class RalrizoApp : MultiDexApplication() {

	lateinit var tts: TtsManager
		private set

	override fun onCreate() {
		super.onCreate()
		// Reading tts before this assignment throws, since it is lateinit.
		tts = TtsManager(this)
	}
}
