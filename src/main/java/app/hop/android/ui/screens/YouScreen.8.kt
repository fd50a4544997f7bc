package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius

/**
 * A single labelled, single-line text field on a bordered surface. Edits that would make the
 * value longer than [maxLength] are ignored.
 */
@Composable
fun Field(
    label: String,
    value: String,
    maxLength: Int,
    onChange: (String) -> Unit,
) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.s)
    Column {
        Text(label, style = Hop.t.label, color = c.inkSecondary)
        Spacer(Modifier.height(6.dp))
        // Background and border come before padding, so they cover the 14dp inset around the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgBase, shape)
                .border(c.hairline, c.lineStrong, shape)
                .padding(14.dp),
        ) {
            // Because the field shows only the caller's value, a rejected edit leaves the text
            // unchanged, and an edit is dropped whole rather than cut short. For example, with
            // maxLength 10, pasting 5 characters into 8 adds nothing. The label is set as the
            // content description so screen readers name the field itself.
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= maxLength) onChange(it) },
                singleLine = true,
                textStyle = Hop.t.bodyL.copy(color = c.inkPrimary),
                cursorBrush = SolidColor(c.cyan),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = label },
            )
        }
    }
}
