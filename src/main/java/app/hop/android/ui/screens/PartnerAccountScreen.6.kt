package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.hop.android.i18n.tr
import app.hop.android.partner.PairCodeInput
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius

// Labelled, bordered box holding a monospaced pair code input; the border
// turns red and thicker when the code is in error.
@Composable
private fun PairCodeField(
    code: String,
    error: Boolean,
    onChange: (String) -> Unit,
) {
    val c = Hop.c
    // One shape is shared by the background and the border so that their rounded corners line up.
    val shape = RoundedCornerShape(Radius.s)
    // The label is resolved here, during composition, and captured by the semantics block below.
    // It becomes the field's content description for screen readers.
    val a11yLabel = tr("Kod parowania, 10 znaków")
    Column {
        Text(tr("Kod parowania"), style = Hop.t.label, color = c.inkSecondary)
        Spacer(Modifier.height(6.dp))
        // Modifier order matters here. The background and border are drawn on the outer bounds,
        // and the 14dp padding comes last, so the inset sits inside the border. An error swaps the
        // hairline width for 2dp, so the border thickens when the code is in error.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgBase, shape)
                .border(
                    width = if (error) 2.dp else c.hairline,
                    color = if (error) c.redText else c.lineStrong,
                    shape = shape,
                )
                .padding(14.dp),
        ) {
            // Plain mono, cyan caret, ASCII keyboard with autocorrect off.
            BasicTextField(
                value = code,
                onValueChange = { onChange(PairCodeInput.clean(it)) },
                singleLine = true,
                textStyle = Hop.t.dataMono.copy(
                    color = c.inkPrimary,
                    fontSize = 22.sp,
                    letterSpacing = 2.sp,
                    lineHeight = 28.sp,
                ),
                cursorBrush = SolidColor(c.cyan),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                ),
                visualTransformation = FiveFive,
                modifier = Modifier.fillMaxWidth()
                    .semantics { contentDescription = a11yLabel },
            )
        }
    }
}
