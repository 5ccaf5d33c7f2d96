/*
 * Hosts an in-app web browser that opens on YouTube by default and injects a bundled script into
 * YouTube pages; that script can speak through the native text-to-speech bridge. onViewCreated
 * reads the script, configures the WebView and wires its callbacks. Each finished page load and
 * each toggle of the narration switch passes through injectRalrizo, which runs the script only
 * when the host contains "youtube". The narrationEnabled flag is shared with the JS bridge through
 * a lambda, so the bridge always reads its current value.
 */
package com.ralrizo.app.browser

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ralrizo.app.RalrizoApp
import com.ralrizo.app.R
import com.ralrizo.app.databinding.FragmentBrowserBinding
import java.util.Locale

class BrowserFragment : Fragment() {
    private var _b: FragmentBrowserBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _b is null outside that
     * span.
     */
    private val b get() = _b!!
    private var ralrizoScript: String? = null
    private var narrationEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _b = FragmentBrowserBinding.inflate(inflater, container, false)
        return b.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once per view creation and kept in memory, so each injection reuses the same text
        // without opening the asset again.
        ralrizoScript = requireContext().assets.open("ralrizo-youtube.js")
            .bufferedReader().use { it.readText() }

        val app = requireActivity().application as RalrizoApp
        b.switchNarration.setOnCheckedChangeListener { _, checked ->
            narrationEnabled = checked
            b.switchNarration.text = getString(
                if (checked) R.string.narration_on else R.string.narration_off,
            )
            // Re-runs the script on the page that is already loaded, so the page can react to the
            // new setting without a reload.
            injectRalrizo(b.webview.url)
        }
        b.btnGo.setOnClickListener { loadUrl(b.urlInput.text?.toString()) }

        val wv = b.webview
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            userAgentString = DESKTOP_CHROME_UA
        }

        // The lambdas are evaluated at call time, so the bridge sees later switch changes and this
        // same WebView.
        wv.addJavascriptInterface(
            RalrizoJsInterface(app, { wv }, { narrationEnabled }),
            "RalrizoAndroid",
        )

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Shows the bar only while loading is partway done: 0 and 100 both hide it.
                b.browserProgress.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
                if (newProgress >= 100) b.browserProgress.visibility = View.GONE
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // A missing request URL returns true, which cancels that navigation.
                val url = request?.url?.toString() ?: return true
                // Returning true blocks every other scheme, so links such as "intent:" or
                // "mailto:" go nowhere instead of leaving the WebView.
                if (!url.startsWith("http://") && !url.startsWith("https://")) return true
                b.urlInput.setText(url)
                return false
            }

            // A new page starts a fresh JavaScript context, so the script must be injected again
            // after every load.
            override fun onPageFinished(view: WebView?, url: String?) {
                b.urlInput.setText(url)
                injectRalrizo(url)
            }
        }

        // newInstance stores a null URL when none is given, which falls back to the mobile YouTube
        // home page here.
        val start = arguments?.getString(ARG_URL) ?: "https://m.youtube.com"
        b.urlInput.setText(start)
        wv.loadUrl(start)
    }

    fun loadExternalUrl(url: String?) {
        if (url.isNullOrBlank()) return
        // The safe call only skips filling the text field when the view is gone.
        _b?.urlInput?.setText(url)
        loadUrl(url)
    }

    private fun loadUrl(raw: String?) {
        val url = raw?.trim().orEmpty()
        if (url.isEmpty()) return
        b.webview.loadUrl(if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url")
    }

    private fun injectRalrizo(url: String?) {
        if (url.isNullOrBlank()) return
        // Parse failures become a null host, and any host containing "youtube", such as
        // "m.youtube.com", passes the check.
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.ROOT) }.getOrNull()
        if (host?.contains("youtube") != true) return
        val script = ralrizoScript ?: return
        b.webview.evaluateJavascript(script, null)
    }

    override fun onPause() {
        super.onPause()
        b.webview.onPause()
        (requireActivity().application as RalrizoApp).tts.stop()
    }

    override fun onResume() {
        super.onResume()
        b.webview.onResume()
    }

    override fun onDestroyView() {
        // The WebView is destroyed while the binding still exists, because clearing _b first would
        // make b throw.
        b.webview.destroy()
        _b = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_URL = "url"
        private const val DESKTOP_CHROME_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        fun newInstance(url: String? = null) = BrowserFragment().apply {
            arguments = bundleOf(ARG_URL to url)
        }
    }
}
