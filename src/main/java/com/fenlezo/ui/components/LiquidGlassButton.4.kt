package com.fenlezo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun LiquidGlassToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    
    // 保持最新的開關狀態供手勢處理使用
    val currentCheckedState = rememberUpdatedState(checked)

    // 回彈與動態液滴狀態機
    var isPressed by remember { mutableStateOf(false) }
    var magnetActive by remember { mutableStateOf(false) }
    var magnetPos by remember { mutableStateOf(Offset.Zero) }
    var tapPoint by remember { mutableStateOf(Offset.Zero) }

    // 物理緩震與液滴動畫驅動
    val squish = remember { Animatable(0f) }
    // Progress runs from 0 to 1 and drives the ring and particle overlay.
    val confetti = remember { Animatable(0f) }

    // 磁鐵吸附最大半徑與拖曳判定門檻 (推拽位移超過門檻才判定為拖曳，防零抖動)
    val magnetMaxRadius = 24f
    val magnetMoveThreshold = 10f

    // 彈簧物理動畫
    val thumbOuterX by animateFloatAsState(
        targetValue = if (checked) 24f else 2f, // 關 2f / 開 24f
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 1200f
        ),
        label = "toggle"
    )

    // 按壓與磁鐵狀態 Squish 與 Confetti 控制
    LaunchedEffect(isPressed) {
        if (isPressed) {
            squish.animateTo(1f, animationSpec = tween(50))
        } else {
            // The press squashes in 50 ms. The underdamped release spring (0.45) overshoots past
            // 0, so the track briefly stretches the other way before settling.
            squish.animateTo(0f, animationSpec = spring(dampingRatio = 0.45f, stiffness = 280f))
        }
    }

    // The animation restarts from 0 whenever either key changes. The infinite animation runs until
    // the key change cancels this effect. When neither state is active it stays at 0 and the
    // overlay is not drawn.
    LaunchedEffect(isPressed, magnetActive) {
        confetti.snapTo(0f)
        if (isPressed || magnetActive) {
            confetti.animateTo(
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1400, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            )
        }
    }

    // 防誤觸 & TV 遙控支援
    val focusModifier = modifier
        .defaultMinSize(minWidth = 48.dp, minHeight = 26.dp)
        .sizeIn(maxWidth = 56.dp, maxHeight = 32.dp)
        .then(if (modifier == Modifier) Modifier.size(52.dp, 28.dp) else Modifier)
        .focusable()
        .onKeyEvent { event ->
            if (event.type == KeyEventType.KeyUp) {
                // Only KeyUp toggles, so a held key toggles once, on release. The chain is rebuilt
                // on each recomposition, so checked is current here.
                when (event.key) {
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        onCheckedChange(!checked)
                        true
                    }
                    else -> false
                }
            } else false
        }

    Box(
        modifier = focusModifier
            .pointerInput(Unit) {
                // 接管整個處理管線以支援磁鐵與拖動防拽
                awaitEachGesture {
                    val down = awaitFirstDown()
                    isPressed = true
                    tapPoint = down.position

                    // 按下時觸覺回饋
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                    // 監控拉動或釋放
                    var isDraggingOut = false
                    // The callback runs only after movement passes touch slop. Consuming the
                    // change makes the wait return it, so any gesture that moves past slop takes
                    // the drag branch and never toggles.
                    awaitTouchSlopOrCancellation(down.id) { change, _ ->
                        if (change.position != down.position) isDraggingOut = true
                        if (isDraggingOut) {
                            change.consume()
                            // 拉出點擊框後 Magnet Attraction 吸附隨手指
                            val dragPos = change.position
                            val deltaX = dragPos.x - down.position.x
                            val deltaY = dragPos.y - down.position.y
                            val dist = sqrt(deltaX * deltaX + deltaY * deltaY)

                            // Offsets within 10 px of the down point count as jitter. Past that,
                            // the offset is scaled to at most 24 px. For example, a 48 px drag
                            // gives ratio 0.5 and an offset of 24 px, and a 12 px drag keeps ratio
                            // 1 and moves the full 12 px.
                            if (dist > magnetMoveThreshold) {
                                magnetActive = true
                                // 限制最大拖出位移
                                val ratio = min(1f, magnetMaxRadius / dist)
                                magnetPos = Offset(deltaX * ratio, deltaY * ratio)
                            } else {
                                magnetActive = false
                                magnetPos = Offset.Zero
                            }
                        }
                    }

                    // pointerInput(Unit) is never restarted, so this block reads the latest
                    // checked value through currentCheckedState; a captured checked would stay at
                    // its first value. A tap toggles only when the slop wait saw no movement, and
                    // the toggle runs once the up wait returns.
                    if (!isDraggingOut) {
                        // 未拖出：等待放開
                        waitForUpOrCancellation()
                        
                        // 切換開關狀態
                        onCheckedChange(!currentCheckedState.value)
                        
                        // Magnet Snap Back
                        magnetActive = false
                        // Resetting the magnet offset returns the track to centre.
                        magnetPos = Offset.Zero
                        isPressed = false
                        
                        // 單擊觸發
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    } else {
                        // 滑動中拖拽結束：Magnet Snap Back 回正中心
                        magnetActive = false
                        magnetPos = Offset.Zero
                        isPressed = false
                    }
                }
            }
    ) {
        // 開關軌道本體
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val squishVal = squish.value
                    translationX = magnetPos.x
                    translationY = magnetPos.y
                    // At full press the track is 1.05 wide and 0.85 tall. Reading state inside
                    // graphicsLayer updates the layer without recomposing.
                    scaleX = 1f + (squishVal * 0.05f)
                    scaleY = 1f - (squishVal * 0.15f)
                }
                .clip(RoundedCornerShape(14.dp))
                .drawBehind {
                    val w = size.width
                    val h = size.height
                    val r = h / 2f  // 軌道圓角半徑

                    // --- 1. 軌道玻璃體：白至黑半透明漸變 ---
                    drawRoundRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.20f),
                                Color.White.copy(alpha = 0.06f),
                                Color.Black.copy(alpha = 0.10f)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(w, h)
                        ),
                        cornerRadius = CornerRadius(r)
                    )

                    // --- 2. 玻璃深溝槽 (Glass Groove) ---
                    // 用 drawPath + EvenOdd 繪製環形
                    val bt = 8f   // 頂部留白
                    val ct = 5f   // 底部留白
                    val sw = (bt + ct) / 2f   // 左右留白

                    val innerH = h - ct - bt
                    val innerRadius = innerH / 2f

                    val groovePath = Path().apply {
                        // With EvenOdd, the area inside both rects is left empty, so only the ring
                        // between the outer and inner shapes is filled. With bt 8 and ct 5, the
                        // side inset is 6.5 px. For h = 84 px, the inner height is 71 and the
                        // inner radius is 35.5.
                        fillType = PathFillType.EvenOdd
                        addRoundRect(RoundRect(0f, 0f, w, h, CornerRadius(r)))
                        addRoundRect(RoundRect(sw, bt, w - sw, h - ct, CornerRadius(innerRadius)))
                    }

                    drawPath(
                        path = groovePath,
                        color = Color.White.copy(alpha = 0.72f)
                    )

                    // --- 3. 開啟時：極淡綠色光暈 ---
                    if (checked) {
                        // Opaque green at 15% alpha is laid over the whole track.
                        drawRoundRect(
                            color = Color(0xFF00FF00).copy(alpha = 0.15f),
                            cornerRadius = CornerRadius(r)
                        )
                    }

                }
        ) {
            // 開關本體：抛光陶瓷折射 Thumb (左 2dp / 右 24dp)
            Box(
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .offset(x = thumbOuterX.dp)
                    .size(24.dp)
                    .graphicsLayer {
                        shadowElevation = 3f // 輕微陰影
                        shape = CircleShape
                        // The layer does not clip, so the shadow is drawn outside the circle. The
                        // later clip(CircleShape) clips only the drawn content.
                        clip = false
                        // 半透明黑色陰影
                        ambientShadowColor = Color(0x44000000)
                        spotShadowColor = Color(0x66000000)
                    }
                    .clip(CircleShape)
                    .drawBehind {
                        // Strokes are centred on their radius, and each inset keeps its stroke
                        // inside the clip. The 1 px stroke at r-1 spans r-1.5 to r-0.5, the 1.5 px
                        // stroke at r-2.5 spans r-3.25 to r-1.75, and the 3 px stroke at r-4.5
                        // spans r-6 to r-3.
                        val r = size.minDimension / 2f

                        // A. 底色漸層 (Glaze Color)：模擬陶瓷抛光介質
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.55f), // 高反透中心
                                    Color.White.copy(alpha = 0.20f)  // 邊界透射
                                ),
                                radius = r
                            ),
                            radius = r
                        )

                        // B. 外圈折射微亮 (Ceramic Highlight)：陶瓷白環
                        drawCircle(
                            color = Color.White.copy(alpha = 0.40f),
                            radius = r - 1f,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1f)
                        )

                        // C. 反光邊界 (Bold Ceramic Rim)
                        drawCircle(
                            color = Color.White.copy(alpha = 0.60f),
                            radius = r - 2.5f,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f)
                        )

                        // D. 陶瓷內側陰影邊緣 (Ceramic Inner Seal)：暗色寬帶
                        drawCircle(
                            color = Color.Black.copy(alpha = 0.18f),
                            radius = r - 4.5f,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f)
                        )
                    }
            )
        }

        // 按壓或磁鐵吸附時：圓環擴散 + 粒子拋射
        if (isPressed || magnetActive) {
            // The overlay is drawn only while pressed or while the magnet is active. It matches
            // the track's size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawBehind {
                        // The base radius is 25 px, and it scales both the ring growth and the
                        // particle travel.
                        val baseRadius = 10f * 2.5f
                        // Alpha fades linearly from 0.45 to 0 over each 1400 ms cycle. At progress
                        // 0.5 it is 0.225.
                        val confettiAlpha = (0.45f - confetti.value * 0.45f).coerceIn(0f, 0.45f)

                        // 白色半透明點擊圓圈擴散
                        drawCircle(
                            color = Color.White.copy(alpha = confettiAlpha),
                            radius = tapPoint.getDistance() + confetti.value * baseRadius,
                            center = tapPoint,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f)
                        )

                        // 向外拋射的粒子
                        val startRadius = 0.15f + 0.45f * confetti.value
                        val endRadius = 2.1f

                        val particleCount = 10
                        for (i in 0 until particleCount) {
                            // Ten particles sit 36° apart.
                            val angle = i * (360f / particleCount)
                            val offsetValueX = cos(angle * PI / 180).toFloat() * baseRadius * (startRadius + 0.1f)
                            val offsetValueY = sin(angle * PI / 180).toFloat() * baseRadius * (startRadius + 0.1f)
                            val startX = tapPoint.getDistance() + offsetValueX
                            val startY = tapPoint.getDistance() + offsetValueY

                            // At full progress each particle has travelled 25 × 2.1 = 52.5 px. Its
                            // radius shrinks from 0.9 px to 0.
                            val endDeltaX = cos(angle * PI / 180).toFloat() * baseRadius * endRadius * confetti.value
                            val endDeltaY = sin(angle * PI / 180).toFloat() * baseRadius * endRadius * confetti.value

                            val mappedAlpha = (0.45f - confetti.value * 0.45f).coerceIn(0f, 0.45f)

                            drawCircle(
                                color = Color.White.copy(alpha = mappedAlpha),
                                radius = 0.9f * (1f - confetti.value),
                                center = Offset(startX + endDeltaX, startY + endDeltaY)
                            )
                        }
                    }
            )
        }
    }
}
