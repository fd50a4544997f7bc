package app.hop.android.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop

private fun RowScope.openWifiSettings(context: Context) {
    // Any exception from startActivity is dropped, so a device without this settings screen does
    // nothing on tap instead of crashing.
    runCatching { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
}

private fun RowScope.openDateSettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) }
}

@Composable
private fun Step(n: Int, label: String) {
    val c = Hop.c
    // Top alignment keeps the badge beside the first line when a long label wraps.
    Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        // RoundedCornerShape(50) means 50 percent corners, making the 24dp box a circle; clip and
        // border share the shape so the ring follows the edge.
        Box(
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(50))
                .border(1.5.dp, c.lineStrong, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                n.toString(),
                color = c.inkPrimary,
                style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(label, color = c.inkPrimary, style = Hop.t.body)
    }
}
