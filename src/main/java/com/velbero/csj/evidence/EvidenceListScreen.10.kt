/*
 * Private helpers for drawing evidence list rows: ListImage stretches a drawable resource to an
 * exact size, ListText draws ellipsized text styled by listStyle, and evidenceDate turns epoch
 * milliseconds into a display string.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun ListImage(
    resource: Int,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier
) {
    // FillBounds scales width and height independently, so an image whose aspect ratio differs
    // from width:height is distorted rather than cropped; the null description leaves it
    // unannounced by accessibility services.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier.size(width = width, height = height),
        contentScale = ContentScale.FillBounds
    )
}

/**
 * Line height defaults to 1.4 times the font size, so size 14f gives 19.6sp; the default maxLines
 * never truncates unless a caller passes a limit.
 */
@Composable
private fun ListText(
    text: String,
    size: Float,
    modifier: Modifier = Modifier,
    color: Color = ListColors.ink,
    strong: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Float = size * 1.4f
) {
    // The ellipsis only appears once maxLines is reached or the text overflows its bounds.
    BasicText(
        text = text,
        modifier = modifier,
        style = listStyle(size, color, strong, lineHeight),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}

private fun listStyle(
    size: Float,
    color: Color,
    strong: Boolean = false,
    lineHeight: Float = size * 1.4f
): TextStyle {
    // Turning off font padding stops Android adding extra space above and below the text, so
    // lineHeight alone sets the spacing.
    return TextStyle(
        color = color,
        fontSize = size.sp,
        fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = lineHeight.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
}

// Non-positive timestamps mean the time was never recorded.
private fun evidenceDate(timestamp: Long): String {
    if (timestamp <= 0L) return "时间未记录"
    // Uses the device's current time zone, so one timestamp can show different clock times on
    // devices in different zones; the pattern gives a 24-hour clock.
    return Instant.ofEpochMilli(timestamp)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}
