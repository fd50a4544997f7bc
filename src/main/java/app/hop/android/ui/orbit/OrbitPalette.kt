package app.hop.android.ui.orbit

import androidx.compose.ui.graphics.Color
import app.hop.android.model.LinkKind
import app.hop.android.ui.components.RadarPalette
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.theme.HopColors

/**
 * Bảng màu cảnh orbit: thích ứng sáng/tối qua HopColors.isDark() và highContrast;
 * màu quả cầu đổi theo trạng thái internet.
 */
internal class OrbitPalette(val c: HopColors, internetOn: Boolean) {

    /**
     * Every colour is fixed at construction, so a theme or contrast change needs a new palette.
     */
    val dark = c.isDark

    /** Nền: tâm / giữa / rìa. */
    val bgCenter = if (dark) Color(0xFF0E1A33) else Color.White
    val bgMid = c.bgBase
    val bgEdge = if (dark) c.bgVoid else Color(0xFFE2E9F4)
    val star = Color(if (dark) 0xFFCFE3FF else 0xFF6F86AD)

    val ring = if (dark) c.cyan else Color(0xFF1F6BFF)

    /** Xanh; highContrast ở chế độ sáng dùng xanh đậm. */
    val friend = if (c.highContrast && !dark) Color(0xFF005A87)
        else if (dark) c.cyan else Color(0xFF1F6BFF)
    val friend2 = if (dark) Color(0xFF7FF0FF) else Color(0xFF19B4EE)
    /**
     * High contrast only changes the light-mode grey. Dark mode ignores it.
     */
    val stranger = Color(if (dark) 0xFF8592AD else if (c.highContrast) 0xFF5F6B84 else 0xFF98A8C4)
    /** Xanh lá — dùng cho liên kết INTERNET. */
    val green = if (c.highContrast) Color(if (dark) 0xFF2BC48F else 0xFF0B7A55)
        else if (!dark) gridGreen else Color(0xFF2BD98F)

    val route = if (dark) Color(0xFF7FF0FF) else Color(0xFF1F6BFF)
    /** Nền nhãn chú thích (bán trong suốt). */
    val labelBg = if (dark) c.surface2.copy(alpha = .82f) else Color.White.copy(alpha = .86f)
    /** Nét viền nhãn chú thích. */
    val labelLine = if (dark) c.lineStrong else c.lineHair
    /** Gradient quả cầu: sắc xanh lá khi có internet, xanh dương khi không. */
    val sphere = if (internetOn) {
        // Stops run from highlight to shadow.
        listOf(Color(0xFFEFFFF8), Color(0xFF5BE8B4), Color(0xFF0E9F6E), Color(0xFF05482F))
    } else {
        listOf(Color(0xFFE9FCFF), Color(0xFF3FD8FF), Color(0xFF1F6BFF), Color(0xFF0A2A7A))
    }
    /**
     * When online, the glow reuses the INTERNET link green so the sphere and its edges match.
     */
    val sphereGlow = if (!internetOn) (if (dark) c.cyan else Color(0xFF19B4EE)) else green

    val radar = RadarPalette(c)

    /** Màu cạnh theo LinkKind; null → stranger. */
    fun link(kind: LinkKind?): Color = when (kind) {
        LinkKind.BLUETOOTH ->
            if (dark) Color(0xFF6EA4FF) else Color(0xFF1F6BFF)
        LinkKind.WIFI_LAN ->
            if (dark) Color(0xFF22E1FF) else Color(0xFF0597C9)
        LinkKind.NEARBY ->
            if (dark) Color(0xFFE0B93C) else Color(0xFF8A6A00)
        LinkKind.WIFI_AWARE ->
            if (dark) Color(0xFFFF7FCB) else Color(0xFFD6338A)
        // Same green as the online sphere glow.
        LinkKind.INTERNET -> green
        // A missing link kind draws in the neutral stranger grey.
        null -> stranger
    }
}
