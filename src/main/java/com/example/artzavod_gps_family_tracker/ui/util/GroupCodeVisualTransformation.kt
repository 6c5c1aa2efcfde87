/*
 * Shows a typed code with a space after each full group of three characters, while the offset
 * mapping keeps the caret and selection on the same typed character in both the raw and the spaced
 * text.
 */
package com.example.artzavod_gps_family_tracker.ui.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows a join code in groups of three characters ("AB1 2CD"); the typed value stays as typed. */
class GroupCodeVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val shown = raw.chunked(GROUP).joinToString(" ")
        val mapping = object : OffsetMapping {
            // Offset 3 stays 3, before the space, while offset 4 becomes 4 + 3/3 = 5, just after
            // the first character of the second group.
            override fun originalToTransformed(offset: Int): Int =
                if (offset == 0) 0 else offset + (offset - 1) / GROUP

            override fun transformedToOriginal(offset: Int): Int =
                (offset - offset / (GROUP + 1)).coerceIn(0, raw.length)
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }

    private companion object {
        const val GROUP = 3
    }
}
