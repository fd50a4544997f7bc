/*
 * Inserts a three-character separator after the fifth character for display only. A custom offset
 * mapping keeps the cursor and selection consistent between the typed and the shown text.
 */
package app.hop.android.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Displays text longer than five characters as two groups joined by " - ". Only the
// rendering changes; the underlying text stays as typed.
internal object FiveFive : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val t = text.text
        // Text of five characters or fewer is shown unchanged, with identity mapping.
        if (t.length <= 5) return TransformedText(text, OffsetMapping.Identity)
        val out = t.substring(0, 5) + " - " + t.substring(5)
        return TransformedText(
            AnnotatedString(out),
            object : OffsetMapping {
                // Offsets past five move forward by the three inserted characters. In "abcdefgh",
                // offset 7 becomes 10.
                override fun originalToTransformed(offset: Int): Int =
                    if (offset <= 5) offset else offset + 3
                override fun transformedToOriginal(offset: Int): Int =
                    when {
                        offset <= 5 -> offset
                        // Shown offsets 6 to 8 lie in or just after " - " and map back to 5. Later
                        // offsets subtract 3, capped at the text length.
                        offset <= 8 -> 5
                        else -> (offset - 3).coerceAtMost(t.length)
                    }
            },
        )
    }
}
