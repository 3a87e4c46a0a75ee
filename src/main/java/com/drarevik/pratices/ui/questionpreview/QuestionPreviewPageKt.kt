/*
 * Builds a preview screen that lists the questions of an upcoming practice and starts that
 * practice. QuestionPreviewPage gets a QuestionPreviewViewModel from a factory built from its
 * arguments and calls loadEngSettingInfo once. It then stacks several layers: a title bar, an
 * English-only session banner, and either a tree-style view or a wrapping grid of PreviewItemView
 * cells. Below them sits a bottom panel with the answer-time bar, the start buttons and a
 * unit-practice link. Error, exit, empty-speech and loading overlays are shown or hidden by
 * MutableState flags read from the model. The dialogs hide themselves by writing false back into
 * the flags they are given.
 */
package com.drarevik.pratices.ui.questionpreview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.R
import com.drarevik.pratices.utils.BitmapFileUtil
import com.drarevik.pratices.views.PracticeExitDialog
import com.tortetra.base.spacingSize
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.base.views.CustomSeekBar
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.ui.modifier.customClickable
import com.tortetra.ui.theme.ColorItemBackground
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.ColorTextSecondary
import com.tortetra.ui.theme.ColorTitle
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeSystemBarsPadding

/**
 * Shortest gap, in milliseconds, between two accepted taps on the unit-practice link in
 * QuestionPreviewPage. A tap that arrives sooner after the last accepted tap is ignored.
 */
const val clickDebounceMillis: Long = 500L

/**
 * Full-screen overlay whose visibility belongs to the caller through isShow. Back, a tap on the
 * scrim, the close icon and the button all set isShow to false. Only the underlined text at the
 * bottom calls onStartClick, and that path does not clear isShow itself.
 */
@Composable
fun PreviewEmptyAlertDialog(
    isShow: MutableState<Boolean>,
    onStartClick: () -> Unit
) {
    // This handler is registered while the overlay is composed, so system back hides the overlay
    // instead of reaching the page's own back handler.
    BackHandler {
        isShow.value = false
    }

    // The translucent dark box covers the whole screen and centres the white card. A tap that
    // lands on the scrim dismisses the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0x99000000))
            .customClickable {
                isShow.value = false
            },
        contentAlignment = Alignment.Center
    ) {

        Column(
            modifier = Modifier
                .padding(horizontal = 48.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ColorWhite)
        ) {
            // Modifier order matters here. The outer padding places the icon, size fixes a 17dp
            // box, and the inner 2dp padding shrinks the drawn image to a 13dp square (17 - 2 -
            // 2). The clickable comes after that padding, so its tap area is also the 13dp square.
            Image(
                painter = painterResource(id = R.mipmap.z),
                contentDescription = "close",
                modifier = Modifier
                    .padding(top = 11.dp, end = 9.dp)
                    .align(Alignment.End)
                    .size(17.dp)
                    .padding(2.dp)
                    .customClickable {
                        isShow.value = false
                    }
            )
            Text(
                text = getString(id = R.string.k9),
                style = customTextStyle(
                    color = Color(0xFF6C6C6D),
                    fontSize = 14.sp,
                    lineHeight = 24.sp,
                ),
                modifier = Modifier
                    .padding(start = 25.dp, top = 10.dp, end = 25.dp)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            // The positional numbers are passed straight to CustomButton. The button only hides
            // the overlay and does not start anything.
            CustomButton(
                Modifier.padding(start = 25.dp, top = 10.dp, end = 25.dp),
                40,
                3,
                11,
                getString(id = R.string.m9),
                customTextStyle(
                    color = ColorWhite,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            ) {
                isShow.value = false
            }

            // Styled as a link: the underline is drawn by hand and a tap calls onStartClick.
            Text(
                text = getString(id = R.string.l9),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 25.dp, end = 25.dp, top = 20.dp, bottom = 26.dp)
                    .drawBehind {
                        // Sizes are converted to pixels inside the draw scope. This keeps the line
                        // at 1dp on any screen density.
                        val strokeWidthPx = 1.dp.toPx()
                        // The draw scope comes after the padding, so size is the text area alone.
                        // For a text area 20dp tall, the line sits at 18dp and spans exactly the
                        // text width.
                        val verticalOffset = size.height - 2.dp.toPx()
                        drawLine(
                            color = getAppTheme().primary,
                            start = Offset(0f, verticalOffset),
                            end = Offset(size.width, verticalOffset),
                            strokeWidth = strokeWidthPx
                        )
                    }
                    .customClickable { onStartClick() },
                style = customTextStyle(
                    color = getAppTheme().primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            )

        }

    }
}

/**
 * Draws one preview cell. The content depends on categoryType, and a tap hands the bean to
 * onClickItem. For English it also reads the whole question list from the view model to decide
 * which small badges to show.
 */
@Composable
fun PreviewItemView(questionBean: QuestionBean, categoryType: Int, viewModel: QuestionPreviewViewModel, onClickItem: (QuestionBean) -> Unit) {
    // The value is used as a fixed width. A Chinese item whose answer is exactly one character
    // gets the narrow 77.5dp cell. A null answer, a longer answer or any other category gets
    // 166dp. For example, answer "a" in Chinese gives 77.5dp, and answer "ab" gives 166dp.
    val minWidth = if (categoryType == CategoryType.CHINESE.value && questionBean.answer?.length == 1) 77.5f.dp else 166.dp

    // The leading padding comes before clip, so it acts as an outer margin between cells. The
    // clip, background and clickable all cover the same 68dp-tall card. The trailing start padding
    // insets only the content.
    Box(
        Modifier
            .padding(start = 11.dp, top = 11.dp)
            .clip(RoundedCornerShape(8.dp))
            .width(minWidth)
            .height(68.dp)
            .background(color = ColorItemBackground)
            .customClickable {
                onClickItem(questionBean)
            }
            .padding(start = 17.dp)
    ) {
        // There is no else branch, so a category value outside the three shown draws an empty grey
        // card that can still be tapped.
        when (categoryType) {
            CategoryType.CHINESE.value -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 5.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Null fields fall back to empty strings. With maxLines set to 1 and no
                    // overflow given, long text is cut off rather than ellipsized.
                    Text(
                        text = questionBean.pinyin ?: "",
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        ),
                        maxLines = 1
                    )

                    Text(
                        text = questionBean.content ?: "",
                        modifier = Modifier.padding(top = 5.dp),
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 17.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                }

                // The badge shows only when unfamiliar is exactly true, so null counts as false.
                // align refers to the card's box, which places the badge at the card's
                // bottom-right corner.
                if (questionBean.unfamiliar == true) {
                    Image(
                        painter = painterResource(R.mipmap.L),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .width(46.dp)
                            .height(15.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // English content uses fixed top offsets inside a box. The target word sits at 14dp,
            // the translation at 38dp, and the badge row at 5dp, pushed to the right.
            CategoryType.ENGLISH.value -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 5.dp)
                ) {
                    // The 13dp end padding plus ellipsis keeps a long target word short of the
                    // right edge on a single line.
                    Text(
                        text = questionBean.target ?: "",
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 17.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(top = 14.dp, end = 13.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = questionBean.translation ?: "",
                        modifier = Modifier.padding(top = 38.dp),
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        ),
                        maxLines = 1
                    )
                    // Each badge below shows when any question in model.allQuestions shares this
                    // bean's pid and has a ptype in the matching group. The badges therefore
                    // describe every question with that pid, not just this bean.
                    Row(
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .fillMaxWidth()
                            .height(13.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // allQuestions is read on every composition of the cell. Any change to it
                        // is seen the next time this cell recomposes.
                        val datas = viewModel.allQuestions
                        // This check uses speakingTypes. The next two checks use
                        // pronunciationTypes and writingTypes in the same way.
                        val contains = datas.any { it.pid == questionBean.pid && viewModel.speakingTypes.contains(it.ptype) }
                        if (contains) {
                            Text(
                                text = getString(id = R.string.I8),
                                modifier = Modifier
                                    .padding(start = 4.dp)
                                    .clip(RoundedCornerShape(2.4.dp))
                                    .size(13.dp)
                                    .background(ColorWhite)
                                    .wrapContentSize(Alignment.Center),
                                style = customTextStyle(
                                    color = Color(0xFFB5B7BF),
                                    fontSize = 8.sp
                                )
                            )
                        }
                        val con = datas.any { it.pid == questionBean.pid && viewModel.pronunciationTypes.contains(it.ptype) }
                        if (con) {
                            Text(
                                text = getString(id = R.string.J8),
                                modifier = Modifier
                                    .padding(start = 4.dp)
                                    .clip(RoundedCornerShape(2.4.dp))
                                    .size(13.dp)
                                    .background(ColorWhite)
                                    .wrapContentSize(Alignment.Center),
                                style = customTextStyle(
                                    color = Color(0xFFB5B7BF),
                                    fontSize = 8.sp
                                )
                            )
                        }
                        val co = datas.any { it.pid == questionBean.pid && viewModel.writingTypes.contains(it.ptype) }
                        if (co) {
                            Text(
                                text = getString(id = R.string.K8),
                                modifier = Modifier
                                    .padding(start = 4.dp)
                                    .clip(RoundedCornerShape(2.4.dp))
                                    .size(13.dp)
                                    .background(ColorWhite)
                                    .wrapContentSize(Alignment.Center),
                                style = customTextStyle(
                                    color = Color(0xFFB5B7BF),
                                    fontSize = 8.sp
                                )
                            )
                        }
                        // This fourth badge tests a single ptype value directly instead of a type
                        // list from the view model.
                        if (datas.any { it.pid == questionBean.pid && it.ptype == 311 }) {
                            Text(
                                text = getString(id = R.string.H8),
                                modifier = Modifier
                                    .padding(start = 4.dp)
                                    .clip(RoundedCornerShape(2.4.dp))
                                    .size(13.dp)
                                    .background(ColorWhite)
                                    .wrapContentSize(Alignment.Center),
                                style = customTextStyle(
                                    color = Color(0xFFB5B7BF),
                                    fontSize = 8.sp
                                )
                            )
                        }
                    }
                }
            }

            // Math shows a one-line tag in the secondary colour above content of up to two lines.
            // Both lines are ellipsized when too long.
            CategoryType.MATH.value -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 5.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = questionBean.tag ?: "",
                        style = customTextStyle(
                            color = ColorTextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = questionBean.content ?: "",
                        modifier = Modifier.padding(top = 5.dp),
                        style = customTextStyle(
                            color = ColorTextPrimary,
                            fontSize = 16.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

/**
 * Entry composable for the preview screen. viewModel(factory=…) uses the factory only when no
 * instance exists yet for this owner. Changed arguments on a later composition therefore reach the
 * existing model unchanged. temporaryPre may be null, and orEmpty turns null into an empty list
 * before it goes to the factory. goBack is passed through to both start calls.
 */
@Composable
fun QuestionPreviewPage(
    kidId: String,
    sessionId: String,
    categoryType: Int,
    title: String,
    goBack: Boolean = false,
    unposId: String? = null,
    previewResData: PreviewResData? = null,
    faceDistance: Int = 1,
    temporaryPre: List<QuestionBean>? = emptyList(),
    parms: PracticeParams? = null
) {
    // 在Compose中获取ViewModel实例
    val model: QuestionPreviewViewModel =
        viewModel(
            factory = QuestionPreviewVMFactory(
                kidId,
                sessionId,
                categoryType,
                title,
                unposId,
                previewResData,
                faceDistance,
                temporaryPre.orEmpty(),
                parms
            )
        )


    // Remembered across recompositions and used only by the grid branch's vertical scroll.
    val scrollState = rememberScrollState()
    // Taken during composition because the print button's click lambda cannot read composition
    // locals but needs a context to load the asset.
    val context = LocalContext.current
    // Time of the last accepted tap on the unit-practice link, where 0 means none yet. It is held
    // with remember only, so it resets when this page leaves composition.
    val cacheTime = remember { mutableLongStateOf(0) }
    // The page background is white, so dark system bar icons are requested to keep them visible.
    SystemAppearance(darkIcons = true)
    // Back pops the navigator stack. Dialogs composed later in this function register their own
    // back handlers, and the most recently added enabled handler wins, so an open dialog handles
    // back first.
    BackHandler {
        ZNavigator.popBackStack()
    }


    // The Unit key makes this run once when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        model.loadEngSettingInfo()
    }
    // Children of this box are drawn in order. The overlays placed after the main column therefore
    // cover it, and the last one drawn sits on top.
    Box(
        Modifier
            .fillMaxSize()
            .background(ColorWhite)
    ) {
        // Insets keep content clear of the system bars. The outer box's white background still
        // fills behind them.
        Column(
            Modifier
                .fillMaxSize()
                .safeSystemBarsPadding()
        ) {
            // 标题头
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(height = 44.dp), content = {
                CommonTitleBar(
                    title = getString(id = R.string.x9),
                    backIcon = R.mipmap.l,
                    backgroundColor = Color.Transparent,
                    titleStyle = customTextStyle(
                        color = ColorTitle,
                        fontSize = 18.sp,
                        lineHeight = 25.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    onBackClick = { ZNavigator.popBackStack() }
                )

                if (model.practiceType == PracticeType.DAILY) {
                    // UI计划列表修改
                    Text(
                        text = getString(id = R.string.i9),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 18.dp)
                            .customClickable {
                                // Maps the integer category to its enum for the plan page. Any
                                // unrecognised value falls back to CHINESE; for example,
                                // ENGLISH.value becomes CategoryType.ENGLISH.
                                val typeName = when (categoryType) {
                                    CategoryType.CHINESE.value -> CategoryType.CHINESE
                                    CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                                    CategoryType.MATH.value -> CategoryType.MATH
                                    else -> CategoryType.CHINESE
                                }
                                // Opens the daily plan page in edit-only mode for the chosen
                                // category.
                                ZNavigator.navigateWithArguments(
                                    "parent_plan_daily_page",
                                    mapOf("categoryType" to typeName, "onlyEdit" to true)
                                )
                            },
                        style = customTextStyle(
                            color = getAppTheme().primary,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            })

            // The banner text comes from model.sessionId rather than the sessionId parameter.
            if (categoryType == CategoryType.ENGLISH.value) {
                //英语加上当前sessionId

                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFA7A3F1))
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = getString(id = R.string.q9),
                        style = customTextStyle(
                            color = ColorWhite,
                            fontSize = 14.sp,
                            lineHeight = 14.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )

                    Text(
                        text = model.sessionId,
                        style = customTextStyle(
                            color = ColorWhite,
                            fontSize = 14.sp,
                        ),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
            // 预览
            if (model.emptyState.value) {
                // When emptyState is true, the tree-style view replaces the grid. Both branches
                // use weight(1f), so the preview takes the leftover height and the bottom panel
                // stays pinned below it.
                PreviewTreeStyleView(viewModel = model,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )
            } else {
                // Only this branch scrolls. Its cells can outgrow the space that weight leaves
                // them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .weight(1f)
                ) {
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp)
                    ) {
                        // Cells wrap onto new rows as width runs out. A tap plays speech for that
                        // cell's bean and does not navigate.
                        model.previewQuestions.forEach { bean ->
                            PreviewItemView(bean, categoryType, model) {
                                model.playQuestionSpeech(bean)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                }
            }

            // 容器背景与内容
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 0.dp, bottomStart = 0.dp))
                    .fillMaxWidth()
                    .background(
                        if (categoryType == CategoryType.CHINESE.value) {
                            // Only Chinese gets a visible gradient behind the panel. Other
                            // categories get a fully transparent one, so the same background call
                            // serves both cases.
                            Brush.verticalGradient(colors = listOf(Color(0xFFEAEAFF), ColorWhite))
                        } else {
                            Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Transparent))
                        }
                    )
            ) {
                // The answer-time setting and the print button exist only for Chinese.
                if (categoryType == CategoryType.CHINESE.value) {
                    Text(
                        text = getString(id = R.string.b9),
                        modifier = Modifier.padding(
                            start = spacingSize,
                            top = 16.dp,
                            end = spacingSize
                        ),
                        style = customTextStyle(
                            color = getAppTheme().primary,
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // The starting index is the first point whose value equals the model's current
                    // answer time, or -1 if none matches. Each change is written to the model and
                    // also saved to SPParamsUtil.
                    CustomSeekBar(
                        modifier = Modifier.padding(
                            start = spacingSize,
                            end = spacingSize
                        ), data = model.seekBarPoints,
                        defaultValueIndex = model.seekBarPoints.indexOfFirst { it.value == model.getAnswerTime() },
                        onValueChange = {
                            model.setAnswerTime(it.value)
                            if (it.value == 0) {
                                // A value of 0 switches automatic mode on and leaves the saved
                                // answer time as it was. For example, choosing 5 saves automatic
                                // false and time 5, while choosing 0 saves automatic true only.
                                SPParamsUtil.setChineseAutomatic(true)
                            } else {
                                SPParamsUtil.setChineseAutomatic(false)
                                SPParamsUtil.setChineseAnswerTime(it.value)
                            }
                        })
                }
                // Chinese shows two fixed 147dp buttons spread to the edges. Other categories show
                // one full-width button, centred.
                Row(
                    modifier = Modifier
                        .padding(start = spacingSize, top = 10.dp, end = spacingSize)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = if (categoryType == CategoryType.CHINESE.value)
                        Arrangement.SpaceBetween else Arrangement.Center
                ) {
                    if (categoryType == CategoryType.CHINESE.value) {
                        //语文：打印田字格按钮与练习按钮
                        CustomButton(
                            modifier = Modifier
                                .width(147.dp),
                            height = 59,
                            text = getString(id = R.string.z9),
                            textStyle = customTextStyle(
                                color = ColorWhite,
                                fontSize = 20.sp,
                                lineHeight = 28.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            shadowColor = Color(0xFFF27474),
                            backgroundColor = Color(0xFFFD8888)
                        ) {
                            // Loads the grid image from assets at tap time, on the thread that
                            // handles the click.
                            val bitmap = BitmapFileUtil.loadAssetBitmap(
                                context,
                                "tian_zi_ge.png"
                            )!!
                            // The print dialog receives the image as a one-item list. Its callback
                            // is left empty here.
                            GlobalDialogController.show(
                                GlobalDialogContent.PrintDialogContent(listOf(bitmap)) {

                                }
                            )
                        }
                        CustomButton(
                            modifier = Modifier
                                .width(147.dp),
                            height = 59,
                            text = getString(id = R.string.G1),
                            textStyle = customTextStyle(
                                color = ColorWhite,
                                fontSize = 20.sp,
                                lineHeight = 28.sp,
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            // Both start buttons go through startWhenReady with goBack. The
                            // empty-speech overlay instead uses startPracticeImmediately.
                            model.startWhenReady(goBack)
                        }

                    } else {
                        CustomButton(
                            modifier = Modifier
                                .fillMaxWidth(),
                            height = 59,
                            text = getString(id = R.string.G1),
                            textStyle = customTextStyle(
                                color = ColorWhite,
                                fontSize = 20.sp,
                                lineHeight = 28.sp,
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            model.startWhenReady(goBack)
                        }
                    }

                }
                // The unit-practice link appears only for non-math categories, and only when
                // model.practiceType is none of the four listed types.
                if (categoryType != CategoryType.MATH.value && !listOf(
                        PracticeType.UNIT,
                        PracticeType.PET_PLAN,
                        PracticeType.EXAM_VOCABULARY_LEARN_PLAN,
                        PracticeType.EXAM_VOCABULARY_REVIEW_PLAN
                    ).contains(model.practiceType)
                ) {
                    // Only part of the appended string is clickable, as set by the range passed to
                    // addLink.
                    Text(
                        text = buildAnnotatedString {
                            append(getString(id = R.string.y9))
                            // The range 0 to 4 has an exclusive end. The link style and tap
                            // handling apply to the characters at indices 0 through 3 of the
                            // appended text.
                            addLink(
                                LinkAnnotation.Clickable(
                                    "unit practice",
                                    TextLinkStyles(
                                        style = SpanStyle(
                                            color = getAppTheme().primary,
                                            fontSize = 14.sp
                                        )
                                    ),
                                    LinkInteractionListener {
                                        // Debounce example: an accepted tap at 1000 ms sets
                                        // cacheTime to 1000. A tap at 1300 ms is 300 apart, under
                                        // 500, so it is dropped and cacheTime stays 1000. A tap at
                                        // 1600 ms is 600 apart and is accepted. The very first tap
                                        // always passes because cacheTime starts at 0.
                                        val currentTimeMillis = System.currentTimeMillis()
                                        val lastClickTime = cacheTime.longValue
                                        // 防止短时间内重复点击
                                        if (lastClickTime != 0L && currentTimeMillis - lastClickTime < clickDebounceMillis) {
                                            return@LinkInteractionListener
                                        }
                                        // Only accepted taps move the stored time. The window is
                                        // therefore measured from the last tap that navigated, not
                                        // from the last tap seen.
                                        cacheTime.longValue = currentTimeMillis
                                        // Declared as Any because it holds either an enum or an
                                        // empty string. MATH never reaches this point because of
                                        // the enclosing condition, so the empty string comes only
                                        // from unrecognised category values.
                                        val type: Any = when (categoryType) {
                                            CategoryType.CHINESE.value -> CategoryType.CHINESE
                                            CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                                            else -> ""
                                        }
                                        // The navigator receives the category under the key
                                        // "categoryType".
                                        ZNavigator.navigateWithArguments(
                                            "practice_unit_page",
                                            mapOf("categoryType" to type)
                                        )
                                    }
                                ),
                                0,
                                4
                            )
                        },
                        modifier = Modifier
                            .padding(top = 15.dp)
                            .align(Alignment.CenterHorizontally),
                        style = customTextStyle(
                            color = ColorTextSecondary,
                            fontSize = 14.sp
                        )
                    )
                }
                // Keeps a gap between the last panel element and the bottom inset.
                Spacer(
                    modifier = Modifier
                        .height(15.dp)
                )
            }

        }

        // 无预览数据时显示网络错误视图
        if (!model.loading.value && model.previewQuestions.isEmpty()) {
            // Shown when loading is not flagged and there are no preview questions. It is drawn after
            // the main column so it covers it. Back here clears navigator arguments instead of
            // calling onBackClick.
            NetErrorView(
                onBack = { ZNavigator.clearArguments() },
                onRetry = { model.fetchQuestions() }
            )
        }

        //退出弹窗
        if (model.retryVisible.value) {
            // The dialog receives the retryVisible state itself, so it can hide itself.
            PracticeExitDialog(model.retryVisible) {
                // A true result clears the navigator arguments. A false result does nothing here.
                if (it) ZNavigator.clearArguments()
            }
        }

        //无预览时弹出弹窗，去开始练习
        if (model.speechEmpty.value) {
            // The dialog writes false into model.speechEmpty when dismissed, which removes it on
            // the next recomposition. Its start link calls startPracticeImmediately with goBack
            // and leaves speechEmpty for the model to clear.
            PreviewEmptyAlertDialog(model.speechEmpty, onStartClick = {
                model.startPracticeImmediately(goBack)
            })
        }

        // Composed last, so the loading dialog covers every other layer. It receives the loading
        // state object itself, and its trailing lambda is empty.
        LoadingDialog(showDialog = model.loading) {
        }
    }


}
