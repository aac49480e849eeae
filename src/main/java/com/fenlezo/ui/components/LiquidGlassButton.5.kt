package com.fenlezo.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

// ── LiquidGlassToggle ─────────────────────────────────────────────────────────

/**
 * High-contrast pill toggle switch.
 *
 * Trail: mint green (ON) or warm amber (OFF), always 60% opacity.
 * Knob: near-opaque white — easiest to see against either trail colour.
 * Tap: swipes the knob to the opposite side and fires an electric spark.
 */
@Composable
fun LiquidGlassToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The pointerInput(Unit) block is never restarted, so onTap reads the latest checked through
    // this state rather than the value captured at first composition.
    val currentChecked by rememberUpdatedState(checked)
    var isPressed by remember { mutableStateOf(false) }

    // ── Mercury magnet state ──────────────────────────────────────────────────
    var magnetActive by remember { mutableStateOf(false) }
    var magnetPos by remember { mutableStateOf(Offset.Zero) }

    // ── Spark / lightning confetti state ─────────────────────────────────────
    var tapPoint by remember { mutableStateOf(Offset.Zero) }
    val confetti = remember { Animatable(0f) }

    // Keyed on checked, so each toggle cancels any running loop and starts a fresh one. This loop
    // only polls every 16 ms and stops once the drop sits within 0.5 px of Offset.Zero; the drop
    // itself is moved by the Canvas draw below.
    LaunchedEffect(checked) {
        if (!checked) {
            delay(300)
            magnetActive = true
            while (magnetActive) {
                val dx = magnetPos.x
                val dy = magnetPos.y
                val drift = sqrt(dx * dx + dy * dy)
                if (drift < 0.5f) { magnetActive = false; break }
                delay(16) // ~60 fps
            }
        } else {
            magnetActive = false
            magnetPos = Offset.Zero
        }
    }

    val offset by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = TweenSpec(
            durationMillis = LIQUID_GLASS_ANIMATION_DURATION_MS,
            easing = FastOutSlowInEasing
        ),
        label = "liquid_toggle_offset"
    )

    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.92f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow
        ),
        label = "liquid_toggle_press"
    )

    // ── Colors — high-opacity, easy to see ───────────────────────────────────
    val contrastTrail = if (checked) LiquidSuccessArgb else LiquidWarningArgb
    val knobColor = Color.White.copy(alpha = 0.95f)
    val knobShadow = contrastTrail.copy(alpha = 0.7f)

    Box(
        modifier = modifier
            .width(LIQUID_GLASS_TOGGLE_WIDTH)
            .height(LIQUID_GLASS_TOGGLE_HEIGHT)
            .pointerInput(Unit) {
                // onPress runs for every press, while onTap runs only for a completed tap. Only a
                // completed tap flips the value, moves the spark origin and resets the mercury
                // drop.
                detectTapGestures(
                    onTap = { offset ->
                        val newValue = !currentChecked
                        onCheckedChange(newValue)

                        // Spark origin + reset mercury on EVERY tap
                        tapPoint = Offset(offset.x, offset.y)
                        magnetActive = false
                        magnetPos = Offset.Zero
                    },
                    onPress = {
                        isPressed = true
                        tryAwaitRelease()
                        isPressed = false
                    }
                )
            }
            .graphicsLayer {
                // Scaling in graphicsLayer changes only the drawing, not the layout size or the
                // touch area.
                scaleX = pressScale
                scaleY = pressScale
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // 1. Outer glow trail — contrasting 60% opacity
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(100))
                .background(contrastTrail.copy(alpha = 0.60f))
        )

        // 1.5 Mercury magnet drop — appears when toggled OFF
        if (!checked) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(1f)
            ) {
                // Initialise position once canvas has real size
                val cx = size.width / 2f
                val cy = size.height / 2f
                // Offset.Zero means "not placed yet", because the centre is only known once the
                // Canvas has a size. A drop that lands exactly at the origin is therefore moved
                // back to the centre.
                if (magnetPos == Offset.Zero) {
                    // Writing this state from inside the draw invalidates the draw, so the drop
                    // takes one step per redraw.
                    magnetPos = Offset(cx, cy)
                }

                // Spring-chase the knob every frame
                if (magnetActive) {
                    val stiffness = 0.18f
                    val damping = 0.72f
                    // Each frame the drop moves 0.18 × 0.72 ≈ 0.13 of the remaining gap. With a 10
                    // px gap it moves about 1.3 px, leaving about 8.7 px.
                    val dx = (cx - magnetPos.x) * stiffness
                    val dy = (cy - magnetPos.y) * stiffness
                    // damped integration
                    magnetPos = Offset(
                        magnetPos.x + dx * damping,
                        magnetPos.y + dy * damping
                    )
                }

                val magnetRadius = size.height * 0.42f
                // Subtle outer glow
                drawCircle(
                    color = Color.White.copy(alpha = 0.35f),
                    radius = magnetRadius * 1.6f,
                    center = magnetPos
                )
                // Mercury drop body
                drawCircle(
                    color = Color.White.copy(alpha = 0.92f),
                    radius = magnetRadius,
                    center = magnetPos
                )
                // Specular highlight
                drawCircle(
                    color = Color.White.copy(alpha = 0.85f),
                    radius = magnetRadius * 0.38f,
                    center = magnetPos + Offset(-magnetRadius * 0.25f, -magnetRadius * 0.25f)
                )
            }
        }

        // 2. White oval specular highlights
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(2f)
        ) {
            drawGlassOvals(this, 1f)
        }

        // 3. Pill outline — thicker on top, thinner at the bottom
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(3f)
        ) {
            drawPillOutline(this)
        }

        // 4. Knob — white, high opacity
        val knobSizePx = with(LocalDensity.current) {
            (LIQUID_GLASS_TOGGLE_HEIGHT - 4.dp).toPx()
        }

        // zIndex fixes the layer order: trail, drop, ovals, outline, knob, then confetti on top.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(4f)
        ) {
            Canvas(
                modifier = Modifier
                    .size(LIQUID_GLASS_TOGGLE_HEIGHT - 4.dp)
                    .align(Alignment.CenterStart)
                    .graphicsLayer {
                        // Slides the knob from x = 0 (offset 0) to width − knob size (offset 1),
                        // keeping it inside the pill at both ends.
                        translationX = offset * (LIQUID_GLASS_TOGGLE_WIDTH.toPx() - knobSizePx)
                    }
            ) {
                // The 1 px stroke is drawn first, so the fill covers its inner half and only an
                // outer half-pixel rim shows.
                drawCircle(
                    color = knobShadow,
                    radius = size.minDimension / 2f,
                    center = center,
                    style = Stroke(width = 1f)
                )
                drawCircle(
                    color = knobColor,
                    radius = size.minDimension / 2f,
                    center = center
                )
            }
        }

        // 5. Lightning Confetti Sparkle — drawn from the last tap point
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(6f)
                .drawBehind {
                    drawLightningConfetti(tapPoint, confetti.value)
                }
        )
    }
}

// ── Geometry helpers ──────────────────────────────────────────────────────────

/**
 * Draws the liquid glass oval specular highlights onto [drawScope].
 */
private fun drawGlassOvals(drawScope: DrawScope, alphaMultiplier: Float) {
    // A multiplier of zero or below draws nothing.
    if (alphaMultiplier <= 0f) return
    val w = drawScope.size.width
    val h = drawScope.size.height

    // The 7 px offset is in raw pixels, not dp.
    val ovalTopLeft = Rect(
        offset = Offset(0f, 7f),
        size = Size(w * 0.56f, h * 0.22f)
    )
    drawBlurredOval(drawScope, ovalTopLeft, Color.White, alpha = 0.5f * alphaMultiplier, blurRadius = ovalTopLeft.height * 0.85f)

    val wShapeW = w * 0.40f
    val wShapeH = h * 0.28f
    val wShapeRight = w * 0.06f
    val wShapeBottom = 7f
    val ovalBottomRight = Rect(
        offset = Offset(w - wShapeW - wShapeRight, h - wShapeH - wShapeBottom),
        size = Size(wShapeW, wShapeH)
    )
    drawBlurredOval(drawScope, ovalBottomRight, Color.White, alpha = 0.4f * alphaMultiplier, blurRadius = ovalBottomRight.height * 0.85f)
}

private fun drawBlurredOval(
    drawScope: DrawScope,
    rect: Rect,
    color: Color,
    alpha: Float,
    blurRadius: Float
) {
    val paint = Paint().also {
        it.color = color.copy(alpha = alpha).toArgb()
        it.isAntiAlias = true
    }
    // BlurMaskFilter rejects a radius that is not positive, so zero skips the blur.
    if (blurRadius > 0f) {
        paint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
    }
    // The blur is a Paint mask filter, so the oval is drawn on the platform canvas.
    drawScope.drawContext.canvas.nativeCanvas.drawOval(
        rect.left, rect.top, rect.right, rect.bottom,
        paint
    )
}

private fun drawPillOutline(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height
    val topThickness = 8f
    val bottomThickness = 5f
    // The sides take the mean thickness, 6.5 px. With h = 40, the inner pill is 27 px tall with a
    // 13.5 px radius.
    val sideThickness = (topThickness + bottomThickness) / 2f

    val outerRadius = h / 2f
    val innerTop = topThickness
    val innerBottom = h - bottomThickness
    val innerLeft = sideThickness
    val innerRight = w - sideThickness
    val innerHeight = innerBottom - innerTop
    val innerRadius = innerHeight / 2f

    // Even-odd fill leaves only the ring between the outer and inner pill
    val path = Path().apply {
        fillType = PathFillType.EvenOdd
        addRoundRect(
            RoundRect(0f, 0f, w, h, CornerRadius(outerRadius))
        )
        addRoundRect(
            RoundRect(innerLeft, innerTop, innerRight, innerBottom, CornerRadius(innerRadius))
        )
    }
    drawScope.drawPath(path = path, color = Color.White)
}

fun DrawScope.drawLightningConfetti(origin: Offset, progress: Float) {
    // Draws only while progress is strictly between 0 and 1, so a resting value of 0 or 1 draws
    // nothing.
    if (progress <= 0f || progress >= 1f) return

    val particleCount = 22
    val width = size.width
    val height = size.height

    for (i in 0 until particleCount) {
        val seed = i.toFloat() / particleCount
        // Each particle is phase-shifted by i/22 and wraps at 1. At progress 0.5, particle 11 has
        // localT = 0 (invisible) and particle 0 has localT = 0.5 (full alpha).
        val localT = (progress + seed) % 1f
        val alpha = sin(localT * PI).toFloat()
        if (alpha <= 0.02f) continue

        // Values derived from the index are fixed per particle, so every frame follows the same
        // paths. fanX spans −0.5..0.5, fanY spans 1.2..2.6, size spans 12..28 px and drift spans
        // ±40 px.
        val fanSeed = i * 12.9898f
        val fanX = (sin(fanSeed * 7.31f) * 0.5f + 0.5f) * 1f - 0.5f
        val fanY = (sin(fanSeed * 3.77f) * 0.5f + 0.5f) * 1.4f + 1.2f
        val size = 12f + (sin(fanSeed * 5.13f) * 0.5f + 0.5f) * 16f
        val drift = sin(fanSeed * 1.9f) * 40f

        val x = origin.x + fanX * width * 1.6f * localT + drift * localT
        // Subtracting moves particles upward, since canvas y grows downward, and the squared term
        // speeds up the rise over time.
        val y = origin.y - fanY * height * localT - (localT * localT) * 40f
        val rotation = localT * PI.toFloat() * 2f * 0.4f + fanSeed

        // Save and restore keep each particle's translate and rotate from carrying over to the
        // next one.
        drawContext.canvas.save()
        drawContext.canvas.translate(x, y)
        // The rotation is in radians, but Canvas.rotate takes degrees.
        drawContext.canvas.rotate(180f * rotation / PI.toFloat())

        drawLightning(
            s = size,
            color = Color(0xFF00FF00).copy(alpha = alpha)
        )

        drawContext.canvas.restore()
    }
}

/**
 * The bolt is centred on the origin and spans −s..s vertically and ±0.55·s horizontally.
 */
fun DrawScope.drawLightning(s: Float, color: Color) {
    val path = Path().apply {
        moveTo(0f, -s)
        lineTo(-s * 0.55f, s * 0.1f)
        lineTo(-s * 0.05f, s * 0.1f)
        lineTo(-s * 0.35f, s)
        lineTo(s * 0.55f, -s * 0.15f)
        lineTo(s * 0.05f, -s * 0.15f)
        close()
    }
    drawPath(path = path, color = color)
}
