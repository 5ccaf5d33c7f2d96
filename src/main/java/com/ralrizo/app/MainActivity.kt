package com.ralrizo.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralrizo.app.books.BooksFragment
import com.ralrizo.app.browser.BrowserFragment
import com.ralrizo.app.databinding.ActivityMainBinding

/**
 * Contenedor de navegación principal: dos fragments (Navegador y Libros) añadidos
 * al mismo contenedor, de los que la barra inferior muestra uno y oculta el otro.
 */
class MainActivity : AppCompatActivity() {

	private lateinit var binding: ActivityMainBinding

	private var browserFragment: BrowserFragment? = null
	private var booksFragment: BooksFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityMainBinding.inflate(layoutInflater)
		setContentView(binding.root)

		// The fragment manager restores both fragments on recreation, so they are only added on a
		// fresh start; adding them again would duplicate them in the container.
		if (savedInstanceState == null) {
			browserFragment = BrowserFragment.newInstance()
			booksFragment = BooksFragment.newInstance()
			supportFragmentManager.beginTransaction()
				.add(R.id.fragment_container, browserFragment!!, TAG_BROWSER)
				.add(R.id.fragment_container, booksFragment!!, TAG_BOOKS)
				.hide(booksFragment!!)
				.commit()
		} else {
			// These are null if no fragment with that tag exists, and the show methods then do
			// nothing.
			browserFragment = supportFragmentManager.findFragmentByTag(TAG_BROWSER) as? BrowserFragment
			booksFragment = supportFragmentManager.findFragmentByTag(TAG_BOOKS) as? BooksFragment
		}

		binding.bottomNav.setOnItemSelectedListener { item ->
			when (item.itemId) {
				R.id.nav_browser -> showBrowser()
				R.id.nav_books -> showBooks()
				else -> false
			}
		}
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		// This also runs when the activity is recreated, with the same intent. It waits until
		// here because the fragments' views only exist once onStart has run the transactions.
		handleIntent(intent)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		handleIntent(intent)
	}

	/**
	 * Interpreta intents que traen un recurso externo:
	 *  - scheme http/https -> tab "Navegador", cargando esa página.
	 *  - cualquier otro "android.intent.action.VIEW" -> tab "Libros" abriendo ese documento.
	 * El resto (ACTION_MAIN del launcher, etc.) deja la pestaña activa como esté.
	 */
	private fun handleIntent(intent: Intent?) {
		// An intent without data leaves the current tab unchanged.
		val uri = intent?.data ?: return
		val scheme = uri.scheme?.lowercase()

		when {
			scheme == "http" || scheme == "https" -> {
				binding.bottomNav.selectedItemId = R.id.nav_browser
				showBrowser()
				browserFragment?.loadExternalUrl(uri.toString())
			}
			// Only reached for schemes other than http and https.
			intent.action == Intent.ACTION_VIEW -> {
				binding.bottomNav.selectedItemId = R.id.nav_books
				showBooks()
				booksFragment?.openDocument(uri)
			}
		}
	}

	private fun showBrowser(): Boolean {
		// Returning false makes the bottom bar keep its current selection.
		val browser = browserFragment ?: return false
		val books = booksFragment ?: return false
		supportFragmentManager.beginTransaction()
			.show(browser)
			.hide(books)
			.commit()
		return true
	}

	private fun showBooks(): Boolean {
		val browser = browserFragment ?: return false
		val books = booksFragment ?: return false
		supportFragmentManager.beginTransaction()
			.show(books)
			.hide(browser)
			.commit()
		return true
	}

	companion object {
		private const val TAG_BROWSER = "browser"
		private const val TAG_BOOKS = "books"
	}
}
