/*
 * Starts MainActivity under Robolectric, either as the launcher would or with a VIEW intent for
 * the "uri" system property. It then prints which tab is shown, the address bar, the last URL the
 * WebView loaded, the book label and the first 300 characters of the preview. It asserts nothing.
 */
package com.ralrizo.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (`mvn -q test -Dtest=Launch [-Duri=...]`): Robolectric is the phone,
 * and this does the launcher's part, or that of an app sending a VIEW intent, then prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
	@Test
	fun launch() {
		// A blank property counts as absent and gives a plain launch.
		val uri = System.getProperty("uri")?.takeIf { it.isNotBlank() }
		val intent = if (uri == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
		val app = RuntimeEnvironment.getApplication()
		val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
		val browser = activity.supportFragmentManager.findFragmentByTag("browser")!!
		val books = activity.supportFragmentManager.findFragmentByTag("books")!!.requireView()
		val preview = books.findViewById<TextView>(R.id.book_preview)!!
		// Non-http URIs are treated as documents, which load on another thread. So the run polls
		// until the preview no longer shows the books_pick text followed by an ellipsis, and
		// throws if it never changes.
		if (uri != null && !uri.startsWith("http")) {
			idleUntil { preview.text.toString() != activity.getString(R.string.books_pick) + "…" }
		}
		val web = browser.requireView().findViewById<WebView>(R.id.webview)!!
		// A hidden browser fragment means the books tab is on screen.
		println("Pestaña: " + if (browser.isHidden) "Libros" else "Navegador")
		println("Dirección: " + browser.requireView().findViewById<TextView>(R.id.url_input)!!.text)
		println("Página cargada: " + shadowOf(web).lastLoadedUrl)
		println("Libro: " + books.findViewById<TextView>(R.id.file_label)!!.text)
		println("Vista previa: " + preview.text.take(300))
	}
}
