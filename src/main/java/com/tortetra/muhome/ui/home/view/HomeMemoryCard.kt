/*
 * Draws the home screen's stack of swipeable memory cards and the three card bodies it can show: a
 * Chinese character card, an English word card and an image banner card. HomeMemoryCard keeps one
 * pager state and feeds the cardData list to StackedPager. It renders each item by its wordType,
 * or by its type for banners. A snapshotFlow collector turns the settled page into a real list
 * index and reports it through onPinnedChange. A per-card pointer handler watches for double taps
 * on the centred, resting card, and the speaker icon on each word card both reports a press and
 * plays audio through the shared view model.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.placeholder
import com.tortetra.base.views.StackedPager
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.common.util.getString2
import com.tortetra.muhome.R
import com.tortetra.muhome.ui.home.model.HomeCardItemBean
import com.tortetra.muhome.ui.home.model.buildCardKey
import com.tortetra.muhome.ui.home.vm.HomeMemoryCardViewModel
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.CardBackground
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.appFontFamily
import com.tortetra.ui.theme.appTextStyle
import kotlin.math.absoluteValue

/**
 * Double-tap window in milliseconds: a second tap counts only if it comes less than this long
 * after the tap stored in detailTick.
 */
const val defaultDelayMillis = 500L

/**
 * Banner card that fills cardScale of the pager width and shows cardData.img cropped inside an 8dp
 * rounded frame with a 2dp CardBackground border.
 */
@Composable
fun ProAdverCard(cardData: HomeCardItemBean, viewModel: HomeMemoryCardViewModel, cardScale: Float = 0.7f) {
    Box(
        modifier = Modifier
            .clip(shape = RoundedCornerShape(8.dp))
            .fillMaxWidth(cardScale)
            .fillMaxHeight()
            .clickableNoRipple { }
            .background(CardBackground)
            .padding(2.dp)
    ) {
        // Coil shows the mipmap placeholder until the image loads, then crossfades to it.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(cardData.img)
                .placeholder(R.mipmap.home_banner_placeholder)
                .crossfade(true)
                .build(),
            contentDescription = null,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .clickableNoRipple { },
            contentScale = ContentScale.Crop
        )
    }
}
/**
 * Chinese card: a gradient backdrop with a row on top holding the character grid on the left and a
 * column of phrase, pinyin, radical, stroke and structure rows on the right.
 */
@Composable
fun ChineseMemoryCard(cardData: HomeCardItemBean, viewModel: HomeMemoryCardViewModel, cardScale: Float = 0.7f, onCardClick: () -> Unit = {}) {
    Box(
        modifier = Modifier
            .clip(shape = RoundedCornerShape(8.dp))
            .fillMaxWidth(cardScale)
            .fillMaxHeight()
            .background(CardBackground)
            .padding(2.dp)
    ) {
        // A Spacer draws the backdrop first, so the Row below paints over it inside the same
        // rounded Box.
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color(0xFFE7E4FF), Color(0xFFF1F0FF), CardBackground)
                    )
                ),
        )
        Row(
            Modifier
                .padding(horizontal = 11.dp)
                .fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // A null word shows as an empty grid.
            ShareUiHanziGridText(
                character = cardData.word ?: "",
                modifier = Modifier.size(68.dp),
                borderColor = Color(0xFFC0B5F6),
                textColor = TextPrimary,
                weight = FontWeight.Normal,
                strokeWidth = 3f

            )
            Column(
                modifier = Modifier.padding(start = 10.dp).fillMaxSize(),
                verticalArrangement = Arrangement.Center
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically){
                    Text(text = getString2(R.string.home_card_phrase),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(color = Color(0xFFFFF6E0))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = appTextStyle(Color(0xFF787369), 12.sp, FontWeight.Bold))
                    // Phrases arrive as one string joined by "||", and each piece becomes its own
                    // single-line Text after a 6dp gap; a null phrases value shows only the label.
                    cardData.phrases?.split("||")?.forEach {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            buildAnnotatedString{
                                append(it)
                                // 高亮词组中的当前字
                                val start = it.indexOf(cardData.word ?: "")
                                // indexOf finds only the first occurrence, so only that one is
                                // highlighted. For word "学" in "学习", start is 0 and the span
                                // covers 0 until 1. A missing word gives -1 and no span, while an
                                // empty word gives an empty span at 0.
                                if (start != -1) {
                                    addStyle(SpanStyle(color = appColors.highlight, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily), start, (start + (cardData.word ?: "").length))
                                }
                            },
                            maxLines = 1,
                            style = appTextStyle(TextPrimary, 12.sp, FontWeight.Bold)
                        )
                    }
                }
                Spacer(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .height(0.5.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFD9D7E8)),
                )
                Row(Modifier.padding(top = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(getString2(R.string.home_card_pinyin), modifier = Modifier
                            .clip(shape = RoundedCornerShape(2.dp))
                            .background(color = Color(0xFFE5E7F1))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                            style = appTextStyle(Color(0xFF727794), 10.sp))
                        Text(text = cardData.pinyin ?: "", modifier = Modifier.padding(start = 3.dp), maxLines = 1, style = appTextStyle(TextPrimary, 12.sp))
                        // The speaker icon carries two handlers. The pointerInput loop calls
                        // onCardClick on every first down, and the clickable plays the audio on a
                        // completed tap.
                        Image(
                            painter = painterResource(R.mipmap.home_card_speaker),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp)
                                .size(18.dp)
                                .pointerInput(Unit) {
                                    forEachGesture {
                                        awaitPointerEventScope {
                                            awaitFirstDown()
                                            onCardClick()
                                        }
                                    }
                                }
                                .clickableNoRipple {
                                    // A null speechUrl is passed as an empty string, so playSpeech
                                    // always receives a non-null value.
                                    viewModel.playSpeech(cardData.speechUrl ?: "")
                                }
                        )
                    }
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(getString2(R.string.home_card_radical), modifier = Modifier
                            .clip(shape = RoundedCornerShape(2.dp))
                            .background(color = Color(0xFFE5E7F1))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                            style = appTextStyle(Color(0xFF727794), 10.sp)
                        )
                        Text(text = cardData.radical ?: "", modifier = Modifier.padding(start = 3.dp), maxLines = 1, style = appTextStyle(TextPrimary, 12.sp))
                    }
                }
                Row(Modifier.padding(top = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(getString2(R.string.home_card_strokes), modifier = Modifier
                            .clip(shape = RoundedCornerShape(2.dp))
                            .background(color = Color(0xFFE5E7F1))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                            style = appTextStyle(Color(0xFF727794), 10.sp)
                        )
                        // strokeCount is printed through toString and, unlike the other fields,
                        // has no empty-string fallback.
                        Text(text = cardData.strokeCount.toString(), modifier = Modifier.padding(start = 3.dp), style = appTextStyle(TextPrimary, 12.sp))
                    }
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(getString2(R.string.home_card_structure), modifier = Modifier
                            .clip(shape = RoundedCornerShape(2.dp))
                            .background(color = Color(0xFFE5E7F1))
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                            style = appTextStyle(Color(0xFF727794), 10.sp)
                        )
                        Text(text = cardData.structure ?: "", modifier = Modifier.padding(start = 3.dp), maxLines = 1, style = appTextStyle(TextPrimary, 12.sp))
                    }
                }
            }
        }
    }
}

/**
 * English card: the same gradient backdrop, with a column that puts the bold word and speaker icon
 * on top and the styled list of meanings below.
 */
@Composable
fun EnglishMemoryCard(cardData: HomeCardItemBean, viewModel: HomeMemoryCardViewModel, cardScale: Float = 0.7f, onCardClick: () -> Unit = {}) {
    Box(
        modifier = Modifier
            .clip(shape = RoundedCornerShape(8.dp))
            .fillMaxWidth(cardScale)
            .fillMaxHeight()
            .background(CardBackground)
            .padding(2.dp)
    ) {
        Spacer(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color(0xFFE7E4FF), Color(0xFFF1F0FF), CardBackground)
                    )
                ),
        )
        Column(
            Modifier
                .padding(horizontal = 13.dp)
                .fillMaxSize()
        ) {
            Row(Modifier.padding(top = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(cardData.word ?: "", style = appTextStyle(TextPrimary, 24.sp, FontWeight.Bold))
                // Same two-handler speaker icon as on the Chinese card: a press reports
                // onCardClick and a tap plays speechUrl.
                Image(
                    painter = painterResource(R.mipmap.home_card_speaker),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp, top = 2.dp)
                        .size(18.dp)
                        .pointerInput(Unit) {
                            forEachGesture {
                                awaitPointerEventScope {
                                    awaitFirstDown()
                                    onCardClick()
                                }
                            }
                        }
                        .clickableNoRipple {
                            viewModel.playSpeech(cardData.speechUrl ?: "")
                        }
                )
            }

            // 释义格式：词性::释义，多条以 || 分隔
            val elements = buildAnnotatedString {
                // A null explain gives an empty list and therefore empty text.
                val explanations = cardData.explain?.split("||") ?: emptyList()
                for (explanation in explanations) {
                    // For "n.::apple||v.::eat" this loop builds "n.  apple    v.  eat    ", where
                    // each part before "::" is drawn grey at 10sp.
                    val parts = explanation.split("::")
                    // Only parts[0] and parts[1] are used. "a::b::c" shows as "a  b", and an entry
                    // without "::" is appended unchanged.
                    if (parts.size > 1) {
                        withStyle(style = SpanStyle(color = Color(0xFF9296B0), fontSize = 10.sp)) {
                            append(parts[0])
                        }
                        append("  ")
                        append(parts[1])
                    } else {
                        append(explanation)
                    }
                    // Four spaces separate the entries and also follow the last one.
                    append("    ")
                }
            }

            Text(
                text = elements,
                modifier = Modifier.padding(top = 6.dp),
                style = appTextStyle(TextPrimary, 12.sp)
            )
        }
    }
}

/**
 * 首页记忆卡片堆叠切换
 */
@Composable
fun HomeMemoryCard(
    modifier: Modifier = Modifier,
    cardData: SnapshotStateList<HomeCardItemBean>,
    looping: Boolean = false,
    cardScale: Float = 0.92f,
    visibleCount: Int = 2,
    sideScale: Float = 0.8f,
    offsetFraction: Float = 0.85f,
    onPinnedChange: (cardKey: String, repeatCount: Int) -> Unit = { _, _ -> },
) {
    // Every card in the stack shares one view model scoped to the enclosing ViewModelStoreOwner,
    // and it handles all speech playback.
    val model = viewModel<HomeMemoryCardViewModel>()
    // Looping is turned on only with at least two cards, so a single card or an empty list always
    // uses the plain pager.
    val actualLooping = looping && cardData.size > 1
    // A single card is drawn at full width, with no side peeking.
    val effectiveScale = if (cardData.size <= 1) 1f else cardScale

    Box(modifier = modifier) {
        // Keying on actualLooping discards the pager state when the mode flips, so initialPage and
        // pageCount are chosen again for the new mode.
        key(actualLooping) {
            // In looping mode the pager starts in the middle of Int.MAX_VALUE virtual pages, so
            // the user can swipe far in either direction. With 3 cards, 1073741823 % 3 is 0, so
            // the first real card is shown first.
            val pagerState = rememberPagerState(
                initialPage = if (actualLooping) {
                    Int.MAX_VALUE / 2
                } else {
                    0
                },
                pageCount = {
                    if (actualLooping) Int.MAX_VALUE else cardData.size
                },
            )

            // The collector restarts whenever the pager state or looping mode changes, and it runs
            // as long as this part of the composition stays active.
            LaunchedEffect(pagerState, actualLooping) {
                // The flow emits each time the current page or its scroll offset changes, so it
                // fires many times during a drag.
                snapshotFlow { pagerState.currentPage to pagerState.currentPageOffsetFraction }
                    .collect { (pageIndex, offsetFraction) ->
                        // 循环模式下换算成真实下标
                        val realIndex: Int
                        // The virtual page is reduced modulo the list size, and adding the size
                        // before the second modulo keeps the result within 0 until size. With 3
                        // cards, page 1073741825 gives 2.
                        if (actualLooping && cardData.isNotEmpty()) {
                            var jmp = pageIndex % cardData.size
                            jmp += cardData.size
                            realIndex = jmp % cardData.size
                        } else {
                            realIndex = pageIndex
                        }
                        // A card is reported only once the pager rests exactly on a page, so
                        // partial drags never count as pinning.
                        if (offsetFraction == 0f) {
                            // getOrNull skips the report if the index is past the end, for example
                            // after the list shrinks. The real index is passed as the callback's
                            // second argument.
                            cardData.getOrNull(realIndex)?.let { onPinnedChange(it.buildCardKey(), realIndex) }
                        }
                    }
            }

            // Items are keyed by buildCardKey, and the scale, visible count, offset and side-scale
            // parameters are passed to the pager's ratio, overlap, fade-shift and decay inputs.
            StackedPager(
                modifier = Modifier.fillMaxSize(),
                pagerState = pagerState,
                key = { it.buildCardKey() },
                infiniteLoop = actualLooping,
                visiblePagesRatio = effectiveScale,
                pageOverlap = visibleCount,
                fadeShiftAmount = offsetFraction,
                shiftDecay = sideScale,
                items = cardData,
                itemContent = { pageIndex: Int, item: HomeCardItemBean ->
                    val revealed = remember { mutableStateOf(false) }
                    val detailTick = remember(item.buildCardKey()) { mutableLongStateOf(0L) }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(pageIndex, if (actualLooping && cardData.isNotEmpty()) ((pagerState.currentPage % cardData.size) + cardData.size) % cardData.size else pagerState.currentPage) {
                                // The keys on pointerInput restart this gesture loop whenever the
                                // item's page or the centred real page changes.
                                awaitEachGesture {
                                    // requireUnconsumed = false lets downs still count after a
                                    // child, such as the speaker's clickable, has consumed them.
                                    awaitFirstDown(requireUnconsumed = false)
                                    // The centred page is reduced to the same real index form used
                                    // for looping, so it can be compared with the touched page.
                                    val touchedPage = pageIndex
                                    val currentPage = if (actualLooping && cardData.isNotEmpty()) {
                                        ((pagerState.currentPage % cardData.size) + cardData.size) % cardData.size
                                    } else {
                                        pagerState.currentPage
                                    }
                                    // 仅在当前居中且静止的卡片上识别双击
                                    if (touchedPage == currentPage && pagerState.currentPageOffsetFraction.absoluteValue < 0.01f) {
                                        // Taps are timed with wall-clock milliseconds and compared
                                        // with the tap stored for this card key. Because the
                                        // stored value starts at 0, the first tap is never a
                                        // double tap.
                                        val now = System.currentTimeMillis()
                                        // Example: a tap at 1000 stores 1000, and a tap at 1300 is
                                        // 300ms later, under 500, so it counts as a double tap. A
                                        // tap at 1600 instead would be 600ms later and would just
                                        // store 1600.
                                        val isDoubleTap = now - detailTick.longValue < defaultDelayMillis

                                        if (isDoubleTap) {
                                            // The stored time is reset to 0 after a double tap, so
                                            // a third quick tap starts a new pair rather than
                                            // forming a second double tap.
                                            detailTick.longValue = 0L
                                            if (item.wordType == "english") {
                                                revealed.value = true
                                            } else if (item.wordType == "chinese"){
                                                revealed.value = true
                                            }
                                        } else {
                                            // Any single tap, or a slow second tap, becomes the
                                            // new reference time.
                                            detailTick.longValue = now
                                        }
                                    }
                                }
                            }
                    ){
                        // Cards are chosen by wordType. Items with another wordType render only if
                        // their type is "jump_banner", and all others leave this Box empty.
                        when (item.wordType){
                            "chinese" -> { ChineseMemoryCard(cardData = item, viewModel = model, cardScale = effectiveScale, onCardClick = { revealed.value = true }) }
                            "english" -> { EnglishMemoryCard(cardData = item, viewModel = model, cardScale = effectiveScale, onCardClick = { revealed.value = true })}
                            else -> {
                                // The banner gets the same effectiveScale, so a lone banner also
                                // fills the full width.
                                if (item.type == "jump_banner"){
                                    ProAdverCard(cardData = item, viewModel = model, effectiveScale)
                                }
                            }
                        }
                    }
                },
            )
        }
    }
}
