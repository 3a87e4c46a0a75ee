/*
 * A vertical wheel picker for LessonInfoBean items: a LazyColumn with snap flinging, padded so
 * that its first visible item sits in the middle row. It reports that item through
 * state.onItemSelected, along with subject, whenever scrolling stops. A fractional centre
 * position, derived from the list's scroll state, drives per-item scale, fade and tilt in
 * graphicsLayer. A nested-scroll connection can feed parent scroll deltas straight into the list.
 * When items is not empty, a highlight band with two end images is drawn behind the centre row.
 */
package com.tortetra.biz.user.ui.userinfo.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.biz.user.R
import kotlin.math.abs

/**
 * Composable 轮选择器，可显示一组项目，通过旋转来选择。
 * @param items 选择器提供的项目列表。
 * @param subject 选中项目时随回调一起传回的值。
 * @param modifier {@link Modifier} 将应用于该布局。
 * @param state 选择器的状态。
 * @param initialIndex 加载选择器时最初选定的项目的索引。
 * @param visibleItemsCount 滚动器中显示的项目计数，必须为奇数。
 * @param itemHeight 每个项目的高度默认是40。
 * @param enabled 是否由选择器接管嵌套滚动。
 * @param textStyle 项目文本Style
 */
@Composable
fun WheelPicker(
	items: SnapshotStateList<LessonInfoBean>,
	subject: Int,
	modifier: Modifier = Modifier,
	state: WheelPickerState,
	initialIndex: Int = 0,
	visibleItemsCount: Int = 5,
	itemHeight: Dp = 40.dp,
	enabled: Boolean = true,
	textStyle: TextStyle = TextStyle(fontSize = 20.sp, textAlign = TextAlign.Center),
) = require(visibleItemsCount % 2 != 0) { "visibleItemsCount must be an odd number." }.run {
	// 内部受控状态
	val listState = rememberLazyListState()

	// 吸附式惯性滑动
	val flingBehavior = rememberSnapFlingBehavior(
		lazyListState = listState
	)

	// 内部使用上下文方法
	val hapticFeedback = LocalHapticFeedback.current
	val density = LocalDensity.current
	// Converted once, so that scroll offsets in pixels can be turned into fractions of an item.
	val itemHeightPixels = density.run { itemHeight.toPx() }

	// 以编程方式将选择器滚动到初始项目
	LaunchedEffect(initialIndex, items.isNotEmpty()) {
		// items.isNotEmpty() is a key, so the scroll runs again when items first arrive. Scrolling
		// an empty list would have no target.
		listState.scrollToItem(index = initialIndex)
	}

	val firstVisibleItemIndex = remember { derivedStateOf(listState::firstVisibleItemIndex) }
	val centerIndex = remember {
		derivedStateOf {
			// This is a fractional centre. For example, index 3 with a 20px offset and 100px items
			// gives 3.2.
			listState.firstVisibleItemIndex + (listState.firstVisibleItemScrollOffset / itemHeightPixels)
		}
	}

	// 滚动时触发触觉反馈
	LaunchedEffect(firstVisibleItemIndex.value) {
		// This runs only when the first visible index changes during a scroll, so there is one
		// tick per item passed.
		if (listState.isScrollInProgress) hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
	}

	// 滚动停止时触发选择事件
	LaunchedEffect(listState.isScrollInProgress, items.isNotEmpty()) {
		// Also runs on first composition and when items first arrive, so a selection is reported before any user scroll.
		if (!listState.isScrollInProgress) {
			// The vertical content padding is visibleItemsCount / 2 items, so the first visible
			// item is the one in the centre row.
			val index = listState.firstVisibleItemIndex
			// Guards against an empty list, and against an index that is now past the end after
			// items shrinks.
			if (index < items.size) {
				state.onItemSelected(index, items[index], subject)
			}
		}
	}

	// 连接嵌套滚动以防止在选择器超出范围时滚动后内容
	val nestedScrollConnection = remember(enabled, listState) {
		object : NestedScrollConnection {
			override fun onPreScroll(available: Offset, source: NestedScrollSource) = when {
				// The delta is negated because a downward drag (positive y) has to move the list
				// backward. Returning all of available marks it as consumed, so ancestors get none
				// of it. When disabled, Offset.Zero consumes nothing.
				enabled -> available.also { listState.dispatchRawDelta(-it.y) }
				else -> Offset.Zero
			}
		}
	}

	// The box is visibleItemsCount rows tall and centres both the band and the list.
	Box(
		modifier = modifier
			.height(itemHeight * visibleItemsCount)
			.nestedScroll(connection = nestedScrollConnection),
		Alignment.Center,
	) {
		// The highlight band sits under the list and is drawn only once there are items to select.
		if (items.isNotEmpty()) {
			Row(
				modifier = Modifier
					.clip(shape = RoundedCornerShape(8.dp))
					.fillMaxWidth()
					.height(38.dp)
					.background(Color(0xFFF5F7F9)),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically
			) {
				Image(
					painter = painterResource(id = R.mipmap.wheel_picker_left),
					contentDescription = "left",
					modifier = Modifier
						.padding(start = 13.dp)
						.width(14.dp)
				)
				Image(
					painter = painterResource(id = R.mipmap.wheel_picker_right),
					contentDescription = "right",
					modifier = Modifier
						.padding(end = 13.dp)
						.width(14.dp)
				)
			}
		}
		// 滚动列
		LazyColumn(
			state = listState,
			contentPadding = PaddingValues(vertical = itemHeight * (visibleItemsCount / 2)),
			horizontalAlignment = Alignment.CenterHorizontally,
			flingBehavior = flingBehavior,
		) {
			// Items are addressed by position, so each row reads items[index] directly.
			items(items.size) { index ->
				WheelPickerItem(
					itemHeight = itemHeight,
					density = density,
					listState = firstVisibleItemIndex,
					items = items,
					index = index,
					selectedState = centerIndex,
					textStyle = textStyle,
				)
			}
		}
	}
}

/**
 * Composable 提供可见旋转选择器项。
 */
@Composable
private fun WheelPickerItem(
	itemHeight: Dp,
	density: Density,
	listState: State<Int>,
	items: SnapshotStateList<LessonInfoBean>,
	index: Int,
	selectedState: State<Float>,
	textStyle: TextStyle,
) = Box(
	modifier = Modifier
		.height(itemHeight)
		.fillMaxWidth()
		.graphicsLayer { graphicsLayer(index, density, selectedState, this) },
	contentAlignment = Alignment.Center,
) {
	// A null combineName shows as empty text. Only the row at firstVisibleItemIndex is black.
	Text(
		text = items[index].combineName ?: "",
		color = if (index == listState.value) Color.Black else Color.Gray,
		style = textStyle,
	)
}

/**
 * At the call site `this` is passed as `it`, so every write lands on the layer of the row being
 * drawn.
 */
private fun GraphicsLayerScope.graphicsLayer(
	index: Int,
	density: Density,
	selectedState: State<Float>,
	it: GraphicsLayerScope,
) {
	// This is the distance, in item units, from the fractional centre, so rows fade smoothly while
	// scrolling.
	val distance = abs(index.toFloat() - selectedState.value)
	// A distance of 2 gives 0.6 scale. From a distance of 4 upward, the scale stays at 0.2.
	it.scaleX = 1f - (0.2f * distance).coerceAtMost(0.8f)
	it.scaleY = 1f - (0.2f * distance).coerceAtMost(0.8f)
	// A distance of 2 gives alpha 0.4. From a distance of 3 upward, alpha stays at 0.1.
	it.alpha = 1f - (distance * 0.3f).coerceAtMost(0.9f)
	// A row two items above the centre (1 vs 3) tilts 20 degrees, and rows below the centre tilt
	// the other way.
	it.rotationX = -((index - selectedState.value) * 10)
	// 8dp is converted to pixels and applied to every row alike.
	it.translationY = 8 * density.density
}

/**
 * Composable记住{@link WheelPickerState}实例的状态。
 * @param onItemSelected 用于设置要选择的特定操作。
 */
@Composable
fun rememberWheelPickerState(
	onItemSelected: (index: Int, item: LessonInfoBean, selectedIndex: Int) -> Unit
) = remember { WheelPickerState(onItemSelected = onItemSelected) }
