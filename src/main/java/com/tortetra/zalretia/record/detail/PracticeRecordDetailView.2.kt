package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.zalretia.base.views.ShareUiPinyinView
import com.tortetra.zalretia.components.ShareUiRemoteImage
import org.jetbrains.compose.resources.painterResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_practice_wrong_mark

// One grid cell per dictation item: its number and status badge, then a strip of characters,
// each with pinyin, hanzi, the kid's answer image and, for a wrong character, a wrong mark.
private fun LazyGridScope.chineseDictationItem(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailChineseDictationItemUi>,
) {
    // An empty list adds no grid items.
    items(list.size) { position ->
        val item = list[position]
        // The question is split per Char, and index i of this list also picks the pinyin, answer
        // image and status, so all four lists line up by position.
        val characters = item.question.map(Char::toString)

        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF6F7FB))
                .fillMaxWidth()
                .height(155.dp)
                .padding(start = 4.5.dp, top = 7.dp, end = 4.5.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = (position + 1).toString(),
                    modifier = Modifier.padding(start = 2.5.dp).weight(1f),
                    style = practiceRecordDetailTextStyle(
                        controller = controller,
                        fontSize = 14.sp,
                        color = color_111,
                        weight = FontWeight.Bold,
                        bold = true,
                    ),
                )
                PracticeRecordDetailStatusBadge(
                    controller = controller,
                    status = item.status,
                )
            }

            FlowRow(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                characters.forEachIndexed { index, char ->
                    Column(
                        modifier = Modifier.width(38.6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ShareUiPinyinView(
                            text = item.pinyinList.getOrElse(index) { "" },
                            modifier = Modifier.width(33.6.dp),
                            fontFamily = controller.resolvedFontFamily,
                            color = color_111,
                            weight = FontWeight.Bold,
                            fontSize = 8.sp,
                        )
                        ShareUiHanziGridText(
                            text = char,
                            modifier = Modifier.padding(top = 8.dp).size(33.5.dp),
                            fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                            color = Color(0xFFC0B5F6),
                            fontWeight = FontWeight.Normal,
                            scale = 1f,
                        )
                        Box(
                            modifier = Modifier.padding(top = 5.dp).size(38.6.dp),
                        ) {
                            ShareUiRemoteImage(
                                url = item.kidAnswers.getOrElse(index) { "" },
                                contentDescription = null,
                                modifier = Modifier
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = if (index == 0) 6.dp else 0.dp,
                                            topEnd = if (index == characters.lastIndex) 6.dp else 0.dp,
                                            bottomEnd = if (index == characters.lastIndex) 6.dp else 0.dp,
                                            bottomStart = if (index == 0) 6.dp else 0.dp,
                                        ),
                                    )
                                    .size(38.6.dp)
                                    .background(Color.White),
                                contentScale = ContentScale.Crop,
                            )
                            // Only a character status of 2 draws the wrong mark. getOrNull means a
                            // charStatuses list shorter than the question shows no mark rather
                            // than throwing.
                            if (item.charStatuses.getOrNull(index) == 2) {
                                // At 44dp the mark is larger than its 38.6dp box. Centred, it
                                // spills about 2.7dp past each edge, because a Box does not clip
                                // its children.
                                Image(
                                    painter = painterResource(Res.drawable.share_ui_ic_practice_wrong_mark),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .size(44.dp),
                                )
                            }
                        }
                    }
                }
            }

        }
    }
}
