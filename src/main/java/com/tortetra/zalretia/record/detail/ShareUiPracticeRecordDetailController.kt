/*
 * Drives a practice-record detail screen: it asks its host for data through onRequest, takes the
 * host's JSON reply in submitRequestResult, and turns it into a summary plus a list of display
 * sections held in Compose state. Each request gets an id from requestSeed, and only a reply whose
 * id equals pendingRequestId is applied, so late or repeated replies are dropped. Parsing accepts
 * either a wrapped envelope or a bare data object. Each knowledge group is mapped by its groupCode
 * into a typed section, while subject 2 pools every group into one math section. User actions
 * leave through onEvent as Back or PlayAudio events.
 */
package com.tortetra.zalretia.record.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.tortetra.zalretia.errnotebook.ErrNoteBookPoetryFormatter
import com.tortetra.zalretia.errnotebook.POETRY_AUTHOR_TYPE
import com.tortetra.zalretia.errnotebook.POETRY_SENTENCE_TYPE
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 练习详情页状态控制器。
 *
 * 宿主自行决定何时触发后端接口并把 JSON 回填进来；
 * 控制器只负责解析、映射并把分组后的详情数据输出给 UI。
 */
class ShareUiPracticeRecordDetailController(
    val kidId: String,
    val subject: Int,
    val sessionId: String,
    val title: String = "",
    private val onRequest: ((ShareUiPracticeRecordDetailRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiPracticeRecordDetailEvent) -> Unit)? = null
) {
    /**
     * Only the secondary constructors set these host font choices; the primary constructor leaves
     * them and their resolved counterparts null.
     */
    var fontFamily: ShareUiFontFamily? = null
        private set
    var hanZiFontFamily: ShareUiFontFamily? = null
        private set

    /**
     * The loading flags are Compose state so the UI recomposes. requestData raises one of
     * isInitialLoading and isRefreshing, finishRequest clears both, and refresh is ignored while
     * either is set.
     */
    var isInitialLoading by mutableStateOf(false)
        private set
    /**
     * Raised only when a load cannot start or fails while nothing is shown, so a failed refresh
     * over existing content keeps that content instead of showing an error state.
     */
    var isInitialLoadFailed by mutableStateOf(false)
        private set
    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * Stays null until the first successful reply, then is replaced whole on each later one.
     */
    internal var summary by mutableStateOf<PracticeRecordDetailSummaryUi?>(null)
        private set
    /**
     * Cleared and refilled by applyResponse, so a successful reply with no mappable groups leaves
     * it empty.
     */
    internal val displaySections = mutableStateListOf<PracticeRecordDetailSectionUi>()
    internal var resolvedFontFamily: FontFamily? = null
        private set
    internal var resolvedHanZiFontFamily: FontFamily? = null
        private set

    /**
     * requestJson encodes the outgoing body and encoderJson re-encodes each mistake item into
     * rawJson. With encodeDefaults off, properties left at their default values are omitted from
     * the encoded text.
     */
    private val requestJson = Json {
        encodeDefaults = false
    }
    private val encoderJson = Json {
        encodeDefaults = false
    }
    /**
     * Decodes replies and sessionItem strings, skipping keys the models do not declare instead of
     * failing.
     */
    private val responseJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * Next request id, starting at 1 and incremented once per request sent.
     */
    private var requestSeed by mutableLongStateOf(1L)
    /**
     * Id of the only reply still accepted. It is null when no request is outstanding and once that
     * reply has been taken.
     */
    private var pendingRequestId: Long? = null

    /**
     * Delegates with an empty title. The primary init block has already sent the first request
     * before this body runs, so the fonts are assigned after that request.
     */
    constructor(
        kidId: String,
        subject: Int,
        sessionId: String,
        fontFamily: ShareUiFontFamily?,
        hanZiFontFamily: ShareUiFontFamily? = null,
        onRequest: ((ShareUiPracticeRecordDetailRequest) -> Unit)? = null,
        onEvent: ((ShareUiPracticeRecordDetailEvent) -> Unit)? = null
    ) : this(
        kidId = kidId,
        subject = subject,
        sessionId = sessionId,
        title = "",
        onRequest = onRequest,
        onEvent = onEvent
    ) {
        this.fontFamily = fontFamily
        this.hanZiFontFamily = hanZiFontFamily
        this.resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
        this.resolvedHanZiFontFamily = resolveShareUiFontFamily(hanZiFontFamily)
    }

    /**
     * The named parameters pageTitle, kaiTiFontFamily, requestHandler and eventHandler map onto
     * title, hanZiFontFamily, onRequest and onEvent; the init block has likewise already run
     * before the fonts are set here.
     */
    constructor(
        kidId: String,
        subject: Int,
        sessionId: String,
        pageTitle: String,
        fontFamily: ShareUiFontFamily?,
        kaiTiFontFamily: ShareUiFontFamily? = null,
        requestHandler: ((ShareUiPracticeRecordDetailRequest) -> Unit)? = null,
        eventHandler: ((ShareUiPracticeRecordDetailEvent) -> Unit)? = null
    ) : this(
        kidId = kidId,
        subject = subject,
        sessionId = sessionId,
        title = pageTitle,
        onRequest = requestHandler,
        onEvent = eventHandler
    ) {
        this.fontFamily = fontFamily
        this.hanZiFontFamily = kaiTiFontFamily
        this.resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
        this.resolvedHanZiFontFamily = resolveShareUiFontFamily(kaiTiFontFamily)
    }

    /**
     * Every construction sends the initial request at once, so onRequest can be called before the
     * constructor returns.
     */
    init {
        requestInitialData()
    }

    fun requestInitialData() {
        requestData(isInitialLoad = true)
    }

    /**
     * Skipped while a load is in progress, so a refresh never replaces the pending id of an
     * outstanding request.
     */
    fun refresh() {
        if (isInitialLoading || isRefreshing) {
            return
        }
        requestData(isInitialLoad = false)
    }

    /**
     * Host entry point for a reply. The type and requestId must match the outstanding request;
     * anything else, including a second reply with the same id, returns without touching state.
     */
    fun submitRequestResult(
        type: ShareUiPracticeRecordDetailRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean
    ) {
        if (type != ShareUiPracticeRecordDetailRequestType.Detail ||
            pendingRequestId != requestId
        ) {
            return
        }
        // Cleared before parsing, so this id cannot be applied twice even when the reply turns out
        // to be a failure.
        pendingRequestId = null
        if (!success) {
            handleRequestFailure()
            return
        }

        // parseResponseData returns null both for undecodable JSON and for an envelope that
        // reports failure, so both end as a failed request.
        val data = parseResponseData(jsonString) ?: run {
            handleRequestFailure()
            return
        }
        applyResponse(data)
        finishRequest()
    }

    fun onBackClick() {
        onEvent?.invoke(
            ShareUiPracticeRecordDetailEvent(type = ShareUiPracticeRecordDetailEventType.Back)
        )
    }

    /**
     * Drops the click when both audio identifiers are blank; otherwise passes them to the host
     * unchanged, along with the item's raw JSON.
     */
    fun onPlayAudioClick(
        speechKey: String,
        speechUrl: String,
        itemJson: String
    ) {
        if (speechKey.isBlank() && speechUrl.isBlank()) {
            return
        }
        onEvent?.invoke(
            ShareUiPracticeRecordDetailEvent(
                type = ShareUiPracticeRecordDetailEventType.PlayAudio,
                speechKey = speechKey,
                speechUrl = speechUrl,
                itemJson = itemJson
            )
        )
    }

    private fun requestData(isInitialLoad: Boolean) {
        // With a blank kid or session id, or a subject of 0 or below, no request is sent. Loading
        // flags are cleared, and the failure flag is set only if no section is currently shown.
        if (kidId.isBlank() || sessionId.isBlank() || subject <= 0) {
            isInitialLoading = false
            isRefreshing = false
            isInitialLoadFailed = displaySections.isEmpty()
            return
        }

        // Dropping the old id here means the reply to any earlier request is ignored from now on.
        pendingRequestId = null
        if (isInitialLoad) {
            isInitialLoading = true
            isInitialLoadFailed = false
        } else {
            isRefreshing = true
            isInitialLoadFailed = false
        }

        // Post-increment: the first request gets id 1 and requestSeed becomes 2.
        val requestId = requestSeed++
        pendingRequestId = requestId
        // payloadJson repeats kidId, subject and sessionId as a JSON body next to the plain
        // fields. The host answers by calling submitRequestResult with this requestId.
        onRequest?.invoke(
            ShareUiPracticeRecordDetailRequest(
                type = ShareUiPracticeRecordDetailRequestType.Detail,
                requestId = requestId,
                kidId = kidId,
                subject = subject,
                sessionId = sessionId,
                payloadJson = requestJson.encodeToString(
                    PracticeRecordDetailRequestBody(
                        kidId = kidId,
                        subject = subject,
                        sessionId = sessionId
                    )
                )
            )
        )
    }

    private fun applyResponse(data: PracticeRecordDetailResponseData) {
        // Null or negative counts become 0; for example, a wrongCount of -3 is shown as 0.
        summary = PracticeRecordDetailSummaryUi(
            totalCount = (data.totalCount ?: 0).coerceAtLeast(0),
            wrongCount = (data.wrongCount ?: 0).coerceAtLeast(0),
            durationMillis = (data.duration ?: 0L).coerceAtLeast(0L)
        )
        // Subject 2 yields at most one combined math section. Every other subject gets one section
        // per knowledge group that maps to something visible.
        val sections = if (subject == 2) {
            listOfNotNull(mapMathSection(data))
        } else {
            data.knowledgeGroupList.orEmpty().mapNotNull(::mapGroup)
        }
        // Content is replaced, not merged, so a refresh drops sections that are absent from the
        // new reply.
        displaySections.clear()
        displaySections.addAll(sections)
        isInitialLoadFailed = false
    }

    private fun finishRequest() {
        isInitialLoading = false
        isRefreshing = false
    }

    /**
     * Existing content survives a failure. The error state appears only when there is neither a
     * summary nor any section.
     */
    private fun handleRequestFailure() {
        finishRequest()
        if (summary == null && displaySections.isEmpty()) {
            isInitialLoadFailed = true
        }
    }

    /**
     * Tries the envelope shape first and falls back to decoding the same text as bare response
     * data.
     */
    private fun parseResponseData(json: String): PracticeRecordDetailResponseData? {
        val envelope = runCatching {
            responseJson.decodeFromString<PracticeRecordDetailApiEnvelope>(json)
        }.getOrNull()

        // The text counts as an envelope only if it decodes and carries data, success, code or a
        // non-blank msg. A body with none of these, such as bare response data, is decoded a
        // second time as PracticeRecordDetailResponseData.
        if (envelope != null &&
            (
                envelope.data != null ||
                    envelope.success != null ||
                    envelope.code != null ||
                    (envelope.msg?.isNotBlank() == true)
            )
        ) {
            // success false, or any code other than 200, is a failure. Otherwise data is returned
            // even when it is null, which the caller also treats as failure.
            if (envelope.success == false || (envelope.code != null && envelope.code != 200)) {
                return null
            }
            return envelope.data
        }

        return runCatching {
            responseJson.decodeFromString<PracticeRecordDetailResponseData>(json)
        }.getOrNull()
    }

    private fun mapGroup(group: PracticeRecordDetailKnowledgeGroup): PracticeRecordDetailSectionUi? {
        val groupCode = group.groupCode.orEmpty().trim()
        val groupName = group.groupName.orEmpty().trim()
        // Groups with a blank code or name are dropped before any items are mapped.
        if (groupCode.isBlank() || groupName.isBlank()) {
            return null
        }

        // Missing counts are derived from one another. With totalCount 10, mistakeCount 3 and no
        // correctCount, correct is 7. With no totalCount, total is mistakeCount plus correct. A
        // total of 2 with 5 mistakes gives 0 correct, not -3.
        val correctCount = group.correctCount
            ?: ((group.totalCount ?: 0) - (group.mistakeCount ?: 0)).coerceAtLeast(0)
        val totalCount = group.totalCount ?: ((group.mistakeCount ?: 0) + correctCount).coerceAtLeast(0)
        // The key joins the code with groupId, or with the name when groupId is null, for example
        // EN_WORD_GROUP_17.
        val sectionId = "${groupCode}_${group.groupId ?: groupName}"

        // groupCode picks the section type and item mapper. Unknown codes fall back to Generic,
        // whose mapper keeps every item.
        val section = when (groupCode) {
            "EN_DICTATION_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.EnglishSpelling,
                items = group.mistakes.orEmpty().mapNotNull(::mapEnglishWordItem)
            )

            "EN_WORD_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.EnglishTranslate,
                items = group.mistakes.orEmpty().mapNotNull(::mapEnglishWordItem)
            )

            "EN_GRAMMAR_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.EnglishGrammar,
                grammarSections = group.subGroups.orEmpty().mapIndexedNotNull { index, subGroup ->
                    mapEnglishGrammarSection(sectionId, index, subGroup)
                }.ifEmpty {
                    // When no subgroup yields a grammar section, the group's own mistakes are
                    // wrapped as a single subgroup named after the group, using the group-level
                    // counts.
                    listOfNotNull(
                        mapEnglishGrammarSection(
                            sectionId,
                            0,
                            PracticeRecordDetailSubGroup(
                                subTypeName = groupName,
                                mistakes = group.mistakes,
                                correctCount = correctCount,
                                totalCount = totalCount
                            )
                        )
                    )
                }
            )

            "CN_DICTATION_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.ChineseDictation,
                items = group.mistakes.orEmpty().mapNotNull(::mapChineseDictationItem)
            )

            "CN_POETRY_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.ChinesePoetry,
                items = mapChinesePoetryItems(group.mistakes.orEmpty())
            )

            "CN_PINYIN_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.ChinesePinYin,
                items = buildList {
                    // The group's own mistakes come first, then each subgroup's in list order,
                    // flattened into one list.
                    group.mistakes.orEmpty().mapNotNullTo(this, ::mapChinesePinYinItem)
                    group.subGroups.orEmpty().forEach { subGroup ->
                        subGroup.mistakes.orEmpty().mapNotNullTo(this, ::mapChinesePinYinItem)
                    }
                }
            )

            "CN_BASIC_GROUP" -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.ChineseBase,
                items = buildList {
                    // Top-level items use only their own subType. Subgroup items fall back to the
                    // subgroup's subType when they carry none.
                    group.mistakes.orEmpty().mapNotNullTo(this) { mapChineseBaseItem(it) }
                    group.subGroups.orEmpty().forEach { subGroup ->
                        subGroup.mistakes.orEmpty().mapNotNullTo(this) {
                            mapChineseBaseItem(it, subGroup.subType)
                        }
                    }
                }
            )

            else -> PracticeRecordDetailSectionUi(
                key = sectionId,
                title = groupName,
                correctCount = correctCount,
                totalCount = totalCount,
                type = PracticeRecordDetailSectionType.Generic,
                items = group.mistakes.orEmpty().map(::mapGenericItem)
            )
        }

        // A section with nothing to list is dropped, so a group that has counts but no displayable
        // mistakes does not appear.
        return if (section.items.isNullOrEmpty() && section.grammarSections.isNullOrEmpty()) {
            null
        } else {
            section
        }
    }

    /**
     * The question prefers the decoded sessionItem target and falls back to problemContent; items
     * with neither are skipped. Only the first kid answer is shown.
     */
    private fun mapEnglishWordItem(item: PracticeRecordDetailMistakeItem): PracticeRecordDetailEnglishWordItemUi? {
        val sessionItem = parseSessionItem(item.sessionItem)
        val question = sessionItem?.target.orEmpty().ifBlank { item.problemContent.orEmpty() }
        if (question.isBlank()) {
            return null
        }
        val rawItemJson = encoderJson.encodeToString(item)
        return PracticeRecordDetailEnglishWordItemUi(
            word = question,
            translation = sessionItem?.translation.orEmpty().ifBlank { item.displayText.orEmpty() },
            userAnswer = item.kidAnswer.orEmpty().firstOrNull().orEmpty(),
            ptype = resolvedQuestionType(item),
            speechKey = sessionItem?.speechKey.orEmpty(),
            speechUrl = sessionItem?.speechUrl.orEmpty(),
            status = resolvedStatus(item),
            rawJson = rawItemJson
        )
    }

    /**
     * Each item prefers sessionItem fields and falls back to the item's own. Answers fall back
     * only when the sessionItem list is empty, not when it holds blank entries.
     */
    private fun mapEnglishGrammarSection(
        groupKey: String,
        index: Int,
        subGroup: PracticeRecordDetailSubGroup
    ): PracticeRecordDetailGrammarSectionUi? {
        val subTypeName = subGroup.subTypeName.orEmpty().trim()
        val items = subGroup.mistakes.orEmpty().mapNotNull { item ->
            val sessionItem = parseSessionItem(item.sessionItem)
            val question = sessionItem?.content.orEmpty().ifBlank { item.content.orEmpty() }
            if (question.isBlank()) {
                return@mapNotNull null
            }
            PracticeRecordDetailEnglishGrammarItemUi(
                content = question,
                answers = sessionItem?.answers.orEmpty().ifEmpty { item.answers.orEmpty() },
                kidAnswers = item.kidAnswer.orEmpty(),
                translation = sessionItem?.translation.orEmpty(),
                explanation = sessionItem?.explanation.orEmpty().ifBlank { item.explanation.orEmpty() },
                status = resolvedStatus(item),
                rawJson = encoderJson.encodeToString(item)
            )
        }
        // A grammar section needs both a name and at least one item.
        if (subTypeName.isBlank() || items.isEmpty()) {
            return null
        }

        // Counts are derived the same way as in mapGroup.
        val correctCount = subGroup.correctCount
            ?: ((subGroup.totalCount ?: 0) - (subGroup.mistakeCount ?: 0)).coerceAtLeast(0)
        val totalCount = subGroup.totalCount
            ?: ((subGroup.mistakeCount ?: 0) + correctCount).coerceAtLeast(0)

        // index is the subgroup's position in the original list, so keys can skip numbers where
        // subgroups were dropped; the first subgroup of EN_GRAMMAR_GROUP_5 gets
        // EN_GRAMMAR_GROUP_5_0.
        return PracticeRecordDetailGrammarSectionUi(
            key = "${groupKey}_$index",
            title = subTypeName,
            correctCount = correctCount,
            totalCount = totalCount,
            items = items
        )
    }

    private fun mapChineseDictationItem(item: PracticeRecordDetailMistakeItem): PracticeRecordDetailChineseDictationItemUi? {
        val sessionItem = parseSessionItem(item.sessionItem)
        val question = sessionItem?.target.orEmpty().ifBlank { item.problemContent.orEmpty() }
        if (question.isBlank()) {
            return null
        }
        // Pinyin parts come from displayText split on whitespace. Only if that yields nothing is
        // the decoded sessionItem pinyin split instead.
        val displayParts = splitToDisplayParts(item.displayText.orEmpty())
            .ifEmpty { splitToDisplayParts(sessionItem?.pinyin.orEmpty()) }
        // charStatuses is capped at the question's String.length, one entry per char.
        return PracticeRecordDetailChineseDictationItemUi(
            question = question,
            pinyinList = displayParts,
            kidAnswers = item.kidAnswer.orEmpty(),
            charStatuses = splitCharStatuses(item.charStatus, question.length),
            status = resolvedStatus(item),
            rawJson = encoderJson.encodeToString(item)
        )
    }

    /**
     * Poetry text is parsed by ErrNoteBookPoetryFormatter. When that yields null, problemContent
     * becomes the title and there are no lines; items left with no title and no lines are skipped.
     */
    private fun mapChinesePoetryItems(items: List<PracticeRecordDetailMistakeItem>): List<PracticeRecordDetailChinesePoetryItemUi> {
        return items.mapNotNull { item ->
            val parsed = ErrNoteBookPoetryFormatter.parse(item.displayText.orEmpty())
            val title = parsed?.title ?: item.problemContent.orEmpty()
            val lines = parsed?.lines.orEmpty()
            if (title.isBlank() && lines.isEmpty()) {
                return@mapNotNull null
            }
            PracticeRecordDetailChinesePoetryItemUi(
                title = title,
                authorLine = parsed?.authorLine.orEmpty(),
                lines = lines,
                tag = resolvedPoetryTag(item),
                status = resolvedStatus(item),
                rawJson = encoderJson.encodeToString(item)
            )
        }
    }

    /**
     * Only problemContent is used for the question; sessionItem is not decoded here.
     */
    private fun mapChinesePinYinItem(item: PracticeRecordDetailMistakeItem): PracticeRecordDetailChinesePinYinItemUi? {
        val question = item.problemContent.orEmpty()
        if (question.isBlank()) {
            return null
        }
        return PracticeRecordDetailChinesePinYinItemUi(
            problemContent = question,
            answers = item.answers.orEmpty(),
            kidAnswers = item.kidAnswer.orEmpty(),
            status = resolvedStatus(item),
            rawJson = encoderJson.encodeToString(item)
        )
    }

    /**
     * fallbackSubType is used only when the item has no subType of its own.
     */
    private fun mapChineseBaseItem(
        item: PracticeRecordDetailMistakeItem,
        fallbackSubType: String? = null
    ): PracticeRecordDetailChineseBaseItemUi? {
        val sessionItem = parseSessionItem(item.sessionItem)
        val question = sessionItem?.target.orEmpty().ifBlank { item.problemContent.orEmpty() }
        if (question.isBlank()) {
            return null
        }
        return PracticeRecordDetailChineseBaseItemUi(
            title = question,
            problemTag = item.problemTag.orEmpty(),
            typeLabel = chineseBaseTypeLabel(
                questionType = resolvedQuestionType(item),
                subType = item.subType ?: fallbackSubType
            ),
            status = resolvedStatus(item),
            rawJson = encoderJson.encodeToString(item)
        )
    }

    /**
     * Never drops an item, so the question can end up blank. The answer prefers the first
     * sessionItem answer; otherwise all item answers are joined, so ["a","b"] gives "a / b".
     */
    private fun mapGenericItem(item: PracticeRecordDetailMistakeItem): PracticeRecordDetailGenericItemUi {
        val sessionItem = parseSessionItem(item.sessionItem)
        return PracticeRecordDetailGenericItemUi(
            question = sessionItem?.content.orEmpty()
                .ifBlank { item.content.orEmpty() }
                .ifBlank { item.problemContent.orEmpty() },
            answer = sessionItem?.answers.orEmpty().firstOrNull().orEmpty()
                .ifBlank { item.answers.orEmpty().joinToString(" / ") },
            userAnswer = item.kidAnswer.orEmpty().joinToString(" / "),
            status = resolvedStatus(item),
            rawJson = encoderJson.encodeToString(item)
        )
    }

    /**
     * Mistakes from every group and subgroup are pooled, whatever their groupCode.
     */
    private fun mapMathSection(data: PracticeRecordDetailResponseData): PracticeRecordDetailSectionUi? {
        val items = data.knowledgeGroupList.orEmpty()
            .flatMap { group -> group.mistakes.orEmpty() + group.subGroups.orEmpty().flatMap { it.mistakes.orEmpty() } }
            .mapNotNull(::mapMathItem)
        if (items.isEmpty()) {
            return null
        }
        // The total is never below the item count: a totalCount of 3 with 5 items becomes 5. When
        // wrongCount is absent, items with status 2 are counted instead, and correct is total
        // minus wrong, floored at 0.
        val totalCount = (data.totalCount ?: items.size).coerceAtLeast(items.size)
        val wrongCount = (data.wrongCount ?: items.count { it.status == 2 }).coerceAtLeast(0)
        return PracticeRecordDetailSectionUi(
            key = "math_all",
            title = "",
            correctCount = (totalCount - wrongCount).coerceAtLeast(0),
            totalCount = totalCount,
            type = PracticeRecordDetailSectionType.Math,
            items = items
        )
    }

    /**
     * The question prefers displayText, then problemContent, then content; an item blank in all
     * three is skipped.
     */
    private fun mapMathItem(item: PracticeRecordDetailMistakeItem): PracticeRecordDetailMathItemUi? {
        val question = item.displayText.orEmpty()
            .ifBlank { item.problemContent.orEmpty() }
            .ifBlank { item.content.orEmpty() }
        if (question.isBlank()) {
            return null
        }
        return PracticeRecordDetailMathItemUi(
            question = question,
            answers = item.answers.orEmpty(),
            kidAnswers = item.kidAnswer.orEmpty(),
            status = resolvedStatus(item),
            rawJson = encoderJson.encodeToString(item)
        )
    }

    /**
     * Blank and undecodable sessionItem strings both give null, so callers fall back to the item's
     * own fields.
     */
    private fun parseSessionItem(sessionItem: String?): PracticeRecordDetailSessionItem? {
        if (sessionItem.isNullOrBlank()) {
            return null
        }
        return runCatching {
            responseJson.decodeFromString<PracticeRecordDetailSessionItem>(sessionItem)
        }.getOrNull()
    }

    /**
     * Values other than 1 and 2, including null, collapse to 0.
     */
    private fun resolvedStatus(item: PracticeRecordDetailMistakeItem): Int {
        return when (item.status ?: 0) {
            2 -> 2
            1 -> 1
            else -> 0
        }
    }

    /**
     * Takes the first non-null of ptype, pType and the decoded sessionItem's ptype, else 0. It
     * decodes sessionItem again on its own.
     */
    private fun resolvedQuestionType(item: PracticeRecordDetailMistakeItem): Int {
        return item.ptype ?: item.pType ?: parseSessionItem(item.sessionItem)?.ptype ?: 0
    }

    /**
     * A tag is produced only for status 2 on the two poetry question types; every other case gives
     * an empty string.
     */
    private fun resolvedPoetryTag(item: PracticeRecordDetailMistakeItem): String {
        return when (resolvedQuestionType(item)) {
            POETRY_SENTENCE_TYPE -> if (resolvedStatus(item) == 2) "错句" else ""
            POETRY_AUTHOR_TYPE -> if (resolvedStatus(item) == 2) "作者朝代错" else ""
            else -> ""
        }
    }

    private fun chineseBaseTypeLabel(
        questionType: Int,
        subType: String?
    ): String {
        // The checks run top to bottom, so the first line whose question type or subType matches
        // wins, and anything unmatched gets the last label.
        return when {
            questionType == 103 || subType == "CN_PINYIN_GROUP" -> "拼音"
            questionType == 141 || subType == "CN_STROKE" -> "笔画"
            questionType == 142 || subType == "CN_RADICAL" -> "部首"
            else -> "基础"
        }
    }

    /**
     * Splits on runs of whitespace and drops empty pieces, so "  ni   hao " gives [ni, hao] and a
     * blank string gives an empty list.
     */
    private fun splitToDisplayParts(text: String): List<String> {
        return text.trim()
            .split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Parses comma-separated integers, and tokens that are not numbers become 0. Entries beyond
     * expectedSize are cut, but a shorter list is returned as is: "1, x,2,1" with size 3 gives [1,
     * 0, 2].
     */
    private fun splitCharStatuses(value: String?, expectedSize: Int): List<Int> {
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        val parsed = value.split(',').map { token ->
            token.trim().toIntOrNull() ?: 0
        }
        if (expectedSize > 0 && parsed.size > expectedSize) {
            return parsed.take(expectedSize)
        }
        return parsed
    }
}
