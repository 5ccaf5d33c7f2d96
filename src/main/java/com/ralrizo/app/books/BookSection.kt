package com.ralrizo.app.books

/** Sección de un libro: título y texto. */
data class BookSection(
	val title: String,
	val text: String
)
