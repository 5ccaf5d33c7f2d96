/*
 * Drives the books tab of a freshly set up MainActivity. Files reach the tab through the real pick
 * button and a faked system picker result, and then the file label and preview are checked. Test
 * documents are built on the fly in a temporary folder: PDFs with one line of text per page
 * through PdfBox, and DOCX and EPUB as zips holding only the entries the extractor reads. The .doc
 * file comes from a fixture. Speech is checked through Robolectric's text-to-speech shadow, which
 * ttsReady first marks as initialised.
 */
package com.ralrizo.app.books

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.ralrizo.app.MainActivity
import com.ralrizo.app.R
import com.ralrizo.app.RalrizoApp
import com.ralrizo.app.idleUntil
import com.ralrizo.app.ttsReady
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BooksFragmentTest {
	@get:Rule val folder = TemporaryFolder()

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own activity and
	 * views.
	 */
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	private val view = activity.supportFragmentManager.findFragmentByTag("books")!!.requireView()
	private val label = view.findViewById<TextView>(R.id.file_label)!!
	private val preview = view.findViewById<TextView>(R.id.book_preview)!!

	private fun click(id: Int) = view.findViewById<MaterialButton>(id)!!.performClick()

	/** Picks [file] through "Elegir" and the system picker, and waits for the tab to show it. */
	private fun pick(file: File) {
		click(R.id.btn_pick_file)
		// Pops the intent the button started and answers it with a file Uri, as the system picker
		// would.
		val picker = shadowOf(activity).nextStartedActivityForResult.intent
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
		// The wait ends on the label's closing parenthesis after the section count, or on an error
		// in the preview that starts with "Formato". Any other outcome times out.
		idleUntil { label.text.endsWith(")") || preview.text.startsWith("Formato") }
	}

	/**
	 * putNextEntry closes the previous entry and use closes the last one, so no closeEntry call is
	 * needed.
	 */
	private fun zip(name: String, entries: Map<String, String>) = folder.newFile(name).apply {
		ZipOutputStream(outputStream()).use { zip ->
			entries.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()) }
		}
	}

	private fun pdf(vararg pages: String) = folder.newFile("libro.pdf").apply {
		PDFBoxResourceLoader.init(activity)
		PDDocument().use { doc ->
			for (text in pages) {
				val page = PDPage().also { doc.addPage(it) }
				PDPageContentStream(doc, page).use {
					// Each page gets a single line of 12-point Helvetica at (50, 700).
					it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
					it.showText(text); it.endText()
				}
			}
			// Saves into the temporary file itself, which apply exposes as this.
			doc.save(this)
		}
	}

	@Test
	fun pickedPdfShowsOneSectionPerPage() {
		// Two pages with text give two sections, and the preview holds the first section's text.
		pick(pdf("Primera hoja. Dice hola.", "Segunda hoja. Dice adios."))
		assertEquals("libro.pdf (2 sección/es)", label.text.toString())
		assertEquals("Primera hoja. Dice hola.", preview.text.toString())
	}

	@Test
	fun playSpeaksEverySentenceInOrderAndStopStartsOver() {
		val tts = ttsReady()
		pick(pdf("Primera hoja. Dice hola.", "Segunda hoja. Dice adios."))
		// Moving the slider sets the rate on the app-wide speech engine.
		view.findViewById<Slider>(R.id.speed_slider)!!.value = 1.5f
		assertEquals(1.5f, (activity.application as RalrizoApp).tts.rate)
		click(R.id.btn_play)
		// Playback speaks one sentence per utterance and crosses page boundaries in order, so two
		// pages of two sentences give four utterances.
		idleUntil { tts.spokenTextList.size == 4 }
		assertEquals(listOf("Primera hoja.", "Dice hola.", "Segunda hoja.", "Dice adios."), tts.spokenTextList)
		// Stop followed by play starts again from the first sentence, so the fifth utterance is
		// "Primera hoja." again.
		click(R.id.btn_stop)
		click(R.id.btn_play)
		idleUntil { tts.spokenTextList.size > 4 }
		assertEquals("Primera hoja.", tts.spokenTextList[4])
	}

	@Test
	fun eachFormatGivesItsSections() {
		// The first paragraph is split across two runs: runs join directly, and paragraphs are
		// separated by a newline.
		pick(zip("carta.docx", mapOf("word/document.xml" to
			"""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>
			<w:p><w:r><w:t>Hola desde </w:t></w:r><w:r><w:t>DOCX.</w:t></w:r></w:p><w:p><w:r><w:t>Otro párrafo.</w:t></w:r></w:p>
			</w:body></w:document>""")))
		assertEquals("carta.docx (1 sección/es)", label.text.toString())
		assertEquals("Hola desde DOCX.\nOtro párrafo.", preview.text.toString())

		// The path is relative to the working directory, which the run takes as the project root.
		val doc = File("src/test/resources/sample.doc")
		pick(doc)
		assertEquals("sample.doc (1 sección/es)", label.text.toString())
		assertEquals("Hola desde Word. Segunda frase del documento.", preview.text.toString())

		fun chapter(title: String, text: String) = "<html><head><title>$title</title></head><body><p>$text</p></body></html>"
		// The manifest lists c2 before c1, but the spine orders c1, vacio, c2. The empty chapter
		// is dropped, leaving two sections with chapter one first.
		pick(zip("libro.epub", mapOf(
			"META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
			"OEBPS/content.opf" to """<package><manifest><item id="c2" href="dos.xhtml"/><item id="c1" href="uno.xhtml"/>
				<item id="vacio" href="vacio.xhtml"/></manifest><spine><itemref idref="c1"/><itemref idref="vacio"/><itemref idref="c2"/></spine></package>""",
			"OEBPS/uno.xhtml" to chapter("Uno", "Capítulo uno. Empieza."),
			"OEBPS/dos.xhtml" to chapter("Dos", "Capítulo dos. Termina."),
			"OEBPS/vacio.xhtml" to chapter("Vacío", ""),
		)))
		assertEquals("libro.epub (2 sección/es)", label.text.toString())
		assertEquals("Capítulo uno. Empieza.", preview.text.toString())
	}

	@Test
	fun unsupportedFileShowsItsError() {
		// The resolver reports no type for this file URI, so the message names the extension.
		pick(folder.newFile("foto.png").apply { writeText("no es un documento") })
		assertEquals("Formato no compatible: png", preview.text.toString())
		// The same error appears both in the preview and as a toast.
		assertEquals("Formato no compatible: png", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun playWithoutDocumentAsksForOne() {
		// With no document picked, play only shows a toast.
		click(R.id.btn_play)
		assertEquals(activity.getString(R.string.books_no_file), ShadowToast.getTextOfLatestToast())
	}
}
