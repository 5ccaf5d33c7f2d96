/*
 * Lets the user pick a text, PDF, EPUB or Word document, extracts it into sections off the main
 * thread and reads it aloud one sentence at a time through the app's shared tts object. The picker
 * result feeds loadDocument, which replaces sections and resets sectionIndex. Play starts a
 * coroutine that walks the sections from sectionIndex until the end or until paused is set. Pause
 * keeps the position, while Stop also cancels the job and rewinds to the first section. The
 * reading job runs in the view lifecycle scope, and onDestroyView cancels it before dropping the
 * binding.
 */
package com.ralrizo.app.books

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ralrizo.app.RalrizoApp
import com.ralrizo.app.R
import com.ralrizo.app.databinding.FragmentBooksBinding
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lectura de libros y documentos con Ralrizo-TTS.
 * Formatos: PDF, Word (.docx/.doc), Texto (.txt), EPUB.
 */
class BooksFragment : Fragment() {

    private var _binding: FragmentBooksBinding? = null
    /**
     * Throws if used outside the span from onCreateView to onDestroyView, because _binding is null
     * there.
     */
    private val binding get() = _binding!!

    private var fileUri: Uri? = null
    private var sections: List<BookSection> = emptyList()
    private var sectionIndex = 0
    private var fileName = ""
    private var readJob: Job? = null
    /**
     * The reading loop checks this before each sentence. Play clears it, and both Pause and Stop
     * set it.
     */
    private var paused = false

    /**
     * Registered as a field initializer so registration happens when the fragment is constructed,
     * before it starts, as the activity result API requires.
     */
    private val pickDocument: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) loadDocument(uri)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBooksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnPickFile.setOnClickListener {
            pickDocument.launch(
                arrayOf(
                    "text/*",
                    "application/pdf",
                    "application/epub+zip",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/msword"
                )
            )
        }

        binding.btnPlay.setOnClickListener {
            paused = false
            if (sections.isEmpty()) {
                Toast.makeText(requireContext(), R.string.books_no_file, Toast.LENGTH_SHORT).show()
            } else {
                startNarration()
            }
        }

        binding.btnPause.setOnClickListener {
            paused = true
            (requireActivity().application as RalrizoApp).tts.stop()
        }

        binding.btnStop.setOnClickListener {
            paused = true
            readJob?.cancel()
            readJob = null
            sectionIndex = 0
            (requireActivity().application as RalrizoApp).tts.stop()
        }

        binding.speedSlider.addOnChangeListener { _, value, _ ->
            (requireActivity().application as RalrizoApp).tts.rate = value
        }
    }

    /** Carga un documento a partir de su URI. */
    fun openDocument(uri: Uri) {
        loadDocument(uri)
    }

    private fun loadDocument(uri: Uri) {
        val ctx: Context = requireContext()
        fileUri = uri

        // Some providers do not offer persistable grants. The SecurityException is swallowed so
        // loading continues with the temporary read grant from the picker.
        try {
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) { }

        fileName = queryDisplayName(uri) ?: "documento"
        binding.fileLabel.text = fileName
        binding.bookPreview.text = getString(R.string.books_pick) + "…"

        viewLifecycleOwner.lifecycleScope.launch {
            // Extraction runs on the IO dispatcher. runCatching turns any exception into a failure
            // result, which is handled below on the main thread.
            val result = withContext(Dispatchers.IO) {
                runCatching { DocumentExtractor.extract(ctx, uri, fileName) }
            }
            result
                .onSuccess { list ->
                    sections = list
                    sectionIndex = 0
                    val preview = list.firstOrNull()?.text.orEmpty()
                    // The preview shows only the first section, capped at 4000 characters. A
                    // 5000-character section shows 4000 characters followed by an ellipsis.
                    binding.bookPreview.text = preview.take(4000) +
                        if (preview.length > 4000) "…" else ""
                    binding.fileLabel.text = "$fileName (${list.size} sección/es)"
                }
                .onFailure { e ->
                    sections = emptyList()
                    binding.bookPreview.text = e.message ?: e.toString()
                    Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
                }
        }
    }

    private fun startNarration() {
        // Cancels any earlier loop so that two loops never speak at the same time.
        readJob?.cancel()
        val app = requireActivity().application as RalrizoApp
        app.tts.rate = binding.speedSlider.value
        app.tts.langTag = "es-ES"

        readJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && sectionIndex < sections.size && !paused) {
                val sectionText = sections[sectionIndex].text
                // The lookbehind splits after ., ! or ? followed by whitespace and keeps the
                // punctuation. For example, "A. Bueno." yields "A." and "Bueno.", and "A." is then
                // dropped for having only two characters.
                val sentences = sectionText.split(Regex("(?<=[.!?])\\s+"))
                    .map { it.trim() }
                    .filter { it.length > 2 }

                for (s in sentences) {
                    if (!isActive || paused) return@launch
                    // Each sentence waits for the tts completion callback, then waits 120 ms more
                    // before the next one starts.
                    val done = CompletableDeferred<Unit>()
                    withContext(Dispatchers.Main) {
                        app.tts.speak(s) { done.complete(Unit) }
                    }
                    done.await()
                    delay(120)
                }
                // Reached only after a whole section has been read. Pausing mid-section returns
                // before this increment, so resuming starts that section again from its first
                // sentence.
                sectionIndex++
            }
        }
    }

    /**
     * Falls back to the URI's last path segment when no cursor is returned or it has no
     * display-name column.
     */
    private fun queryDisplayName(uri: Uri): String? {
        val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
            ?: return uri.lastPathSegment
        cursor.use {
            if (it.moveToFirst()) {
                val idx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) return it.getString(idx)
            }
        }
        return uri.lastPathSegment
    }

    override fun onDestroyView() {
        // Cancels reading before the binding is cleared.
        readJob?.cancel()
        _binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): BooksFragment = BooksFragment()
    }
}
