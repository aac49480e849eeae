package com.fenlezo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

// Tariff text drawn twice (a light offset copy under the engraved one) that
// shrinks its font to fit the width of its box.
@Composable
private fun TariffEngravedText(
    text: String,
    fontSize: TextUnit,
    engrave: Color,
    light: Color,
    bold: Boolean,
    minFontSize: TextUnit = 5.sp,
    maxHeightDp: Float? = null,
    modifier: Modifier = Modifier,
) {
    // Shrink the ENTIRE string equally (never truncate) only when it cannot fit;
    // otherwise render it at the full style size.
    var fitted by remember { mutableStateOf(fontSize) }
    var boxWidth by remember { mutableIntStateOf(0) }
    val measurer = rememberTextMeasurer(cacheSize = 8)
    val density = LocalDensity.current
    val layoutDir = LocalLayoutDirection.current
    // With no height limit, Float.MAX_VALUE makes every height check pass.
    val maxHeightPx = if (maxHeightDp != null) with(density) { maxHeightDp.dp.toPx() } else Float.MAX_VALUE
    // Re-runs whenever the text, the style size, the measured width or the height limit changes.
    LaunchedEffect(text, fontSize, boxWidth, maxHeightPx) {
        // 3% safety margin; box width is measured live via onSizeChanged.
        val maxW = (boxWidth * 0.97f).toInt()
        // Before the first onSizeChanged, boxWidth is 0, so fitting waits; fitted keeps its last
        // value until a real width arrives.
        if (boxWidth <= 0 || maxW <= 0) return@LaunchedEffect
        val minV = minFontSize.value
        val maxV = fontSize.value
        // When the floor is at or above the style size there is no range to search, so the floor
        // wins.
        if (maxV <= minV) { fitted = minV.sp; return@LaunchedEffect }
        fun measureAt(raw: Float): IntSize = measurer.measure(
            text = text,
            style = TextStyle(fontSize = raw.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium),
            softWrap = false,
            maxLines = 1,
            layoutDirection = layoutDir,
            density = density,
        ).size

        // Full design size first.
        val full = measureAt(maxV)
        // Checking the full size first keeps text that already fits at exactly fontSize instead of
        // a near value from the search.
        if (full.width <= maxW && full.height <= maxHeightPx) { fitted = maxV.sp; return@LaunchedEffect }
        // Too long only then binary-search the whole text down to the readability floor.
        var lo = minV; var hi = maxV
        // Fourteen halvings shrink the search range by 2^14; with 14sp and 5sp bounds the final
        // gap is about 9 / 16384 ≈ 0.0005sp, well below a visible step.
        repeat(14) {
            val mid = (lo + hi) / 2f
            val sz = measureAt(mid)
            // lo only ever moves to a size that fitted, so it stays a safe answer; if nothing
            // fits, lo stays at minFontSize and the text is clipped rather than shrunk further.
            if (sz.width <= maxW && sz.height <= maxHeightPx) lo = mid else hi = mid
        }
        fitted = lo.sp
    }
    Box(
        modifier = modifier.wrapContentHeight(Alignment.CenterVertically)
            .onSizeChanged { boxWidth = it.width },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The light copy sits 1dp lower and is drawn first, so it shows as an edge below the
        // engraved text.
        Text(
            text = text,
            fontSize = fitted,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            color = light.copy(alpha = 0.9f),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.offset(y = 1.dp),
        )
        Text(
            text = text,
            fontSize = fitted,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            color = engrave,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}
