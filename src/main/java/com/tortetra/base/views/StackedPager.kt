/*
 * Shows cards in a horizontal pager where neighbouring pages are pulled in behind the current one,
 * shrunk and faded, so they look like a stack. StackedPager maps each pager page to an item,
 * wrapping by modulo when looping. From each page's signed distance to the scroll position it
 * computes scale, translation, z-order and alpha, and applies them in a graphics layer.
 * rememberDynamicPagerState builds a matching PagerState, and safeRemoveItem removes an item while
 * keeping the same item on screen. StackedPagerExample drives StackedPager from a snapshot list
 * with add and delete buttons, building its own PagerState.
 */
package com.tortetra.base.views

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun StackedPagerExample() {
    // A snapshot list, so adding or removing cards recomposes the pager and the page count lambda
    // sees the new size.
    val items = remember {
        mutableStateListOf(
            CardItem(content = "Card A", color = Color(0xFFE57373)),
            CardItem(content = "Card B", color = Color(0xFF81C784)),
            CardItem(content = "Card C", color = Color(0xFF64B5F6))
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.padding(16.dp)) {
            Button(onClick = { items.add(CardItem(content = "New ${items.size}", color = Color.Blue)) }) { Text("Add") }
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = { if (items.isNotEmpty()) items.removeAt(0) }) { Text("Delete First") }
        }

        val infiniteLoop = false
        // Keying on the loop flag throws away and recreates the pager state if the flag changes,
        // since the two modes count pages differently.
        key(infiniteLoop) {
            // The page count lambda is remembered per item count; with looping off it returns
            // items.size, so each added card adds one page.
            val pagerState = rememberPagerState(
                initialPage = 0,
                pageCount = remember(items.size, infiniteLoop) {
                    { if (infiniteLoop) Int.MAX_VALUE else items.size }
                }
            )

            Box(modifier = Modifier.weight(1f)) {
                StackedPager(
                    pagerState = pagerState,
                    items = items,
                    key = { it.id },
                    infiniteLoop = infiniteLoop,
                    visiblePagesRatio = 0.8f,
                    pageOverlap = 2,
                    fadeShiftAmount = 0.5f,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp)
                ) { idx, item ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth(if (items.size > 1) 0.8f else 1f)
                            .fillMaxHeight(0.9f),
                        colors = CardDefaults.cardColors(containerColor = item.color)
                    ) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            Text(text = item.content, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
        }
    }
}

// ============================================================================================
// STACKED PAGER (with Infinite Loop Support)
// ============================================================================================

/**
 * Remembers a [PagerState] whose page count follows [items].
 * When looping (more than one item), the page count is Int.MAX_VALUE and the start page
 * sits in the middle of that range, aligned to the first item.
 */
@Composable
fun <T> rememberDynamicPagerState(
    items: List<T>,
    infiniteLoop: Boolean,
    initialPage: Int = 0
): PagerState {
    val itemCount = items.size
    // Looping needs at least two items; a single item is treated as one fixed page.
    val effectiveLoop = infiniteLoop && itemCount > 1

    val pageCount = remember(itemCount, effectiveLoop) {
        { if (effectiveLoop) Int.MAX_VALUE else itemCount }
    }

    val startPage = remember(itemCount, effectiveLoop, initialPage) {
        if (effectiveLoop) {
            // Rounds MAX_VALUE / 2 down to a multiple of itemCount, so that page maps to item 0,
            // then adds initialPage. With 3 items, 1073741823 is already a multiple of 3, so
            // initialPage 1 gives page 1073741824, which is item 1. Starting mid-range leaves room
            // to scroll both ways.
            Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % itemCount + initialPage
        } else {
            // The inner coerceAtLeast keeps the upper bound at 0 for an empty list, so coerceIn
            // always gets a valid range.
            initialPage.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
        }
    }

    return rememberPagerState(initialPage = startPage, pageCount = pageCount)
}

/**
 * Removes the item at [indexToRemove] and, if it was before the current page,
 * moves the pager back one page so the visible item stays the same.
 */
fun <T> safeRemoveItem(
    items: MutableList<T>,
    indexToRemove: Int,
    pagerState: PagerState,
    scope: CoroutineScope
) {
    if (indexToRemove >= 0 && indexToRemove < items.size) {
        // Read before removal, because the comparison below refers to the page shown before the
        // list shifted.
        val currentPage = pagerState.currentPage
        items.removeAt(indexToRemove)
        // Removing an earlier item moves every later item one index left. Removing index 0 while
        // on page 2 therefore scrolls to page 1, which now holds the same item.
        if (indexToRemove < currentPage) {
            val newPage = (currentPage - 1).coerceAtLeast(0)
            // The scroll runs in a coroutine, so it takes effect after this function has returned.
            scope.launch {
                pagerState.scrollToPage(newPage)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T : Any> StackedPager(
    modifier: Modifier = Modifier,
    items: List<T>,
    pagerState: PagerState,
    key: ((item: T) -> Any)? = null,

    /**
     * 1. TRUE: Loop like an elastic ring (A→B→C→A), when there is more than one item.
     * 2. FALSE: Stop at the ends.
     * */
    infiniteLoop: Boolean = false,

    visiblePagesRatio: Float = 1.0f,
    pageOverlap: Int = 2,
    shiftDecay: Float = 0.7f,
    fadeShiftAmount: Float = 1.0f,
    fixedSnapAnimation: AnimationSpec<Float> = spring(stiffness = 400f),

    itemContent: @Composable (index: Int, item: T) -> Unit
) {
    // Nothing is composed for an empty list.
    if (items.isEmpty()) return

    val itemCount = items.size
    val effectiveLoop = infiniteLoop && itemCount > 1
    // A single item fills the page width whatever visiblePagesRatio is.
    val actualFraction = if (itemCount > 1) visiblePagesRatio else 1.0f

    val fling: TargetedFlingBehavior = PagerDefaults.flingBehavior(
        state = pagerState,
        snapAnimationSpec = fixedSnapAnimation
    )

    // Turns off the overscroll effect for the pager.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
        HorizontalPager(
            state = pagerState,
            modifier = modifier,
            beyondViewportPageCount = pageOverlap + 1,
            flingBehavior = fling,
            key = if (effectiveLoop || key == null) {
                // Keys are skipped when looping, because many pages map to the same item and their
                // keys would repeat.
                null
            } else {
                // Without looping, the page index equals the item index, so the key is looked up
                // directly by page index.
                remember(items, key) {
                    { localIndex: Int -> items.getOrNull(localIndex)?.let { key(it) }
                        ?: localIndex // Falls back to the index when the item is missing
                    }
                }
            }
        ) { pageIndex ->
            val localIndex = if (effectiveLoop) {
                // Wraps the page index into 0 until itemCount; the second modulo keeps the result
                // non-negative even for a negative input.
                val m = itemCount
                ((pageIndex % m) + m) % m // Safe modulo arithmetic for all wrap-rounds
            } else {
                pageIndex
            }
            // A page whose index has no item renders nothing.
            val item = items.getOrNull(localIndex) ?: return@HorizontalPager

            // 1. INTRINSIC PAGER MATH
            val pagerOffsetFraction = pagerState.getOffsetDistanceInPages(pageIndex)
            // The offset is signed: negative for pages before the scroll position, positive after
            // it, and zero for the settled current page.
            val absOffset = abs(pagerOffsetFraction)

            // A zero page size is replaced with 1.
            val pageWidth = pagerState.layoutInfo.pageSize.toFloat()
                .let { if (it == 0f) 1f else it }
            val svW = pageWidth * actualFraction
            // With a pageWidth of 1000 and a ratio of 0.8, svW is 800 and baseGap is 100 on each
            // side.
            val baseGap = (pageWidth - svW) * 0.5f


            val maxGapPerStep = if (itemCount > 1) {
                // With pageOverlap 2, each page step pulls in by 50 of that 100 gap.
                baseGap / pageOverlap.coerceAtLeast(1)
            } else 0f

            val compensatedShiftAmount = maxGapPerStep * absOffset

            // The current page gets z 1, and pages further away draw lower, so the centred card
            // stays on top.
            val stackZIndex = 1f - absOffset

            // The scale shrinks geometrically: a shiftDecay of 0.7 gives 0.7 at one page away and
            // 0.49 at two.
            val scale = shiftDecay.pow(absOffset)
            val scaledW = svW * scale
            val scaleGap = (pageWidth - scaledW) * 0.5f


            val stackOffset = pagerOffsetFraction * pageWidth
            // Tracing 1000 wide at one page after the current one: scaledW is 560, scaleGap is
            // 220, and finalGap is (1000 - 50) - 780 = 170, so translationX is -830. The page one
            // before gives -170 and +830, the mirror image.
            val finalGap = when {
                pagerOffsetFraction < 0f -> baseGap - compensatedShiftAmount - scaleGap
                pagerOffsetFraction > 0f -> {
                    (pageWidth - (baseGap - compensatedShiftAmount)) - (scaleGap + scaledW)
                }
                else -> 0f



            }

            // The layer block is rebuilt only when one of its inputs changes.
            val scaleState = remember(
                scale, stackOffset, finalGap, absOffset, pageOverlap, fadeShiftAmount
            ) {
                { scope: GraphicsLayerScope ->
                    scope.scaleX = scale
                    scope.scaleY = scale
                    scope.translationX = -stackOffset + finalGap
                    // With fadeShiftAmount 0.5, pageOverlap 2 and a distance of 1, alpha is -0.5 *
                    // 0.5 + 1 = 0.75. A fadeShiftAmount of 1 leaves every page opaque.
                    scope.alpha = ((fadeShiftAmount - 1.0f) * (absOffset / pageOverlap.coerceAtLeast(1)) + 1.0f)
                        .coerceIn(0.0f, 1.0f)
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(stackZIndex)
                    .graphicsLayer(scaleState)
            ) {
                // itemContent receives the wrapped item index, not the raw page index, so looped
                // pages still report 0 until itemCount.
                itemContent(localIndex, item)
            }
        }
    }
}
