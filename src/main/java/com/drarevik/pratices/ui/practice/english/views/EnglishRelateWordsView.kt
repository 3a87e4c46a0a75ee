/*
 * Draws an animated word map on a Compose Canvas: a large core circle holding a word and its
 * translation, surrounded by smaller circles for related words. EnglishRelateWordsView sizes the
 * area and asks layoutWordPositions once per set of inputs for circle centers, found by random
 * sampling around eight directions. On each frame it passes two animation progress values to
 * drawCoreWord and drawRelatedWord. Both animations start together on first composition, and the
 * related circles wait 400 ms. Each circle sweeps clockwise from the top as a pie wedge, then its
 * text fades in through an Android Paint on the native canvas.
 */
package com.drarevik.pratices.ui.practice.english.views

import android.annotation.SuppressLint
import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.DescTextColor
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.TitleTextColor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Fills the available width with at least 300dp; a related word with negative relevance is filled
 * with lineColor instead of relatedColor.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun EnglishRelateWordsView(
    coreWord: RelatedWord,
    relatedWords: List<RelatedWord>,
    modifier: Modifier = Modifier,
    coreColor: Color = Color(0xFFFFE3CF),
    relatedColor: Color = Color(0xFFE0F8FF),
    lineColor: Color = Color(0xFFE8EBF6),      // 浅蓝色
    coreTitleStyle: TextStyle = customTextStyle(color = TitleTextColor, fontSize = 24.sp, fontWeight = FontWeight.Bold),
    coreDescStyle: TextStyle = customTextStyle(color = DescTextColor, fontSize = 14.sp),
    relatedTitleStyle: TextStyle = customTextStyle(color = TitleTextColor, fontSize = 18.sp, fontWeight = FontWeight.Bold),
    relatedDescStyle: TextStyle = customTextStyle(color = DescTextColor, fontSize = 12.sp),
) {
    // Radii are converted to pixels; at density 2 the core radius is 155px and the related radius
    // 93px.
    val density = LocalDensity.current
    val coreRadiusDp = 155.dp / 2
    val coreRadius = with(density) { coreRadiusDp.toPx() }
    val relatedRadius = with(density) { (93.dp / 2).toPx() }

    // Flips from false to true only once, which moves both animateFloatAsState targets from 0f to
    // 1f.
    var startAnimation by remember { mutableStateOf(false) }

    // 核心词动画
    val coreProgress by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = tween(durationMillis = 1800, easing = FastOutSlowInEasing),
        label = "coreAnimation"
    )

    // 相关词动画
    val relatedProgress by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = tween(durationMillis = 1600, delayMillis = 400, easing = FastOutSlowInEasing),
        label = "relatedAnimation"
    )

    // 启动动画
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition and recomposition does not
        // replay the animation.
        startAnimation = true
    }


    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(min = 300.dp)
    ) {
        val containerWidth = constraints.maxWidth.toFloat()
        // With two or fewer related words the height fits the core diameter, one related diameter
        // and 40px, but is at least 300dp; at density 2 that is 310+186+40=536px, raised to 600px.
        // With more words the area is a square of the container width.
        val containerHeight = if (relatedWords.size <= 2) {
            (coreRadius * 2 + 2 * relatedRadius + 40f).coerceAtLeast(with(density) { 300.dp.toPx() })
        } else {
            // 当有多个相关词时，确保容器足够容纳
            maxOf(containerWidth, with(density) { 300.dp.toPx() })
        }
        val coreCenterX = containerWidth / 2
        // In the compact case the core sits 20px below the top edge, leaving room for related
        // circles underneath; otherwise it is centered.
        val coreCenterY = if (relatedWords.size <= 2) coreRadius + 20f else containerHeight / 2

        // 安全计算相关词位置，确保不会重叠和越界
        val wordPositions = remember(
            relatedWords,
            coreCenterX,
            coreCenterY,
            containerWidth,
            containerHeight
        ) {
            layoutWordPositions(
                relatedWords,
                coreCenterX,
                coreCenterY,
                coreRadius,
                relatedRadius,
                containerWidth,
                containerHeight
            )
        }
        // Converting back to dp makes the Canvas exactly as tall as the height used for the bounds
        // checks in layoutWordPositions.
        val canvasHeightDp = with(density) { containerHeight.toDp() }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(canvasHeightDp)
        ) {
            // 绘制核心词
            if (coreProgress > 0f) {
                drawCoreWord(
                    this,
                    coreWord,
                    Offset(coreCenterX, coreCenterY),
                    coreRadius,
                    coreColor,
                    coreProgress,
                    coreTitleStyle,
                    coreDescStyle
                )
            }

            // 绘制相关词（圆形）
            if (relatedProgress > 0f) {
                // Skipped entirely while the related animation is still inside its 400 ms delay.
                wordPositions.forEach { pos ->
                    drawRelatedWord(
                        this,
                        pos,
                        if (pos.word.relevance >= 0f) relatedColor else lineColor,
                        relatedProgress,
                        relatedTitleStyle,
                        relatedDescStyle
                    )
                }
            }
        }
    }
}

// 安全的相关词位置算法，确保词云在容器内且不重叠
private fun layoutWordPositions(
    relatedWords: List<RelatedWord>,
    centerX: Float,
    centerY: Float,
    coreRadius: Float,
    relatedRadius: Float,
    containerWidth: Float,
    containerHeight: Float
): List<WordPosition> {
    // No related words gives an empty list, so only the core circle is drawn.
    if (relatedWords.isEmpty()) return emptyList()

    // Each candidate is checked only against circles already placed here, so earlier words in the
    // list get first choice of space.
    val result = mutableListOf<WordPosition>()

    // 预计算一些可能的角度方向
    val primaryAngles = listOf(
        Math.PI / 4,
        3 * Math.PI / 4,
        5 * Math.PI / 4,
        7 * Math.PI / 4,
        0.0,
        Math.PI / 2,
        Math.PI,
        3 * Math.PI / 2
    )

    // Words cycle through the eight directions, diagonals first and then the axes; index 8 reuses
    // π/4 but one ring farther out.
    relatedWords.forEachIndexed { index, word ->
        var baseRadius = relatedRadius
        var placed = false
        // The loop allows four rounds (attempt 0 to 3) of 100 random tries each, shrinking the
        // radius to 85% after each failed round: 93 → 79.05 → 67.19 → 57.11, and after the fourth
        // failure the fallback uses 48.55px.
        var attempt = 0

        // 尝试放置当前词
        while (!placed && attempt <= 3) {
            // 在基础角度附近微调位置
            val baseAngle = primaryAngles[index % primaryAngles.size]
            // The random offset spans this whole range centered on the base angle, so each try
            // lands within ±22.5° of its direction.
            val angleRange = Math.PI / 4 // 允许的角度偏差范围
            // Keeps a 6px gap between this circle's edge and the core's edge.
            val minDistance = coreRadius + baseRadius + 6f // 与核心圆的最小距离

            // 尝试多个可能的位置
            for (placementTry in 0..99) {
                // Stops sampling once a spot has been accepted.
                if (placed) break

                // 计算可能的角度和距离
                val randomAngleOffset = (Random.nextDouble() - 0.5) * angleRange
                val angle = baseAngle + randomAngleOffset

                // 在一定范围内的距离上尝试
                val distanceVariation = Random.nextFloat() * 30f
                // The integer division index / 8 picks the ring; with core 155px, radius 93px and
                // index 9 the distance is 254 + (0..30) + 201, or 455 to 485px from the core
                // center.
                val distance = minDistance + distanceVariation + (index / primaryAngles.size) * (baseRadius * 2 + 15f)

                // 计算新位置
                val newX = centerX + (cos(angle) * distance).toFloat()
                // Canvas y grows downward, so an angle of π/2 places the circle below the core.
                val newY = centerY + (sin(angle) * distance).toFloat()

                // 检查是否在容器边界内
                if (newX - baseRadius < 0 || newX + baseRadius > containerWidth ||
                    newY - baseRadius < 0 || newY + baseRadius > containerHeight) {
                    // Candidates that cross any container edge are discarded rather than clamped.
                    continue // 在边界外，尝试下一个位置
                }

                // 检查是否与其他词重叠
                var overlaps = false
                for (pos in result) {
                    val dx = newX - pos.center.x
                    val dy = newY - pos.center.y
                    // This local distance shadows the candidate's distance from the core inside
                    // the loop.
                    val distance = sqrt(dx * dx + dy * dy)
                    // Uses each placed circle's own radius, since earlier words may have shrunk;
                    // edges must stay 10px apart.
                    val requiredDistance = baseRadius + pos.radius + 10f // 足够的间距

                    if (distance < requiredDistance) {
                        overlaps = true
                        break
                    }
                }

                // Only the first candidate that passes both checks is kept.
                if (!overlaps) {
                    // 找到合适的位置
                    result.add(WordPosition(word, Offset(newX, newY), baseRadius))
                    placed = true
                }
            }

            // 如果无法找到合适位置，减小半径尝试
            if (!placed) {
                // A smaller radius both makes the bounds check easier and lowers minDistance,
                // pulling the next tries closer to the core.
                attempt++
                baseRadius *= 0.85f // 减小半径以增加放置机会
            }
        }

        // 如果仍然无法放置，强制放在一个不太可能冲突的位置
        if (!placed) {
            // The fallback ignores primaryAngles and spreads words evenly over the full circle by
            // index; with three words, index 1 goes to 2π/3 (120°).
            val fallbackAngle = 2 * Math.PI * index / relatedWords.size
            // Places the fallback with a 20px gap to the core and no random distance or ring
            // offset.
            val fallbackDistance = coreRadius + baseRadius + 20f
            val newX = centerX + (cos(fallbackAngle) * fallbackDistance).toFloat()
            val newY = centerY + (sin(fallbackAngle) * fallbackDistance).toFloat()

            // 最后限制在容器内
            val safeX = newX.coerceIn(baseRadius, containerWidth - baseRadius)
            // Clamping keeps the circle inside the container, but this forced position gets no
            // overlap check against other circles.
            val safeY = newY.coerceIn(baseRadius, containerHeight - baseRadius)

            result.add(WordPosition(word, Offset(safeX, safeY), baseRadius))
        }
    }

    // Holds one entry per related word, in input order.
    return result
}

/**
 * Progress 0 to 0.667 sweeps the fill, so at 0.5 fill is 0.75 and the wedge spans 270°; past 0.667
 * the text fades in. Only color, font size and Bold weight are read from the text styles.
 */
private fun drawCoreWord(
    drawScope: DrawScope,
    word: RelatedWord,
    center: Offset,
    radius: Float,
    color: Color,
    animProgress: Float,
    titleStyle: TextStyle,
    descStyle: TextStyle
) {
    // 分段动画：0~0.667填充圆，0.667~1.0显示文字
    val fillProgress = (animProgress / 0.667f).coerceIn(0f, 1f)
    val sweep = 360f * fillProgress

    // 扇形填充（顺时针由空到满）
    drawScope.drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = sweep,
        useCenter = true,
        topLeft = Offset(center.x - radius, center.y - radius),
        size = Size(radius * 2, radius * 2)
    )

    // 文字动画
    if (animProgress > 0.667f) {
        // Maps 0.667 to 1 onto 0 to 1; at 0.8333 text progress is 0.5, giving alpha 127.
        val textProgress = ((animProgress - 0.667f) / 0.333f).coerceIn(0f, 1f)
        // Text goes through the platform Canvas and Paint rather than Compose text layout, so each
        // line is centered on center.x.
        val canvas = drawScope.drawContext.canvas.nativeCanvas
        val wordPaint = Paint().apply {
            this.color = titleStyle.color.toArgb()
            this.textSize = drawScope.run { titleStyle.fontSize.toPx() }
            this.textAlign = Paint.Align.CENTER
            // Fake bold is used only when the weight equals Bold exactly; other heavy weights
            // render normal.
            this.isFakeBoldText = titleStyle.fontWeight == FontWeight.Bold
            this.isAntiAlias = true
            // Alpha is set after color because setting the ARGB color also resets the alpha.
            this.alpha = (255 * textProgress).toInt()
        }
        val meaningPaint = Paint().apply {
            this.color = descStyle.color.toArgb()
            this.textSize = drawScope.run { descStyle.fontSize.toPx() }
            this.textAlign = Paint.Align.CENTER
            this.isAntiAlias = true
            this.alpha = (255 * textProgress).toInt()
        }
        val wordMetrics = wordPaint.fontMetrics
        // Ascent is negative, so descent minus ascent gives the full line height.
        val wordHeight = wordMetrics.descent - wordMetrics.ascent
        val meaningMetrics = if (word.translation.isNotEmpty()) meaningPaint.fontMetrics else null
        val meaningHeight = meaningMetrics?.let { it.descent - it.ascent } ?: 0f
        // The gap exists only with a translation, so a lone word is centered vertically by itself.
        val spacing = if (word.translation.isNotEmpty()) drawScope.run { 8.dp.toPx() } else 0f
        val totalHeight = wordHeight + spacing + meaningHeight
        val textStartY = center.y - totalHeight / 2
        // Subtracting the negative ascent moves from the top of the text block down to the first
        // baseline.
        val wordBaseline = textStartY - wordMetrics.ascent
        canvas.drawText(
            word.word,
            center.x,
            wordBaseline,
            wordPaint
        )
        if (word.translation.isNotEmpty() && meaningMetrics != null) {
            // The second line starts below the first line's height plus the gap, again offset from
            // top to baseline by its ascent.
            val meaningBaseline = textStartY + wordHeight + spacing - meaningMetrics.ascent
            canvas.drawText(
                word.translation,
                center.x,
                meaningBaseline,
                meaningPaint
            )
        }
    }
}

/**
 * Works like drawCoreWord but fills over the first 0.769 of progress and uses a 6dp gap; text size
 * does not follow a radius that layout may have shrunk.
 */
private fun drawRelatedWord(
    drawScope: DrawScope,
    position: WordPosition,
    color: Color,
    animProgress: Float,
    titleStyle: TextStyle,
    descStyle: TextStyle
) {
    val center = position.center
    val radius = position.radius
    val word = position.word

    // 分段动画
    val fillProgress = (animProgress / 0.769f).coerceIn(0f, 1f)
    val sweep = 360f * fillProgress

    // 扇形填充（顺时针由空到满）
    drawScope.drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = sweep,
        useCenter = true,
        topLeft = Offset(center.x - radius, center.y - radius),
        size = Size(radius * 2, radius * 2)
    )

    // 文字动画
    if (animProgress > 0.769f) {
        // 0.231 is 1 − 0.769, so text alpha reaches 255 exactly when progress reaches 1.
        val textProgress = ((animProgress - 0.769f) / 0.231f).coerceIn(0f, 1f)
        val canvas = drawScope.drawContext.canvas.nativeCanvas
        val wordPaint = Paint().apply {
            this.color = titleStyle.color.toArgb()
            this.textSize = drawScope.run { titleStyle.fontSize.toPx() }
            this.textAlign = Paint.Align.CENTER
            this.isFakeBoldText = titleStyle.fontWeight == FontWeight.Bold
            this.isAntiAlias = true
            this.alpha = (255 * textProgress).toInt()
        }
        val meaningPaint = Paint().apply {
            this.color = descStyle.color.toArgb()
            this.textSize = drawScope.run { descStyle.fontSize.toPx() }
            this.textAlign = Paint.Align.CENTER
            this.isAntiAlias = true
            this.alpha = (255 * textProgress).toInt()
        }
        val wordMetrics = wordPaint.fontMetrics
        val wordHeight = wordMetrics.descent - wordMetrics.ascent
        val meaningMetrics = if (word.translation.isNotEmpty()) meaningPaint.fontMetrics else null
        val meaningHeight = meaningMetrics?.let { it.descent - it.ascent } ?: 0f
        val spacing = if (word.translation.isNotEmpty()) drawScope.run { 6.dp.toPx() } else 0f
        val totalHeight = wordHeight + spacing + meaningHeight
        val textStartY = center.y - totalHeight / 2
        val wordBaseline = textStartY - wordMetrics.ascent
        canvas.drawText(
            word.word,
            center.x,
            wordBaseline,
            wordPaint
        )
        if (word.translation.isNotEmpty() && meaningMetrics != null) {
            val meaningBaseline = textStartY + wordHeight + spacing - meaningMetrics.ascent
            canvas.drawText(
                word.translation,
                center.x,
                meaningBaseline,
                meaningPaint
            )
        }
    }
}

/**
 * Uses two related words, so the preview shows the compact layout with the core near the top.
 */
@Preview(showBackground = true)
@Composable
fun EnglishRelateWordsViewPreview() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackgroundColor)
            .clickableNoRipple { },
        contentAlignment = Alignment.Center
    ) {
        EnglishRelateWordsView(
            coreWord = RelatedWord(
                word = "happy",
                translation = "快乐的",
                phonetic = "/ˈhæpi/",
            ),
            relatedWords = listOf(
                RelatedWord(word = "joy", translation = "欢乐"),
                RelatedWord(word = "glad", translation = "高兴的")
            ),
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
        )
    }
}
