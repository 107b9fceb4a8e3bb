/*
 * Validates and extracts bib codes from text. Input is uppercased and reduced to letters and
 * digits, then checked for a length of 2 to 10 characters that includes a digit. OCR text is
 * scanned into unique tokens in reading order, and digit-substituted guesses are added at a lower
 * weight.
 */
package com.mimevex.android.data

import java.util.Locale

object BibCode {
    private val tokenRegex = Regex(
        pattern = "(?<![A-Z0-9])(?:[A-Z]{1,3}[\\s-]*\\d{2,7}|\\d{2,7}[\\s-]*[A-Z]{1,3}|[A-Z0-9]{2,10})(?![A-Z0-9])",
    )
    private val ambiguous = setOf('O', 'Q', 'I', 'L', 'S', 'Z')

    fun searchKey(value: String): String = value.uppercase(Locale.US).filter { it.isLetterOrDigit() }

    fun isValid(value: String): Boolean {
        val key = searchKey(value)
        if (key.length !in 2..10) return false
        val hasLetter = key.any { it.isLetter() }
        val hasDigit = key.any { it.isDigit() }
        // A key with letters also needs a digit, while an all-digit key is limited to eight
        // characters, so "123456789" is rejected.
        return if (hasLetter) hasDigit else key.length in 2..8 && hasDigit
    }

    fun normalizedUserEntry(value: String): String? {
        val trimmed = value.trim()
        // The entry must start with a letter or digit and have 2 to 16 characters of letters,
        // digits, spaces or hyphens before those separators are removed.
        if (!Regex("^[A-Za-z0-9][A-Za-z0-9 -]{1,15}$").matches(trimmed)) return null
        val key = searchKey(trimmed)
        return key.takeIf { isValid(it) }
    }

    fun candidates(text: String): List<Token> {
        val normalized = text.uppercase(Locale.US)
        val results = linkedMapOf<String, Token>()
        tokenRegex.findAll(normalized).forEach { match ->
            val raw = match.value
            val key = searchKey(raw)
            if (!isValid(key)) return@forEach
            if (key.any { it.isLetter() } && key.none { it.isDigit() }) return@forEach
            // putIfAbsent keeps the first occurrence of each key, and the linked map keeps the
            // order in which keys appear in the text.
            results.putIfAbsent(key, Token(key, raw, 1f))

            // Codes made only of digit-like letters also get a digit-substituted variant
            val letters = key.filter { it.isLetter() }
            if (letters.isNotEmpty() && letters.all { it in ambiguous }) {
                val alternate = key.map { character ->
                    when (character) {
                        'O', 'Q' -> '0'
                        'I', 'L' -> '1'
                        'S' -> '5'
                        'Z' -> '2'
                        else -> character
                    }
                }.joinToString("")
                // For example, "SO1" becomes "501". The variant is kept only if it is valid, with
                // weight 0.65.
                if (alternate != key && isValid(alternate)) {
                    results.putIfAbsent(alternate, Token(alternate, "OCR alternatif: $raw", 0.65f))
                }
            }
        }
        return results.values.toList()
    }

    data class Token(val code: String, val raw: String, val multiplier: Float)
}
