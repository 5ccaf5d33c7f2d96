/*
 * Turns a document read through a content URI into a list of BookSection entries: one per PDF page
 * with text, one per EPUB spine document with text, or a single section for Word and plain text.
 * extract picks the format and reads all the bytes into memory once. It then passes them to a
 * helper for that format. The docx and epub helpers both go through unzip, which loads every zip
 * entry into a map from name to bytes before any parsing starts. Unsupported or unreadable input
 * ends in an IllegalArgumentException.
 */
package com.ralrizo.app.books

import android.content.Context
import android.net.Uri
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.apache.poi.hwpf.extractor.WordExtractor
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/**
 * Extrae el texto de un documento en secciones.
 * Formatos: PDF (una sección por página), Word (.docx/.doc), Texto, EPUB (una por capítulo).
 */
object DocumentExtractor {

	/**
	 * Its values also act as the set of accepted extensions, and extract adds "txt" to that set by
	 * hand.
	 */
	private val TYPES = mapOf(
		"application/pdf" to "pdf",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
		"application/msword" to "doc",
		"application/epub+zip" to "epub",
	)

	/**
	 * If "foto.png" comes with no type from the resolver, the error message falls back to the
	 * extension and reads "Formato no compatible: png"; with neither a type nor an extension it
	 * names the whole file.
	 */
	fun extract(context: Context, uri: Uri, fileName: String): List<BookSection> {
		val resolver = context.contentResolver
		// A name without a dot gives an empty extension, which is never accepted, so the MIME type
		// decides.
		val ext = fileName.substringAfterLast('.', "").lowercase()
		// The extension decides; the MIME type only when the name has no known one.
		val format = ext.takeIf { it in TYPES.values || it == "txt" } ?: resolver.getType(uri).orEmpty().let { type ->
			TYPES[type] ?: if (type.startsWith("text/")) "txt"
			else throw IllegalArgumentException("Formato no compatible: ${type.ifEmpty { ext.ifEmpty { fileName } }}")
		}
		// The whole file is held in memory, and a null stream from the provider becomes an error.
		val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
			?: throw IllegalArgumentException("No se pudo abrir $fileName")
		// Only "txt" reaches the else branch, which decodes the bytes as UTF-8 without trimming.
		return when (format) {
			"pdf" -> pdf(context, bytes)
			"docx" -> listOf(BookSection(fileName, docx(bytes)))
			"doc" -> listOf(BookSection(fileName, WordExtractor(ByteArrayInputStream(bytes)).use { it.text.trim() }))
			"epub" -> epub(bytes)
			else -> listOf(BookSection(fileName, String(bytes, Charsets.UTF_8)))
		}
	}

	private fun pdf(context: Context, bytes: ByteArray): List<BookSection> {
		// PdfBox-Android expects this init before a document is loaded.
		PDFBoxResourceLoader.init(context)
		return PDDocument.load(bytes).use { doc ->
			val stripper = PDFTextStripper()
			(1..doc.numberOfPages).mapNotNull { page ->
				stripper.startPage = page
				// The same start and end page limit each pass of the reused stripper to one page,
				// counted from 1. Pages that are blank after trimming are dropped, so a three-page
				// PDF with a blank page 2 gives "Página 1" and "Página 3".
				stripper.endPage = page
				stripper.getText(doc).trim().takeIf { it.isNotEmpty() }?.let { BookSection("Página $page", it) }
			}
		}
	}

	/** Texto de word/document.xml: los w:t de cada párrafo w:p, un párrafo por línea. */
	private fun docx(bytes: ByteArray): String {
		val xml = unzip(bytes)["word/document.xml"]
			?: throw IllegalArgumentException("DOCX sin word/document.xml")
		val parser = Xml.newPullParser()
		// With namespace processing on, parser.name is the local name, so w:t matches "t" and w:p
		// matches "p".
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
		parser.setInput(ByteArrayInputStream(xml), "UTF-8")
		val text = StringBuilder()
		// True only between a t start tag and the next tag event, so text inside any other element
		// is skipped.
		var inRun = false
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			when (parser.eventType) {
				XmlPullParser.START_TAG -> inRun = parser.name == "t"
				XmlPullParser.TEXT -> if (inRun) text.append(parser.text)
				XmlPullParser.END_TAG -> {
					inRun = false
					// Runs inside one paragraph join with no separator. A paragraph split into
					// "Hola desde " and "DOCX." gives "Hola desde DOCX." followed by a newline.
					if (parser.name == "p") text.append('\n')
				}
			}
		}
		return text.toString().trim()
	}

	/** Una sección por documento del spine que tenga texto, en el orden del spine. */
	private fun epub(bytes: ByteArray): List<BookSection> {
		val files = unzip(bytes)
		fun xml(name: String) = Jsoup.parse(
			String(files[name] ?: throw IllegalArgumentException("EPUB sin $name"), Charsets.UTF_8), "", Parser.xmlParser()
		)
		// The first rootfile's full-path names the OPF package file.
		val opfPath = xml("META-INF/container.xml").selectFirst("rootfile")?.attr("full-path").orEmpty()
		val opf = xml(opfPath)
		// Manifest hrefs are relative to the OPF's folder: "OEBPS/content.opf" gives "OEBPS/", and
		// an OPF at the root gives an empty prefix.
		val base = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
		// If ids repeat, associate keeps the last href.
		val hrefs = opf.select("manifest > item").associate { it.attr("id") to it.attr("href") }
		// The spine, not the manifest, sets the section order. Idrefs missing from the manifest,
		// and hrefs with no matching zip entry, are skipped silently.
		return opf.select("spine > itemref").mapNotNull { ref ->
			val page = hrefs[ref.attr("idref")]?.let { files[base + Uri.decode(it)] } ?: return@mapNotNull null
			val html = Jsoup.parse(String(page, Charsets.UTF_8))
			val text = html.body().text().trim()
			// The title falls back to the first h1 to h3 heading, then to an empty string.
			val title = html.title().ifBlank { html.selectFirst("h1, h2, h3")?.text().orEmpty() }
			if (text.isEmpty()) null else BookSection(title, text)
		}
	}

	/**
	 * Entries are read in sequence, with readBytes taking each one to its end. If names repeat,
	 * the last entry wins.
	 */
	private fun unzip(bytes: ByteArray): Map<String, ByteArray> =
		ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
			generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
		}
}
