/*
 * Checks the browser tab of a set-up MainActivity through its WebView shadow. It covers the start
 * page and address bar, the progress bar, the script run on finished YouTube pages, and the bridge
 * registered as "RalrizoAndroid". The bridge's speak calls reach text-to-speech and answer the
 * page through evaluated JavaScript. The narration switch stops the speaking, but the answer is
 * still sent.
 */
package com.ralrizo.app.browser

import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.android.material.materialswitch.MaterialSwitch
import com.ralrizo.app.MainActivity
import com.ralrizo.app.R
import com.ralrizo.app.ttsReady
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import android.widget.EditText

@RunWith(RobolectricTestRunner::class)
class BrowserFragmentTest {
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	private val view = activity.supportFragmentManager.findFragmentByTag("browser")!!.requireView()
	private val web = view.findViewById<WebView>(R.id.webview)!!
	private val url = view.findViewById<EditText>(R.id.url_input)!!
	private val switch = view.findViewById<MaterialSwitch>(R.id.switch_narration)!!
	/**
	 * Fetches the object registered on the WebView under that name, so tests can call it as page
	 * script would.
	 */
	private val bridge = shadowOf(web).getJavascriptInterface("RalrizoAndroid") as RalrizoJsInterface

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	/**
	 * Arming the shadow before loadUrl makes the load run the client's page callbacks, and idle
	 * then runs anything they posted.
	 */
	private fun finishLoading(address: String) {
		shadowOf(web).performSuccessfulPageLoadClientCallbacks()
		web.loadUrl(address)
		idle()
	}

	@Test
	fun opensStartPageAndGoesToTypedAddress() {
		assertEquals("https://m.youtube.com", shadowOf(web).lastLoadedUrl)
		assertEquals("https://m.youtube.com", url.text.toString())
		// An address without a scheme is loaded over https, and blank input leaves the last page
		// in place.
		url.setText("example.org")
		view.findViewById<View>(R.id.btn_go)!!.performClick()
		assertEquals("https://example.org", shadowOf(web).lastLoadedUrl)
		url.setText("  ")
		view.findViewById<View>(R.id.btn_go)!!.performClick()
		assertEquals("https://example.org", shadowOf(web).lastLoadedUrl)

		val progress = view.findViewById<View>(R.id.browser_progress)!!
		// Progress below 100 shows the bar, and 100 hides it.
		shadowOf(web).webChromeClient.onProgressChanged(web, 40)
		assertEquals(View.VISIBLE, progress.visibility)
		shadowOf(web).webChromeClient.onProgressChanged(web, 100)
		assertEquals(View.GONE, progress.visibility)
	}

	@Test
	fun finishedYoutubePageRunsTheCaptionsScript() {
		finishLoading("https://example.org/")
		// A page outside YouTube gets no script.
		assertNull(shadowOf(web).lastEvaluatedJavascript)
		finishLoading("https://www.youtube.com/watch?v=1")
		assertEquals("https://www.youtube.com/watch?v=1", url.text.toString())
		// The injected script must be exactly the text of the asset file.
		assertEquals(File("src/main/assets/ralrizo-youtube.js").readText(), shadowOf(web).lastEvaluatedJavascript)
	}

	@Test
	fun bridgeSpeaksAndAnswersDoneAndTheSwitchSilencesIt() {
		val tts = ttsReady()
		// The id's quote comes back escaped with a backslash inside the single-quoted JavaScript
		// string, as the expected call shows.
		bridge.speak("Hola a todos", "es-ES", 1.2f, 1f, 1f, "yt'1")
		idle()
		assertEquals("Hola a todos", tts.lastSpokenText)
		assertEquals("window.RalrizoHost && window.RalrizoHost.onNativeSpeakDone('yt\\'1');", shadowOf(web).lastEvaluatedJavascript)
		// The settings JSON reports 1.2, the rate passed to the last speak call.
		assertEquals(1.2, JSONObject(bridge.getSettings()).getDouble("rate"), 0.001)

		// With narration off, nothing new is spoken, but the page still gets onNativeSpeakDone for
		// the id it sent.
		switch.performClick()
		assertEquals(activity.getString(R.string.narration_off), switch.text.toString())
		assertFalse(bridge.isEnabled())
		assertFalse(JSONObject(bridge.getSettings()).getBoolean("enabled"))
		bridge.speak("No se dice", "es-ES", 1f, 1f, 1f, "yt2")
		idle()
		assertEquals("Hola a todos", tts.lastSpokenText)
		assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onNativeSpeakDone('yt2')"))
	}
}
