/*
 * Renders a preview of the practice content described by PreviewResData as a vertical stack of
 * rounded cards, one per knowledge group. CnQuestionPreview is the public entry point: it walks
 * the groups and hands each one to CnQuestionPreviewItem, which draws a header with the name,
 * count and optional description. When expanded, the card body is chosen by the group's code.
 * Poetry and pinyin groups get text rows, basic groups get character tiles, and dictation groups
 * get a hint whose link opens the daily plan settings. Dictation groups with unreviewed data also
 * show an info icon, and tapping it opens a dialog through GlobalDialogController.
 */
package com.drarevik.pratices.ui.questionpreview

import Res.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.getSpacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import com.tortetra.common.projectbase.model.PreviewKnowledgeGroupBean
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.PreviewSourceBean
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.CustomTextStyle
import com.tortetra.ui.theme.TextPrimary
import com.tortetra.ui.theme.TextSecondary

/**
 * These codes are matched by exact string equality against PreviewKnowledgeGroupBean.groupCode to
 * pick a card body. A group with any other code gets only its header and description. Only
 * poetryGroupCode is internal, so it is the only one usable outside this file.
 */
internal val poetryGroupCode = "CN_POETRY_GROUP"
private val pinyinGroupCode = "CN_PINYIN_GROUP"
private val basicGroupCode = "CN_BASIC_GROUP"
private val dictationGroupCode = "CN_DICTATION_GROUP"

/**
 * Lays out each string as a 58dp white rounded tile with a bordered grid character inside it.
 * FlowRow wraps the tiles onto new lines, leaving 10dp gaps both across and down.
 */
@Composable
private fun CnQuestionPreviewTargetItems(list: List<String>) {
    // Returning early means an empty list emits no layout at all, so it adds no 10dp top padding.
    if (list.isEmpty()) {
        return
    }
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        list.forEach {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .size(58.dp)
                    .background(Color.White),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 40dp grid is centred in a 58dp tile, leaving a (58 - 40) / 2 = 9dp margin on
                // each side.
                ShareUiHanziGridText(
                    character = it,
                    modifier = Modifier.size(40.dp),
                    borderColor = Color(0xFFC0B5F6),
                    strokeWidth = 1f
                )
            }
        }
    }
}

/**
 * Shows each string as a full-width white card with 14dp inner padding, stacked in list order with
 * 10dp gaps. An empty list emits nothing, as in the tile variant.
 */
@Composable
private fun CnQuestionPreviewTextItems(list: List<String>) {
    if (list.isEmpty()) {
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        list.forEach {
            Text(
                text = it,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(14.dp),
                style = CustomTextStyle(
                    color = TextPrimary,
                    fontSize = 14.sp,
                ),
            )
        }
    }
}

/**
 * Builds a single Text whose second part is a clickable link in bold accent style, set on a pale
 * background strip under the dictation header.
 */
@Composable
private fun CnDictationCustomWordsHint() {
    val hyperlinkStyle = TextLinkStyles(
        style = SpanStyle(
            color = Color(0xFF9991F2),
            fontWeight = FontWeight.Bold
        )
    )

    val annotatedText = buildAnnotatedString {
        append(getString2(R.string.f9))
        // Only the text appended inside withLink is tappable. A tap runs openDictationSettings,
        // and the preceding string stays plain.
        withLink(
            LinkAnnotation.Clickable(
                tag = "custom_words",
                styles = hyperlinkStyle,
                linkInteractionListener = LinkInteractionListener {
                    openDictationSettings(it)
                }
            )
        ) {
            append(getString2(R.string.e9))
        }
    }

    // The modifier order matters here. The first padding sits outside the clip and background,
    // giving a 10dp margin around the tinted box, while the last padding insets the text inside
    // it.
    Text(
        text = annotatedText,
        modifier = Modifier
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFFFF9E4))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        style = CustomTextStyle(
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
        ),
    )
}

// Opens the daily plan page in edit mode with the dictation setting highlighted.
private fun openDictationSettings(it: LinkAnnotation) {
    // The destination is chosen only by this route string. The map supplies the Chinese category
    // plus two boolean flags.
    ZNavigator.navigateWithArguments(
        "parent_plan_daily_page",
        mapOf(
            "categoryType" to CategoryType.CHINESE,
            "onlyEdit" to true,
            "highlightDictationSetting" to true
        )
    )
}

/**
 * Draws a titled card whose white inner box lists one unit/lesson pair per PreviewSourceBean. A
 * null or empty list still draws the title and an empty inner box.
 */
@Composable
private fun CnQuestinPreviewScopeItem(
    list: List<PreviewSourceBean>?
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color(0xFFF4F4FD))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = getString2(R.string.g9),
            style = CustomTextStyle(
                color = TextPrimary,
                fontSize = 18.sp,
            ),
        )
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .background(Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 10dp spacer is added only before the second and later entries. Each entry also
            // ends with an 8dp spacer, so consecutive entries are 8 + 10 = 18dp apart, and the
            // last one leaves 8dp at the bottom.
            list?.forEachIndexed { index, item ->
                if (index > 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                }
                // A null unit or lesson becomes an empty Text rather than being skipped.
                Text(
                    text = item.unit ?: "",
                    style = CustomTextStyle(
                        color = TextPrimary,
                        fontSize = 16.sp,
                    ),
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = item.lesson ?: "",
                    style = CustomTextStyle(
                        color = TextSecondary,
                        fontSize = 14.sp,
                    ),
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * The caller's modifier goes on the outer column. If data or its knowledgeGroups is null, only the
 * trailing 15dp spacer is composed. isExpanded applies to every group card at once.
 */
@Composable
fun CnQuestionPreview(
    modifier: Modifier,
    data: PreviewResData?,
    isExpanded: Boolean = true
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = getSpacingSize(), top = 10.dp, end = getSpacingSize()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Nullable fields are flattened to defaults before the item sees them: an empty name,
            // an empty description and a count of 0. unreviewed is true only when the flag is
            // exactly true, so null counts as false.
            data?.knowledgeGroups?.forEach {
                CnQuestionPreviewItem(
                    groupName = it.groupName ?: "",
                    desc = it.description ?: "",
                    count = it.count ?: 0,
                    knowledgeGroup = it,
                    isExpanded = isExpanded,
                    unreviewed = data.unreviewed == true
                )
            }
        }
        Spacer(modifier = Modifier.height(15.dp))
    }
}

/**
 * Composes one group card, top to bottom: the header row, the description if it is not blank, then
 * the expanded body. The dictation hint comes before the group-specific list.
 */
@Composable
private fun CnQuestionPreviewItem(
    groupName: String,
    desc: String,
    count: Int,
    knowledgeGroup: PreviewKnowledgeGroupBean,
    isExpanded: Boolean,
    unreviewed: Boolean,
) {
    Column(
        modifier =
            Modifier
                .padding(top = 15.dp)
                .clip(RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .background(Color(0xFFF4F4FD))
                .padding(top = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name and icon all the width the count text does not need, which
            // pins the count to the right edge. The 10dp end padding keeps the two apart.
            Row(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = groupName,
                    style = CustomTextStyle(
                        color = TextPrimary,
                        fontSize = 18.sp,
                    ),
                )

                // Tappable info icon shown for dictation groups with unreviewed content
                if (knowledgeGroup.groupCode == dictationGroupCode && unreviewed) {
                    // The tap handler has no ripple and opens the verification dialog. The icon is
                    // only composed for the dictation code combined with the unreviewed flag.
                    Image(
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .width(15.dp)
                            .height(16.dp)
                            .clickableNoRipple {
                                showVerifyDialog()
                            },
                        painter = painterResource(R.mipmap.K),
                        contentScale = ContentScale.Fit,
                        contentDescription = null
                    )
                }
            }
            // The count is passed as a format argument to a string resource and kept to one line,
            // so a long name cannot push it onto a second line.
            Text(
                text = getString2(R.string.r7, count),
                maxLines = 1,
                style = CustomTextStyle(
                    color = Color(0xFF9991F2),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                ),
            )
        }

        // isNotBlank also hides whitespace-only descriptions, not just empty ones.
        if (desc.isNotBlank()) {
            Text(
                text = desc,
                modifier = Modifier
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp),
                style = CustomTextStyle(
                    color = TextSecondary,
                    fontSize = 14.sp,
                ),
            )
        }

        if (isExpanded) {
            if (knowledgeGroup.groupCode == dictationGroupCode) {
                CnDictationCustomWordsHint()
            }
        }

        if (isExpanded) {
            // Keeps only non-blank kpName values, in item order. For example, names "a", " " and
            // null give ["a"]. A null items list yields an empty list, which makes the list
            // composables emit nothing.
            val kpList = knowledgeGroup.items?.mapNotNull { it.kpName?.takeIf { name -> name.isNotBlank() } } ?: emptyList()
            // This when has no else branch, so unknown codes add nothing to the body. The
            // dictation branch is empty because its hint is already composed above.
            when (knowledgeGroup.groupCode) {
                poetryGroupCode -> CnQuestionPreviewTextItems(list = kpList)
                pinyinGroupCode -> CnQuestionPreviewTextItems(list = kpList)
                basicGroupCode -> CnQuestionPreviewTargetItems(list = kpList)
                dictationGroupCode -> {}
            }
        }
    }
}

/**
 * Builds a title-less verify dialog with an empty cancel label and hands it to the global dialog
 * controller. Each dialog callback runs one of the private functions below.
 */
private fun showVerifyDialog() {
    val dialogContent = GlobalDialogContent.CommonVerifyDialogContent(
        desc = getString2(R.string.d9),
        title = "",
        hasTitle = false,
        confirmBtnTxt = getString2(R.string.Z1),
        confirmBgColor = Color(0xFFA7A3F1),
        confirmFgColor = Color(0xFF9087F2),
        cancelBtnTxt = "",
        useWarningButtonStyle = false,
        onClose = { onVerifyConfirm() },
        onConfirm = { onVerifyDismiss() },
        onCancel = { onVerifyExtra() },
    )
    GlobalDialogController.show(dialogContent)
}

private fun onVerifyConfirm() {

}

private fun onVerifyDismiss() {

}

private fun onVerifyExtra() {

}
