/*
 * Decides whether a recognized bib code is trustworthy from its OCR confidence, its validity and
 * how many times it was seen.
 */
package com.mimevex.android.data

data class BibCandidate(
    val bibNumber: String,
    val recognizedText: String,
    val confidence: Float,
    val appearances: Int,
) {
    val highConfidence: Boolean
        get() {
            if (recognizedText == "Koreksi manual") return true
            if (recognizedText.startsWith("OCR alternatif:")) return false
            if (confidence < 0.78f) return false
            if (bibNumber.length < 3 || !BibCode.isValid(bibNumber)) return false
            val letters = bibNumber.filter { it.isLetter() }
            // Codes whose letters all look like digits need confidence of at least 0.92 and two
            // appearances, so "S12" at 0.85 fails.
            if (letters.isNotEmpty() && letters.all { it in setOf('O', 'Q', 'I', 'L', 'S', 'Z') }) {
                return !(confidence < 0.92f || appearances < 2)
            }
            return true
        }
}
