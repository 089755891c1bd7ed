/*
 * Supplies the app's brand colors, a Material 3 theme and a hand-drawn logo. ByomTheme chooses a
 * light or dark color scheme from the system setting and wraps its content in it. BrandMark paints
 * on a Canvas using coordinates on a 64-unit grid, scaled to the canvas's pixel width.
 */
package io.obvelia.installer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Brand palette.
val Brand = Color(0xFF4F46E5)
val BrandLight = Color(0xFF6366F1)
val Accent = Color(0xFF14B8A6)
val Success = Color(0xFF10B981)
val Warning = Color(0xFFF59E0B)
val Danger = Color(0xFFEF4444)

/**
 * Dark mode swaps primary to BrandLight, while secondary and error match in both schemes.
 */
private val Light = lightColorScheme(primary = Brand, secondary = Accent, error = Danger)
private val Dark = darkColorScheme(primary = BrandLight, secondary = Accent, error = Danger)

@Composable
fun ByomTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}

/** The brand mark: a rounded square on the brand gradient carrying a phone outline with a
 *  download arrow, drawn vector-style so it stays crisp at any size. */
@Composable
fun BrandMark(size: Dp = 56.dp) {
    // The corner radius is a quarter of the size, so the default 56.dp mark gets 14.dp corners.
    Canvas(
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.25f)),
    ) {
        // The gradient runs diagonally from the top-left to the bottom-right corner of the clipped
        // square.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(BrandLight, Accent),
                start = Offset.Zero,
                end = Offset(this.size.width, this.size.height),
            ),
        )
        // Example: a 128px-wide canvas gives u = 2, so the stroke below is 8px and the phone
        // outline is 52x80px.
        val u = this.size.width / 64f // design units -> px (mark laid out on a 64px grid)
        val stroke = Stroke(width = 4f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // phone outline
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(19f * u, 12f * u),
            size = Size(26f * u, 40f * u),
            cornerRadius = CornerRadius(6f * u),
            style = stroke,
        )
        // download arrow: chevron + stem, then the home-button dot
        val arrow = Path().apply {
            // The phone spans x 19 to 45, centered on 32. The chevron tip sits at (32,34), and the
            // stem starts at y 18 and stops at 33, just above that tip.
            moveTo(25f * u, 27f * u); lineTo(32f * u, 34f * u); lineTo(39f * u, 27f * u)
            moveTo(32f * u, 18f * u); lineTo(32f * u, 33f * u)
        }
        drawPath(arrow, Color.White, style = stroke)
        // The dot at y 45 lies inside the phone's bottom edge at y 52.
        drawCircle(Color.White, radius = 2.6f * u, center = Offset(32f * u, 45f * u))
    }
}
