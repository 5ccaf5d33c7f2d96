/*
 * Checks how MainActivity routes between its fragments tagged "browser" and "books". A plain
 * launch shows the browser, and the bottom bar switches tabs. Web links open in the browser, and
 * file URIs open in the books tab at cold start, after recreation and through a new intent. start
 * makes any given intent explicit for MainActivity and runs Robolectric's full setup. The last
 * test asks the package manager, built from the app manifest, which activity receives a browsable
 * link and a PDF.
 */
package com.ralrizo.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.ralrizo.app.books.BooksFragment
import com.ralrizo.app.browser.BrowserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	/**
	 * Gives each test fresh files that are deleted afterwards.
	 */
	@get:Rule val folder = TemporaryFolder()

	private fun browser(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("browser") as BrowserFragment
	private fun books(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("books") as BooksFragment

	/**
	 * setup takes the activity through create, start, resume and visible before the test sees it.
	 */
	private fun start(intent: Intent? = null): ActivityController<MainActivity> =
		(if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
		else Robolectric.buildActivity(MainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))).setup()

	@Test
	fun launchShowsBrowserAndBottomBarSwitchesTabs() {
		val a = start().get()
		assertFalse(browser(a).isHidden)
		assertTrue(books(a).isHidden)
		val nav = a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav)!!
		// Changing the selected item fires the bar's listener, and the idle that follows runs the
		// fragment change posted to the main looper before the checks.
		nav.selectedItemId = R.id.nav_books
		shadowOf(android.os.Looper.getMainLooper()).idle()
		assertTrue(browser(a).isHidden)
		assertFalse(books(a).isHidden)
		nav.selectedItemId = R.id.nav_browser
		shadowOf(android.os.Looper.getMainLooper()).idle()
		assertFalse(browser(a).isHidden)
		assertTrue(books(a).isHidden)
	}

	@Test
	fun coldStartWithLinkLoadsItInBrowser() {
		val a = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))).get()
		assertFalse(browser(a).isHidden)
		val web = browser(a).requireView().findViewById<WebView>(R.id.webview)
		assertEquals("https://example.org/page", shadowOf(web).lastLoadedUrl)
	}

	@Test
	fun coldStartAndRecreateWithDocumentOpenItInBooks() {
		val file = folder.newFile("cuento.txt").apply { writeText("Había una vez un libro.") }
		val controller = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
		// recreate rebuilds the activity with the same intent, so controller.get() is called again
		// afterwards to reach the new instance.
		controller.recreate()
		val label = books(controller.get()).requireView().findViewById<TextView>(R.id.file_label)!!
		// The label ends with the section count only once loading has finished on its IO thread,
		// so the test polls.
		idleUntil { label.text.endsWith("(1 sección/es)") }
		assertTrue(browser(controller.get()).isHidden)
	}

	@Test
	fun newIntentWithFileOpensItInBooksAndIntentWithoutDataKeepsTab() {
		val file = folder.newFile("cuento.txt").apply { writeText("Había una vez un libro. Fin del cuento.") }
		val controller = start()
		val a = controller.get()
		controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
		val label = books(a).requireView().findViewById<TextView>(R.id.file_label)!!
		idleUntil { label.text.endsWith("(1 sección/es)") }
		assertEquals("cuento.txt (1 sección/es)", label.text.toString())
		assertEquals("Había una vez un libro. Fin del cuento.",
			books(a).requireView().findViewById<TextView>(R.id.book_preview)!!.text.toString())
		assertTrue(browser(a).isHidden)

		// A MAIN intent without data must leave the books tab showing.
		controller.newIntent(Intent(Intent.ACTION_MAIN))
		shadowOf(android.os.Looper.getMainLooper()).idle()
		assertFalse(books(a).isHidden)
	}

	@Test
	fun manifestSendsLinksAndDocumentsToMainActivity() {
		val pm = RuntimeEnvironment.getApplication().packageManager
		// Other apps send links with the BROWSABLE category, so the link must match the manifest
		// filters with that category too.
		val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE)
		val pdf = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://docs/libro.pdf"), "application/pdf")
		for (intent in listOf(link, pdf)) {
			assertEquals(MainActivity::class.java.name, pm.resolveActivity(intent, 0)?.activityInfo?.name)
		}
	}
}
