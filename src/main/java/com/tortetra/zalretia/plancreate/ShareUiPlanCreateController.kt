/*
 * Drives a three-step plan-creation flow for one error-notebook category: Step1 picks the practice
 * range and its filters, Step2 previews and tunes the schedule, and Step3 shows the created plan.
 * The controller does no I/O itself. It hands typed requests with hand-built JSON payloads to
 * onRequest, and the host sends each answer back through submitRequestResult or
 * submitRequestFailed with the same requestId. Every real selection change starts a new refresh
 * batch under a fresh selection version, so answers from superseded batches are dropped. Accepted
 * answers rebuild option groups from server data and chain follow-up requests, while navigation
 * and toasts go out through onEvent.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.tortetra.zalretia.errnotebook.ErrNoteBookApiResponse
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.errnotebook.UnitOptionsResData
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * category fixes the flow for the controller's lifetime: Math leaves the textbook out of payloads
 * and snapshots, and it filters high-error items through the error-rate group. initialPlanType is
 * passed through resolveInitialPlanType together with category. With a null onRequest nothing is
 * ever sent, so nextStep on Step2 does nothing. A null onEvent silences navigation events and
 * toasts.
 */
class ShareUiPlanCreateController(
    val category: ShareUiErrNotebookCategory,
    initialPlanType: ShareUiPlanCreatePlanType? = null,
    private val onRequest: ((ShareUiPlanCreateRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiPlanCreateEvent) -> Unit)? = null,
) {
    /**
     * Set only by the secondary constructor; with the primary constructor both this and
     * resolvedFontFamily stay null.
     */
    var fontFamily: ShareUiFontFamily? = null
        private set
    internal var resolvedFontFamily: FontFamily? = null
        private set

    /**
     * Delegates to the primary constructor, so all property initializers below have already run
     * when this body sets the font.
     */
    constructor(
        categoryType: ShareUiErrNotebookCategory,
        planSubType: ShareUiPlanCreatePlanType?,
        fontFamily: ShareUiFontFamily?,
        onRequest: ((ShareUiPlanCreateRequest) -> Unit)? = null,
        onEvent: ((ShareUiPlanCreateEvent) -> Unit)? = null,
    ) : this(categoryType, planSubType, onRequest, onEvent) {
        this.fontFamily = fontFamily
        // Resolved once here; fontFamily has a private setter and nothing else in the class
        // assigns it, so the two stay consistent.
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
    }

    /**
     * isLenient accepts relaxed JSON such as unquoted strings. Unknown keys are ignored: the server's
     * envelope carries more than success/code/msg/data (serverDate, extra), and a bare payload then
     * decodes as an envelope with every field null, which submitRequestResult passes on to the
     * bare-payload attempt.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }

    /**
     * Both change only inside goToStep. previousStep is the step last left, not the step before in
     * order: going back from Step3 to Step2 makes previousStep Step3.
     */
    var currentStep by mutableStateOf(ShareUiPlanCreateStep.Step1)
        private set
    var previousStep by mutableStateOf(ShareUiPlanCreateStep.Step1)
        private set

    /**
     * Also decides which request requestInitialData sends first and which filters
     * selectionSnapshot records.
     */
    var selectedPlanType by mutableStateOf(resolveInitialPlanType(category, initialPlanType))
        private set
    /**
     * Default keys must match option ids in their groups for snapshots to resolve names and hints.
     * When a server group later drops the selected id, the apply*Group helpers fall back to the
     * first offered id. "15" becomes range value 1 in payloads.
     */
    var selectedMistakeTimePeriodKey by mutableStateOf("15")
        private set
    var selectedWrongCountKey by mutableStateOf("0")
        private set
    var selectedErrorRateKey by mutableStateOf("0")
        private set
    /**
     * Key into textbookOptions, not a textbook id; key 0 is the built-in first entry, whose
     * textbookId is empty. onTextbookSelected and applyTextbookOptions keep it in step with
     * currentTextbookId.
     */
    private var selectedTextbookKey by mutableStateOf(0)
    var selectedDailyPracticeKey by mutableStateOf("20")
        private set
    var selectedCycleCountKey by mutableStateOf("3")
        private set
    /**
     * Holds knowledge group ids (groupCode values). Each accepted knowledge response replaces the
     * list with every offered id, and knowledgeGroupKpCodes turns these ids into the kp codes used
     * by payloads and by the Step2Preview eligibility check.
     */
    internal val selectedKnowledgeTypeIds = mutableStateListOf<String>()

    /**
     * Day ids in selection order, starting with all seven. togglePracticeDateOption refuses to
     * remove the last one, so payloads carry at least one practice day.
     */
    internal val selectedPracticeDateIds = mutableStateListOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

    /**
     * Dropdown entries for non-Math flows; applyTextbookOptions rebuilds the list and re-adds the
     * key-0 entry first.
     */
    internal val textbookOptions = mutableStateListOf(
        ShareUiPlanCreateDropdownOption(0, "全部教材", ""),
    )
    /**
     * Server-driven groups start from built-in defaults and are swapped whole by the apply*
     * helpers when answers are accepted. The private setters keep selection reconciliation in the
     * same place as the group change.
     */
    internal var knowledgeTypeGroup by mutableStateOf(defaultKnowledgeTypeGroup())
        private set
    internal var wrongCountGroup by mutableStateOf(defaultWrongCountGroup())
        private set
    internal var errorRateGroup by mutableStateOf(defaultErrorRateGroup())
        private set
    internal var dailyPracticeGroup by mutableStateOf(defaultDailyPracticeGroup())
        private set
    /**
     * Summary for Step2. It is replaced whenever an accepted preview carries a brief, with missing
     * numbers read as 0 and missing text as empty.
     */
    internal var planBrief by mutableStateOf(defaultPlanBrief())
        private set

    /**
     * Option ids are the plan-type enum names. This lets selectPracticeRangeOption map an id back
     * to the enum, and it lets selectionSnapshot record selectedPlanType.name against this group.
     */
    internal val practiceRangeGroup = ShareUiPlanCreateGroup(
        id = "practice_range",
        name = "practice_range",
        options = listOf(
            ShareUiPlanCreateGroupOption(ShareUiPlanCreatePlanType.HighRateErr.name, ShareUiPlanCreatePlanType.HighRateErr.name, null),
            ShareUiPlanCreateGroupOption(ShareUiPlanCreatePlanType.Weak.name, ShareUiPlanCreatePlanType.Weak.name, null),
        ),
        isMultiple = false,
    )
    /**
     * selectedMistakeRangeValue maps these ids to payload range values 1, 2 and 3.
     */
    internal val mistakeTimePeriodGroup = ShareUiPlanCreateGroup(
        id = "mistake_time_period",
        name = "mistake_time_period",
        options = listOf(
            ShareUiPlanCreateGroupOption("15", "15", null),
            ShareUiPlanCreateGroupOption("30", "30", null),
            ShareUiPlanCreateGroupOption("semester", "semester", null),
        ),
        isMultiple = false,
    )
    /**
     * selectedCycleCount parses these ids directly into the cycles payload field.
     */
    internal val cycleCountGroup = ShareUiPlanCreateGroup(
        id = "cycle_count",
        name = "cycle_count",
        options = listOf(
            ShareUiPlanCreateGroupOption("3", "3", null),
            ShareUiPlanCreateGroupOption("2", "2", null),
            ShareUiPlanCreateGroupOption("1", "1", null),
        ),
        isMultiple = false,
    )
    /**
     * Multiple choice; selectedPracticeDays maps mon to 1 through sun to 7.
     */
    internal val practiceDateGroup = ShareUiPlanCreateGroup(
        id = "practice_date",
        name = "practice_date",
        options = listOf(
            ShareUiPlanCreateGroupOption("mon", "mon", null),
            ShareUiPlanCreateGroupOption("tue", "tue", null),
            ShareUiPlanCreateGroupOption("wed", "wed", null),
            ShareUiPlanCreateGroupOption("thu", "thu", null),
            ShareUiPlanCreateGroupOption("fri", "fri", null),
            ShareUiPlanCreateGroupOption("sat", "sat", null),
            ShareUiPlanCreateGroupOption("sun", "sun", null),
        ),
        isMultiple = true,
    )

    /**
     * Math flows drop textbook handling and use the error-rate group instead of the wrong-count
     * group as the high-error filter.
     */
    internal val isMathFlow: Boolean
        get() = category == ShareUiErrNotebookCategory.Math

    /**
     * Refresh and create requests draw ids from this one counter, so an id never repeats within a
     * controller. It starts at 1, which leaves 0 free to mean that no create request is pending.
     */
    private var requestSeed by mutableLongStateOf(1L)
    /**
     * selectionVersionSeed hands out versions to new batches; the postfix increment makes the
     * first automatic version 1. activeSelectionVersion is the version whose answers may still be
     * applied, and 0 means no batch has started yet.
     */
    private var selectionVersionSeed by mutableLongStateOf(1L)
    private var activeSelectionVersion by mutableLongStateOf(0L)
    /**
     * The refresh in progress: types still awaiting an answer and types that failed. It stays set
     * after a failure so retryCurrentRefresh can find it; a batch that finishes without failures
     * is cleared.
     */
    private var activeRefreshBatch: PlanCreateRefreshBatch? = null
    /**
     * Last issued refresh request per type, with its id and version. An answer is applied only
     * while its entry is still here. Starting a new batch clears the map, which drops every older
     * in-flight answer.
     */
    private val latestRequests = mutableMapOf<ShareUiPlanCreateRequestType, PlanCreatePendingRequest>()
    /**
     * Textbook id sent in non-Math payloads; empty means the key-0 entry.
     */
    private var currentTextbookId by mutableStateOf("")
    /**
     * Id returned by the create request, sent back as the ViewTask event payload.
     */
    private var createdPlanId by mutableStateOf("")
    /**
     * Id of the create request in flight, or 0. Create requests are tracked here rather than in
     * latestRequests, so starting a refresh batch does not supersede them.
     */
    private var pendingCreateRequestId by mutableLongStateOf(0L)
    /**
     * Per-option kp codes from the last accepted answer of each kind, keyed by option id. Each map
     * is cleared and refilled together with its group.
     */
    private val knowledgeGroupKpCodes = mutableMapOf<String, List<String>>()
    private val wrongCountKpCodes = mutableMapOf<String, List<String>>()
    private val errorRateKpCodes = mutableMapOf<String, List<String>>()

    /**
     * Refresh and create status for the UI. A failed refresh blocks navigation through
     * isCurrentSelectionReady until retryCurrentRefresh or a new selection starts a fresh batch.
     */
    var isRefreshPending by mutableStateOf(false)
        private set
    var isRefreshFailed by mutableStateOf(false)
        private set
    var isCreatePending by mutableStateOf(false)
        private set
    var isCreateFailed by mutableStateOf(false)
        private set

    internal fun selectedTextbookKeyValue(): Int = selectedTextbookKey
    /**
     * Step navigation is blocked while a refresh is in flight or has failed, and while a plan is
     * being created.
     */
    fun isCurrentSelectionReady(): Boolean = !isRefreshPending && !isRefreshFailed && !isCreatePending
    /**
     * In Math, switching to HighRateErr asks only for wrong-count options and switching to Weak
     * asks for knowledge options. Outside Math every switch re-requests knowledge options, and
     * that answer then chains a wrong-count or preview request.
     */
    fun selectPlanType(planType: ShareUiPlanCreatePlanType) {
        if (selectedPlanType == planType) return
        val before = selectionSnapshot()
        selectedPlanType = planType
        dispatchRequestsForSelectionChange(
            before = before,
            refreshKnowledgeTypeOptions = !isMathFlow || planType == ShareUiPlanCreatePlanType.Weak,
            refreshWrongCountOptionsWhenHighRate = isMathFlow && planType == ShareUiPlanCreatePlanType.HighRateErr,
        )
    }

    /**
     * Unknown ids are ignored. A known id goes through selectPlanType, which ignores reselecting
     * the current type.
     */
    internal fun selectPracticeRangeOption(optionId: String) {
        val planType = ShareUiPlanCreatePlanType.entries.firstOrNull { it.name == optionId } ?: return
        selectPlanType(planType)
    }

    /**
     * Reselecting the current key does nothing. In non-Math flows the new key changes the snapshot
     * and triggers a knowledge request for the new textbook. Math leaves the textbook out of the
     * snapshot, so no request follows.
     */
    fun onTextbookSelected(key: Int) {
        if (selectedTextbookKey == key) return
        val before = selectionSnapshot()
        selectedTextbookKey = key
        // A key missing from textbookOptions leaves currentTextbookId empty, so payloads then
        // carry an empty textbookId.
        currentTextbookId = textbookOptions.firstOrNull { it.key == key }?.textbookId.orEmpty()
        dispatchRequestsForSelectionChange(before, refreshKnowledgeTypeOptions = true)
    }

    /**
     * The period appears in the snapshot only for HighRateErr, so changing it in a Weak flow sends
     * nothing. In HighRateErr it re-requests wrong-count options, because the period becomes the
     * range field of that payload.
     */
    internal fun selectMistakeTimePeriodOption(optionId: String) {
        if (mistakeTimePeriodGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        selectedMistakeTimePeriodKey = optionId
        dispatchRequestsForSelectionChange(
            before,
            refreshWrongCountOptionsWhenHighRate = selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr,
        )
    }

    /**
     * The wrong-count key is in the snapshot only in non-Math HighRateErr flows. There a change
     * sends a Step2Preview, provided the selected filter has kp codes.
     */
    internal fun selectWrongCountOption(optionId: String) {
        if (wrongCountGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        selectedWrongCountKey = optionId
        dispatchRequestsForSelectionChange(before)
    }

    /**
     * Error rate is in the snapshot only for Math HighRateErr; elsewhere a change is stored but
     * requests nothing.
     */
    internal fun selectErrorRateOption(optionId: String) {
        if (errorRateGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        selectedErrorRateKey = optionId
        dispatchRequestsForSelectionChange(before)
    }

    /**
     * Daily count and cycle count are always in the snapshot, so a real change asks for a new
     * Step2Preview. eligibleRequestTypes drops that preview when no kp codes are selected.
     */
    internal fun selectDailyPracticeOption(optionId: String) {
        if (dailyPracticeGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        selectedDailyPracticeKey = optionId
        dispatchRequestsForSelectionChange(before)
    }

    internal fun selectCycleCountOption(optionId: String) {
        if (cycleCountGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        selectedCycleCountKey = optionId
        dispatchRequestsForSelectionChange(before)
    }

    /**
     * Ids the current group does not offer are ignored. Outside Math in HighRateErr, the selected
     * groups become the groupCodes of the wrong-count request, so that list is refreshed; in Weak
     * a preview is requested. In Math HighRateErr the knowledge groups are not in the snapshot and
     * nothing is sent.
     */
    internal fun toggleKnowledgeTypeOption(optionId: String) {
        if (knowledgeTypeGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        if (optionId in selectedKnowledgeTypeIds) {
            selectedKnowledgeTypeIds.remove(optionId)
        } else {
            selectedKnowledgeTypeIds.add(optionId)
        }
        dispatchRequestsForSelectionChange(
            before,
            refreshWrongCountOptionsWhenHighRate = selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr,
        )
    }

    internal fun togglePracticeDateOption(optionId: String) {
        if (practiceDateGroup.options.orEmpty().none { it.id == optionId }) return
        val before = selectionSnapshot()
        if (optionId in selectedPracticeDateIds) {
            // The last remaining day cannot be removed; the call returns before any request.
            if (selectedPracticeDateIds.size == 1) return
            selectedPracticeDateIds.remove(optionId)
        } else {
            selectedPracticeDateIds.add(optionId)
        }
        dispatchRequestsForSelectionChange(before)
    }

    /**
     * Runs the primary action of each step: Step1 validates and moves on, Step2 sends the create
     * request and stays until completeCreatePlan, and Step3 emits ViewTask. Nothing happens while
     * isCurrentSelectionReady is false.
     */
    fun nextStep() {
        if (!isCurrentSelectionReady()) return
        when (currentStep) {
            ShareUiPlanCreateStep.Step1 -> {
                if (!canProceedFromStep1()) {
                    return
                }
                goToStep(ShareUiPlanCreateStep.Step2)
            }

            ShareUiPlanCreateStep.Step2 -> requestCreatePlan()
            ShareUiPlanCreateStep.Step3 -> onViewTaskClick()
        }
    }

    /**
     * The payload is the created plan id, which stays empty until a create succeeds.
     */
    fun onViewTaskClick() {
        onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.ViewTask, createdPlanId))
    }

    /**
     * On Step1, back leaves the flow through a Back event. On later steps it moves one step
     * earlier without sending any request.
     */
    fun onBackClick() {
        if (currentStep == ShareUiPlanCreateStep.Step1) {
            onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.Back))
            return
        }
        goToStep(previousOf(currentStep))
    }

    /**
     * Leaves the flow from any step, unlike onBackClick.
     */
    internal fun onPageBackClick() {
        onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.Back))
    }

    /**
     * Re-sends every type of the active batch that is still pending or has failed, under the same
     * selection version. requestBatch clears latestRequests and assigns new ids, so answers to the
     * earlier attempts are ignored. Example: pending Step2Preview and failed
     * Step1WrongCountOptions are both sent again.
     */
    fun retryCurrentRefresh() {
        val batch = activeRefreshBatch ?: return
        val retryTypes = (batch.pendingRequestTypes + batch.failedRequestTypes).toSet()
        if (retryTypes.isEmpty()) return
        batch.pendingRequestTypes.clear()
        batch.failedRequestTypes.clear()
        isRefreshPending = false
        isRefreshFailed = false
        requestBatch(retryTypes, batch.selectionVersion)
    }

    /**
     * Starts the first batch. Non-Math sends textbook and knowledge options together, so the
     * textbook answer may restart the knowledge request. Math HighRateErr sends only wrong-count
     * options, and other Math flows send knowledge options.
     */
    fun requestInitialData() {
        val requestTypes = linkedSetOf<ShareUiPlanCreateRequestType>()
        if (!isMathFlow) {
            requestTypes += ShareUiPlanCreateRequestType.TextbookOptions
        }
        requestTypes += initialStep1RequestType()
        requestBatch(requestTypes)
    }

    /**
     * Entry point for every answer the host received. type picks the decoder, and requestId ties
     * the answer to the request that produced it. The decoded data goes to the matching update
     * method or to completeCreatePlan, and each of these drops answers that are no longer current.
     */
    fun submitRequestResult(
        type: ShareUiPlanCreateRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean,
    ) {
        // The host reported a failure, so the body is not decoded.
        if (!success) {
            submitRequestFailed(requestId)
            return
        }
        // Each result may arrive wrapped in an API envelope or as the bare payload.
        when (type) {
            ShareUiPlanCreateRequestType.TextbookOptions -> {
                // A body decoded as an envelope counts as one only when at least one envelope
                // field is set. "{}", or a payload that decodes with every field null, falls
                // through to the bare-payload decode.
                val envelope = runCatching {
                    json.decodeFromString(
                        ErrNoteBookApiResponse.serializer(ListSerializer(UnitOptionsResData.serializer())),
                        jsonString,
                    )
                }.getOrNull()?.takeIf { response ->
                    response.data != null || response.success != null || response.code != null || !response.msg.isNullOrBlank()
                }
                val data = if (envelope != null) {
                    // Example: success false, code 500 and msg x form a valid envelope whose data
                    // is discarded, so the request counts as failed. An envelope with code 200 and
                    // a data list yields the list. A null success or a null code counts as
                    // passing.
                    envelope.data.takeIf { envelope.success != false && (envelope.code == null || envelope.code == 200) }
                } else {
                    runCatching {
                        json.decodeFromString(ListSerializer(UnitOptionsResData.serializer()), jsonString)
                    }.getOrNull()
                }
                if (data == null) {
                    submitRequestFailed(requestId)
                    return
                }
                // The list may be empty; the dropdown then keeps only the key-0 entry.
                updateTextbookOptions(requestId, data)
            }

            ShareUiPlanCreateRequestType.Step1KnowledgeOptions -> {
                // Same envelope-or-bare rule as the textbook case, using the knowledge-options
                // payload type.
                val envelope = runCatching {
                    json.decodeFromString(ShareUiPlanCreateStep1KnowledgeApiResponse.serializer(), jsonString)
                }.getOrNull()?.takeIf { response ->
                    response.data != null || response.success != null || response.code != null || !response.msg.isNullOrBlank()
                }
                val data = if (envelope != null) {
                    envelope.data.takeIf { envelope.success != false && (envelope.code == null || envelope.code == 200) }
                } else {
                    runCatching {
                        json.decodeFromString(ShareUiPlanCreateStep1KnowledgeOptionsResponse.serializer(), jsonString)
                    }.getOrNull()
                }
                if (data == null) {
                    submitRequestFailed(requestId)
                    return
                }
                updateStep1KnowledgeOptions(requestId, data)
            }

            ShareUiPlanCreateRequestType.Step1WrongCountOptions -> {
                // Same envelope-or-bare rule, using the wrong-count payload type.
                val envelope = runCatching {
                    json.decodeFromString(ShareUiPlanCreateStep1WrongCountApiResponse.serializer(), jsonString)
                }.getOrNull()?.takeIf { response ->
                    response.data != null || response.success != null || response.code != null || !response.msg.isNullOrBlank()
                }
                val data = if (envelope != null) {
                    envelope.data.takeIf { envelope.success != false && (envelope.code == null || envelope.code == 200) }
                } else {
                    runCatching {
                        json.decodeFromString(ShareUiPlanCreateStep1WrongCountOptionsResponse.serializer(), jsonString)
                    }.getOrNull()
                }
                if (data == null) {
                    submitRequestFailed(requestId)
                    return
                }
                updateStep1WrongCountOptions(requestId, data)
            }

            ShareUiPlanCreateRequestType.Step2Preview -> {
                // Same envelope-or-bare rule, using the preview payload type.
                val envelope = runCatching {
                    json.decodeFromString(ShareUiPlanCreateStep2PreviewApiResponse.serializer(), jsonString)
                }.getOrNull()?.takeIf { response ->
                    response.data != null || response.success != null || response.code != null || !response.msg.isNullOrBlank()
                }
                val data = if (envelope != null) {
                    envelope.data.takeIf { envelope.success != false && (envelope.code == null || envelope.code == 200) }
                } else {
                    runCatching {
                        json.decodeFromString(ShareUiPlanCreateStep2PreviewResponse.serializer(), jsonString)
                    }.getOrNull()
                }
                if (data == null) {
                    submitRequestFailed(requestId)
                    return
                }
                updateStep2Preview(requestId, data)
            }

            // The create result is a plan id string. A usable envelope must pass the status check
            // and carry a non-blank id; a blank id counts as a failure even when success is true.
            ShareUiPlanCreateRequestType.CreatePlan -> {
                val envelope = runCatching {
                    json.decodeFromString(ShareUiPlanCreateApiStringResponse.serializer(), jsonString)
                }.getOrNull()?.takeIf { response ->
                    response.data != null || response.success != null || response.code != null || !response.msg.isNullOrBlank()
                }
                if (envelope != null) {
                    val planId = envelope.data?.takeIf { envelope.success != false && (envelope.code == null || envelope.code == 200) }
                    if (planId.isNullOrBlank()) {
                        submitRequestFailed(requestId)
                        return
                    }
                    completeCreatePlan(requestId, planId)
                    return
                }

                // Bare form: a JSON string literal decodes to its content. If decoding fails, the
                // raw text is trimmed and a pair of surrounding double quotes, when present, is
                // removed.
                val planId = runCatching {
                    json.decodeFromString(String.serializer(), jsonString)
                }.getOrNull() ?: jsonString.trim().removeSurrounding("\"")
                if (planId.isBlank()) {
                    submitRequestFailed(requestId)
                    return
                }
                completeCreatePlan(requestId, planId)
            }
        }
    }

    /**
     * Public so the host can report transport failures directly. A create request id resets the
     * create state and raises a toast. A refresh request id marks its type failed in the active
     * batch. Ids that belong to no current request change nothing.
     */
    fun submitRequestFailed(requestId: Long) {
        if (requestId == pendingCreateRequestId) {
            pendingCreateRequestId = 0L
            isCreatePending = false
            isCreateFailed = false
            // A create failure is reported only as a toast. With isCreatePending cleared, nextStep
            // on Step2 can send a new create request.
            onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.ShowToast, "计划创建失败"))
            return
        }

        // Looks up the type by id in latestRequests. Superseded requests are no longer there, so
        // their failures are ignored.
        val entry = latestRequests.entries.firstOrNull { it.value.requestId == requestId } ?: return
        // Both version checks keep a failure from an older selection from marking the current
        // batch as failed.
        if (entry.value.selectionVersion != activeSelectionVersion) return
        val batch = activeRefreshBatch ?: return
        if (entry.value.selectionVersion != batch.selectionVersion) return
        batch.pendingRequestTypes.remove(entry.key)
        batch.failedRequestTypes += entry.key
        latestRequests.remove(entry.key)
        // One failure shows the failed state at once, even while other types of the batch are
        // still in flight. Their later successes go through completeBatchIfNeeded, which keeps
        // isRefreshFailed true while failedRequestTypes is non-empty.
        isRefreshPending = false
        isRefreshFailed = true
    }

    /**
     * A null list counts as a failure. After the answer is accepted, a change of the selected
     * textbook starts a new batch of knowledge options for the new textbookId.
     */
    internal fun updateTextbookOptions(
        requestId: Long,
        response: List<UnitOptionsResData>?,
    ) {
        if (response == null) {
            submitRequestFailed(requestId)
            return
        }
        if (!acceptLatestRequest(ShareUiPlanCreateRequestType.TextbookOptions, requestId)) return
        val previousTextbookId = currentTextbookId
        applyTextbookOptions(response)
        // Example: on first load currentTextbookId is empty. If the server marks textbook t1 as
        // current, the id changes and knowledge options are requested for t1. The new batch gets a
        // new version, so the knowledge request that requestInitialData sent in parallel is
        // dropped when it answers.
        if (currentTextbookId != previousTextbookId) {
            requestBatch(setOf(ShareUiPlanCreateRequestType.Step1KnowledgeOptions))
        }
    }

    /**
     * Accepting replaces the knowledge group, selects all of its groups and chains the next
     * request: wrong-count options for HighRateErr, a preview otherwise.
     */
    fun updateStep1KnowledgeOptions(
        requestId: Long,
        response: ShareUiPlanCreateStep1KnowledgeOptionsResponse?,
    ) {
        if (response == null) {
            submitRequestFailed(requestId)
            return
        }
        if (!acceptLatestRequest(ShareUiPlanCreateRequestType.Step1KnowledgeOptions, requestId)) return
        applyStep1KnowledgeOptions(response)
        val followUps = linkedSetOf<ShareUiPlanCreateRequestType>()
        if (selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
            followUps += ShareUiPlanCreateRequestType.Step1WrongCountOptions
        } else {
            followUps += ShareUiPlanCreateRequestType.Step2Preview
        }
        // Passing activeSelectionVersion keeps the follow-up in the same selection. If the batch
        // just finished and was cleared, appendRequestBatch opens a new batch under this version;
        // if other types are still pending, the follow-up joins them.
        appendRequestBatch(followUps, activeSelectionVersion)
    }

    /**
     * Rebuilds the wrong-count and error-rate groups, then asks for a preview with the kp codes of
     * the resulting filter.
     */
    fun updateStep1WrongCountOptions(
        requestId: Long,
        response: ShareUiPlanCreateStep1WrongCountOptionsResponse?,
    ) {
        if (response == null) {
            submitRequestFailed(requestId)
            return
        }
        if (!acceptLatestRequest(ShareUiPlanCreateRequestType.Step1WrongCountOptions, requestId)) return
        applyStep1WrongCountOptions(response)
        appendRequestBatch(setOf(ShareUiPlanCreateRequestType.Step2Preview), activeSelectionVersion)
    }

    /**
     * applyStep2Preview may chain one more preview when the server's daily count differs from the
     * selection.
     */
    fun updateStep2Preview(
        requestId: Long,
        response: ShareUiPlanCreateStep2PreviewResponse?,
    ) {
        if (response == null) {
            submitRequestFailed(requestId)
            return
        }
        if (!acceptLatestRequest(ShareUiPlanCreateRequestType.Step2Preview, requestId)) return
        applyStep2Preview(response)
    }

    /**
     * Starts a new batch and replaces any running one. A null selectionVersion takes a new version
     * from selectionVersionSeed; retry and follow-ups pass a version to stay in the current
     * selection.
     */
    private fun requestBatch(
        requestTypes: Set<ShareUiPlanCreateRequestType>,
        selectionVersion: Long? = null,
    ) {
        val eligibleRequestTypes = eligibleRequestTypes(requestTypes)
        // When filtering removed everything, as with a preview that has no kp codes, the previous
        // batch is still retired with a new version and cleared flags. Its late answers are then
        // dropped and the UI is not left pending. An empty request set returns with nothing
        // changed.
        if (eligibleRequestTypes.isEmpty()) {
            if (requestTypes.isEmpty()) return
            latestRequests.clear()
            activeSelectionVersion = selectionVersion ?: selectionVersionSeed++
            activeRefreshBatch = null
            isRefreshPending = false
            isRefreshFailed = false
            return
        }
        val effectiveRequestTypes = eligibleRequestTypes
        // Without a request callback, the running batch and its flags are left as they were.
        if (onRequest == null) return
        // Postfix increment: the version assigned is the seed's value before the increment.
        activeSelectionVersion = selectionVersion ?: selectionVersionSeed++
        latestRequests.clear()
        // The batch and its pending types are set up before any callback runs. An answer delivered
        // synchronously from inside onRequest still finds its entry, and the types not yet sent
        // stay pending, so the batch cannot complete early.
        activeRefreshBatch = PlanCreateRefreshBatch(
            selectionVersion = activeSelectionVersion,
            pendingRequestTypes = effectiveRequestTypes.toMutableSet(),
        )
        isRefreshPending = true
        isRefreshFailed = false
        effectiveRequestTypes.forEach { requestType ->
            request(requestType, activeSelectionVersion)
        }
    }

    // Adds requests to the running batch when it belongs to the same selection version; otherwise starts a new batch.
    private fun appendRequestBatch(
        requestTypes: Set<ShareUiPlanCreateRequestType>,
        selectionVersion: Long? = null,
    ) {
        // When filtering leaves nothing, as with a follow-up preview without kp codes, the running
        // batch is checked for completion instead of growing.
        val eligibleRequestTypes = eligibleRequestTypes(requestTypes)
        if (eligibleRequestTypes.isEmpty()) {
            activeRefreshBatch?.let { batch -> completeBatchIfNeeded(batch) }
            return
        }
        if (onRequest == null) return
        val batch = activeRefreshBatch
        // No batch means the last one finished without failures, so the follow-ups start a new
        // batch under the given version.
        if (batch == null) {
            requestBatch(eligibleRequestTypes, selectionVersion)
            return
        }
        val effectiveVersion = selectionVersion ?: batch.selectionVersion
        // A different version means the caller's selection is no longer the running one, so a new
        // batch replaces it.
        if (batch.selectionVersion != effectiveVersion) {
            requestBatch(eligibleRequestTypes, selectionVersion)
            return
        }
        // Set.add returns false for a type that is already pending, so a type is never requested
        // twice within one batch.
        eligibleRequestTypes.forEach { requestType ->
            if (batch.pendingRequestTypes.add(requestType)) {
                request(requestType, effectiveVersion)
            }
        }
        // Flags are recomputed from the batch; a failed batch that gains follow-ups shows both
        // pending and failed.
        isRefreshPending = batch.pendingRequestTypes.isNotEmpty()
        isRefreshFailed = batch.failedRequestTypes.isNotEmpty()
    }

    /**
     * Records the request as the latest of its type before invoking onRequest. The payload is
     * built from the selection at send time.
     */
    private fun request(
        type: ShareUiPlanCreateRequestType,
        selectionVersion: Long,
    ) {
        val requestId = requestSeed++
        latestRequests[type] = PlanCreatePendingRequest(
            requestId = requestId,
            selectionVersion = selectionVersion,
        )
        onRequest?.invoke(
            ShareUiPlanCreateRequest(
                type = type,
                requestId = requestId,
                selectionVersion = selectionVersion,
                step = currentStep,
                category = category,
                planType = selectedPlanType,
                payloadJson = requestPayloadJson(type),
            ),
        )
    }

    /**
     * Create requests bypass eligibility filtering and batch tracking. The new id replaces
     * pendingCreateRequestId, so only the answer to this request can complete the flow.
     */
    private fun requestCreatePlan() {
        if (onRequest == null) return
        val requestId = requestSeed++
        pendingCreateRequestId = requestId
        isCreatePending = true
        isCreateFailed = false
        onRequest?.invoke(
            ShareUiPlanCreateRequest(
                type = ShareUiPlanCreateRequestType.CreatePlan,
                requestId = requestId,
                selectionVersion = activeSelectionVersion,
                step = currentStep,
                category = category,
                planType = selectedPlanType,
                payloadJson = createPlanPayloadJson(),
            ),
        )
    }

    /**
     * Validates Step1 and raises a toast for each blocking case. Weak needs at least one offered
     * and selected knowledge group. HighRateErr reads the problem count from the hint of the
     * selected filter option. Any other plan type passes.
     */
    private fun canProceedFromStep1(): Boolean {
        if (selectedPlanType == ShareUiPlanCreatePlanType.Weak) {
            if (knowledgeTypeGroup.options.orEmpty().isEmpty() || selectedKnowledgeTypeIds.isEmpty()) {
                onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.ShowToast, "当前没有薄弱知识点需要练习"))
                return false
            }
            return true
        }
        if (selectedPlanType != ShareUiPlanCreatePlanType.HighRateErr) return true
        // Option hints carry the problem count as "count:<n>".
        val selectedErrorCount = currentHighRateFilterGroup().options.orEmpty()
            .firstOrNull { option -> option.id == currentHighRateFilterKey() }
            ?.hint
            .orEmpty()
            .takeIf { it.startsWith("count:") }
            ?.removePrefix("count:")
            ?.toIntOrNull()
            ?: 0
        // Example: the non-Math default wrong-count key "0" has the hint count:43, which gives 43
        // and lets the flow proceed. Every default error-rate option in Math carries count:0, so
        // the step stays blocked until a wrong-count answer supplies counts. A missing or
        // malformed hint also yields 0.
        if (selectedErrorCount <= 0) {
            onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.ShowToast, "错题数量为0"))
            return false
        }
        return true
    }

    /**
     * Captures only the choices that matter for the current flow and plan type, so changing a
     * choice outside the snapshot starts no request. The parts are the textbook id (empty in
     * Math), the Step1 filters and the Step2 schedule choices, which are always present.
     */
    private fun selectionSnapshot(): PlanCreateSelectionSnapshot {
        val highRate = selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr
        return PlanCreateSelectionSnapshot(
            currentTextbookId.takeUnless { isMathFlow }.orEmpty(),
            buildList {
                // Math HighRateErr records the period and the error rate, and Math Weak records
                // the knowledge groups. Wrong count never appears in Math.
                if (isMathFlow) {
                    add(selectedOptionSnapshot(practiceRangeGroup, selectedPlanType.name))
                    if (highRate) {
                        add(selectedOptionSnapshot(mistakeTimePeriodGroup, selectedMistakeTimePeriodKey))
                        add(selectedOptionSnapshot(errorRateGroup, selectedErrorRateKey))
                    } else {
                        addAll(selectedOptionSnapshots(knowledgeTypeGroup, selectedKnowledgeTypeIds.toSet()))
                    }
                } else {
                    // Outside Math the textbook key, plan type and knowledge groups are always
                    // recorded, and HighRateErr adds the period and wrong count.
                    add(selectedOptionSnapshot(textbookSelectionGroup(), selectedTextbookKey.toString()))
                    add(selectedOptionSnapshot(practiceRangeGroup, selectedPlanType.name))
                    addAll(selectedOptionSnapshots(knowledgeTypeGroup, selectedKnowledgeTypeIds.toSet()))
                    if (highRate) {
                        add(selectedOptionSnapshot(mistakeTimePeriodGroup, selectedMistakeTimePeriodKey))
                        add(selectedOptionSnapshot(wrongCountGroup, selectedWrongCountKey))
                    }
                }
            },
            buildList {
                add(selectedOptionSnapshot(dailyPracticeGroup, selectedDailyPracticeKey))
                add(selectedOptionSnapshot(cycleCountGroup, selectedCycleCountKey))
                addAll(selectedOptionSnapshots(practiceDateGroup, selectedPracticeDateIds.toSet()))
            },
        )
    }

    /**
     * Answers whose id does not match the pending create request are ignored, including repeats
     * after completion. On success the flow moves to Step3 and emits StepChanged.
     */
    private fun completeCreatePlan(requestId: Long, planId: String) {
        if (requestId != pendingCreateRequestId) return
        pendingCreateRequestId = 0L
        createdPlanId = planId
        isCreatePending = false
        isCreateFailed = false
        goToStep(ShareUiPlanCreateStep.Step3)
    }

    /**
     * Only the batch of the active version can finish. Once no types are pending, the pending flag
     * clears. A failed batch stays active for retry, and a batch without failures is dropped.
     */
    private fun completeBatchIfNeeded(batch: PlanCreateRefreshBatch) {
        if (batch.selectionVersion != activeSelectionVersion) return
        if (batch.pendingRequestTypes.isNotEmpty()) return
        isRefreshPending = false
        isRefreshFailed = batch.failedRequestTypes.isNotEmpty()
        if (!isRefreshFailed) {
            activeRefreshBatch = null
        }
    }

    /**
     * An answer is applied only when it is the latest request of its type, belongs to the active
     * version and that version is the running batch's. Each failed check returns false and leaves
     * state untouched. On success the batch may already complete here, before the caller applies
     * data and asks for follow-ups.
     */
    private fun acceptLatestRequest(
        type: ShareUiPlanCreateRequestType,
        requestId: Long,
    ): Boolean {
        val latest = latestRequests[type] ?: return false
        val batch = activeRefreshBatch ?: return false
        if (latest.requestId != requestId) return false
        if (latest.selectionVersion != activeSelectionVersion) return false
        if (latest.selectionVersion != batch.selectionVersion) return false
        latestRequests.remove(type)
        batch.pendingRequestTypes.remove(type)
        completeBatchIfNeeded(batch)
        return true
    }

    /**
     * Does nothing when already on the step, so StepChanged fires only on real moves. The event is
     * built after both fields change and carries the new step.
     */
    private fun goToStep(step: ShareUiPlanCreateStep) {
        if (currentStep == step) return
        previousStep = currentStep
        currentStep = step
        onEvent?.invoke(buildEvent(ShareUiPlanCreateEventType.StepChanged))
    }

    /**
     * Every event carries the step and plan type at the moment it is built.
     */
    private fun buildEvent(
        type: ShareUiPlanCreateEventType,
        payloadJson: String = "",
    ): ShareUiPlanCreateEvent {
        return ShareUiPlanCreateEvent(
            type = type,
            step = currentStep,
            category = category,
            planType = selectedPlanType,
            payloadJson = payloadJson,
        )
    }

    /**
     * Fixed step order used by onBackClick; Step1 maps to itself.
     */
    private fun previousOf(step: ShareUiPlanCreateStep): ShareUiPlanCreateStep {
        return when (step) {
            ShareUiPlanCreateStep.Step1 -> ShareUiPlanCreateStep.Step1
            ShareUiPlanCreateStep.Step2 -> ShareUiPlanCreateStep.Step1
            ShareUiPlanCreateStep.Step3 -> ShareUiPlanCreateStep.Step2
        }
    }

    /**
     * Only Math HighRateErr starts from wrong-count options; every other start fetches knowledge
     * options first.
     */
    private fun initialStep1RequestType(): ShareUiPlanCreateRequestType {
        return if (selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
            if (isMathFlow) {
                ShareUiPlanCreateRequestType.Step1WrongCountOptions
            } else {
                ShareUiPlanCreateRequestType.Step1KnowledgeOptions
            }
        } else {
            ShareUiPlanCreateRequestType.Step1KnowledgeOptions
        }
    }

    /**
     * Default daily counts, used until a preview supplies dailyOptions.
     */
    private fun defaultDailyPracticeGroup(): ShareUiPlanCreateGroup {
        return ShareUiPlanCreateGroup(
            id = "daily_practice",
            name = "daily_practice",
            options = listOf(
                ShareUiPlanCreateGroupOption("10", "10", null),
                ShareUiPlanCreateGroupOption("20", "20", null),
                ShareUiPlanCreateGroupOption("30", "30", null),
                ShareUiPlanCreateGroupOption("40", "40", null),
            ),
            isMultiple = false,
        )
    }

    /**
     * Default knowledge groups, used until a knowledge answer replaces them; none is selected at
     * first.
     */
    private fun defaultKnowledgeTypeGroup(): ShareUiPlanCreateGroup {
        return ShareUiPlanCreateGroup(
            id = "knowledge_type",
            name = "knowledge_type",
            options = listOf(
                ShareUiPlanCreateGroupOption("CN_DICTATION_GROUP", "CN_DICTATION_GROUP", null),
                ShareUiPlanCreateGroupOption("CN_BASIC_GROUP", "CN_BASIC_GROUP", null),
                ShareUiPlanCreateGroupOption("CN_POETRY_GROUP", "CN_POETRY_GROUP", null),
                ShareUiPlanCreateGroupOption("CN_PINYIN_GROUP", "CN_PINYIN_GROUP", null),
            ),
            isMultiple = true,
        )
    }

    /**
     * Default wrong-count options; their count hints let canProceedFromStep1 pass before any
     * wrong-count answer arrives.
     */
    private fun defaultWrongCountGroup(): ShareUiPlanCreateGroup {
        return ShareUiPlanCreateGroup(
            id = "wrong_count",
            name = "wrong_count",
            options = listOf(
                ShareUiPlanCreateGroupOption("1", "1", "count:29"),
                ShareUiPlanCreateGroupOption("2", "2", "count:10"),
                ShareUiPlanCreateGroupOption("3", "3", "count:11"),
                ShareUiPlanCreateGroupOption("4", "4", "count:31"),
                ShareUiPlanCreateGroupOption("5", "5", "count:39"),
                ShareUiPlanCreateGroupOption("0", "0", "count:43"),
            ),
            isMultiple = false,
        )
    }

    /**
     * Default error-rate options. Names are display labels and ids carry the filter type. Every
     * hint is count:0, which blocks Math HighRateErr at Step1 until server counts replace them.
     */
    private fun defaultErrorRateGroup(): ShareUiPlanCreateGroup {
        return ShareUiPlanCreateGroup(
            id = "error_rate",
            name = "error_rate",
            options = listOf(
                ShareUiPlanCreateGroupOption("4", "80%及以上", "count:0"),
                ShareUiPlanCreateGroupOption("3", "70%及以上", "count:0"),
                ShareUiPlanCreateGroupOption("2", "60%及以上", "count:0"),
                ShareUiPlanCreateGroupOption("1", "50%及以上", "count:0"),
                ShareUiPlanCreateGroupOption("0", "全部", "count:0"),
            ),
            isMultiple = false,
        )
    }

    /**
     * Brief shown until a preview answer replaces it.
     */
    private fun defaultPlanBrief(): ShareUiPlanCreateBrief {
        return ShareUiPlanCreateBrief(
            expectedFinishDate = "2026-06-24",
            practiceDays = 14,
            dailyQuestionCountText = "20+",
            estimatedDailyMinutes = 15,
        )
    }

    /**
     * Has no options, so a textbook snapshot entry carries only the key, with empty name and hint;
     * the key alone decides whether the snapshot changed.
     */
    private fun textbookSelectionGroup(): ShareUiPlanCreateGroup {
        return ShareUiPlanCreateGroup("textbook", "textbook", emptyList(), false)
    }

    /**
     * Keeps the current daily key while the new group still offers it. Otherwise it picks the
     * first option, or an empty key for an empty group. Multiple choice is forced off.
     */
    private fun applyDailyPracticeGroup(group: ShareUiPlanCreateGroup) {
        dailyPracticeGroup = group.copy(isMultiple = false)
        if (group.options.orEmpty().any { it.id == selectedDailyPracticeKey }) return
        selectedDailyPracticeKey = group.options.orEmpty().firstOrNull()?.id.orEmpty()
    }

    /**
     * Same reconciliation for the error-rate key.
     */
    private fun applyErrorRateGroup(group: ShareUiPlanCreateGroup) {
        errorRateGroup = group.copy(isMultiple = false)
        if (group.options.orEmpty().any { it.id == selectedErrorRateKey }) return
        selectedErrorRateKey = group.options.orEmpty().firstOrNull()?.id.orEmpty()
    }

    /**
     * Forces multiple choice and drops selected ids the new group no longer offers.
     */
    private fun applyKnowledgeTypeGroup(group: ShareUiPlanCreateGroup) {
        knowledgeTypeGroup = group.copy(isMultiple = true)
        val availableIds = group.options.orEmpty().map { it.id }.toSet()
        selectedKnowledgeTypeIds.removeAll { it !in availableIds }
    }

    /**
     * Rebuilds the knowledge groups from the answer. Entries with a blank groupCode are skipped, a
     * blank groupName falls back to the code, and duplicate codes keep the first option.
     */
    private fun applyStep1KnowledgeOptions(response: ShareUiPlanCreateStep1KnowledgeOptionsResponse) {
        knowledgeGroupKpCodes.clear()
        val options = buildList<ShareUiPlanCreateGroupOption> {
            response.knowledgePointList.orEmpty().forEach { knowledgePoint ->
                val id = knowledgePoint.groupCode?.takeIf { it.isNotBlank() } ?: return@forEach
                knowledgeGroupKpCodes[id] = knowledgePoint.kpCodeList.orEmpty()
                val title = knowledgePoint.groupName?.takeIf { it.isNotBlank() } ?: id
                add(ShareUiPlanCreateGroupOption(id, title, null))
            }
        }.distinctBy { it.id }
        applyKnowledgeTypeGroup(
            ShareUiPlanCreateGroup(
                id = "knowledge_type",
                name = "knowledge_type",
                options = options,
                isMultiple = true,
            ),
        )
        // After pruning, the selection is reset to every offered group, so a refresh replaces
        // earlier toggles. Example: groups A and B are offered and the user had only A; the
        // selection becomes A and B.
        selectedKnowledgeTypeIds.clear()
        selectedKnowledgeTypeIds += options.map { it.id }
    }

    /**
     * A null filterCounts leaves the wrong-count group and its kp codes as they were. Entries
     * without a filterType are skipped. The filter type becomes the id, the name falls back to
     * that id, and a count becomes a count:n hint that canProceedFromStep1 reads.
     */
    private fun applyStep1WrongCountOptions(response: ShareUiPlanCreateStep1WrongCountOptionsResponse) {
        response.filterCounts?.let { filterCounts ->
            wrongCountKpCodes.clear()
            val options = filterCounts.mapNotNull { count ->
                val filterType = count.filterType ?: return@mapNotNull null
                val id = filterType.toString()
                wrongCountKpCodes[id] = count.kpCodeList.orEmpty()
                ShareUiPlanCreateGroupOption(
                    id,
                    count.filterName?.takeIf { it.isNotBlank() } ?: wrongCountNameOf(filterType),
                    count.count?.let { value -> "count:$value" },
                )
            }.distinctBy { it.id }
            applyWrongCountGroup(
                ShareUiPlanCreateGroup(
                    id = "wrong_count",
                    name = "wrong_count",
                    options = options,
                    isMultiple = false,
                ),
            )
        }
        // Error-rate options come from errorRateCounts. In Math a missing list falls back to
        // filterCounts, so one list can build both groups. Outside Math, a missing errorRateCounts
        // leaves the error-rate group unchanged.
        val errorRateCounts = response.errorRateCounts ?: response.filterCounts.takeIf { isMathFlow }
        if (errorRateCounts != null) {
            errorRateKpCodes.clear()
            val options = errorRateCounts.mapNotNull { count ->
                val filterType = count.filterType ?: return@mapNotNull null
                val id = filterType.toString()
                errorRateKpCodes[id] = count.kpCodeList.orEmpty()
                ShareUiPlanCreateGroupOption(
                    id,
                    count.filterName?.takeIf { it.isNotBlank() } ?: id,
                    count.count?.let { value -> "count:$value" },
                )
            }.distinctBy { it.id }
            applyErrorRateGroup(
                ShareUiPlanCreateGroup(
                    id = "error_rate",
                    name = "error_rate",
                    options = options,
                    isMultiple = false,
                ),
            )
        }
    }

    /**
     * Updates the daily choices and the brief from a preview, then checks that the preview matched
     * the selected daily count.
     */
    private fun applyStep2Preview(response: ShareUiPlanCreateStep2PreviewResponse) {
        val dailyOptions = response.dailyOptions.orEmpty()
        val serverDailyCount = response.brief?.dailyProblemCount
        if (dailyOptions.isNotEmpty()) {
            // The server's daily count is adopted only when it is one of the offered values;
            // applyDailyPracticeGroup then keeps it.
            if (serverDailyCount != null && serverDailyCount in dailyOptions) {
                selectedDailyPracticeKey = serverDailyCount.toString()
            }
            applyDailyPracticeGroup(
                ShareUiPlanCreateGroup(
                    id = "daily_practice",
                    name = "daily_practice",
                    options = dailyOptions.distinct().map { value ->
                        ShareUiPlanCreateGroupOption(
                            value.toString(),
                            value.toString(),
                            null,
                        )
                    },
                    isMultiple = false,
                ),
            )
        }
        response.brief?.let { brief ->
            planBrief = ShareUiPlanCreateBrief(
                expectedFinishDate = brief.estimatedFinishDate.orEmpty(),
                practiceDays = brief.practiceDayCount ?: 0,
                dailyQuestionCountText = brief.dailyProblemCount?.toString().orEmpty(),
                estimatedDailyMinutes = brief.estimatedDailyMinutes ?: 0,
            )
        }
        // Example: options are 10, 20 and 30 with 20 selected. A brief count of 30 is adopted and
        // matches, so nothing more is sent. A count of 25 is not offered, so the selection stays
        // 20; because 20 differs from 25, one more preview is requested for 20.
        if (dailyOptions.isNotEmpty() && serverDailyCount != null) {
            val currentDailyCount = selectedDailyProblemCount()
            if (currentDailyCount != serverDailyCount) {
                appendRequestBatch(setOf(ShareUiPlanCreateRequestType.Step2Preview), activeSelectionVersion)
            }
        }
    }

    /**
     * Rebuilds the dropdown and chooses a textbook. For English, only items that pass
     * isCurriculumTextbook are used.
     */
    private fun applyTextbookOptions(response: List<UnitOptionsResData>) {
        val sourceItems = if (category == ShareUiErrNotebookCategory.English) {
            response.filter(UnitOptionsResData::isCurriculumTextbook)
        } else {
            response
        }
        val options = buildList {
            add(ShareUiPlanCreateDropdownOption(key = 0, label = "全部教材", textbookId = ""))
            // Keys are the position in the filtered list plus one, so items dropped for a blank
            // label leave gaps: with items a, blank and c, the keys are 1 and 3.
            val remoteOptions = sourceItems.mapIndexedNotNull { index, item ->
                ShareUiPlanCreateDropdownOption(
                    key = index + 1,
                    label = item.label.orEmpty(),
                    textbookId = item.textbookId.orEmpty(),
                ).takeIf { it.label.isNotBlank() }
            }
            // The distinctBy after the list keeps the first entry for each textbookId, or for each
            // label when the id is blank; the key-0 entry comes first and survives.
            addAll(remoteOptions)
        }.distinctBy { it.textbookId.ifBlank { it.label } }
        textbookOptions.clear()
        textbookOptions += options
        // Selection order: the current textbook if it is still listed; else the first item flagged
        // isMarkedCurrentTextbook that has a non-blank id and made it into the options; else the
        // key-0 entry.
        val selectedOption = options.firstOrNull { option ->
            option.textbookId.isNotBlank() && option.textbookId == currentTextbookId
        } ?: sourceItems.firstOrNull { item ->
            item.isMarkedCurrentTextbook && !item.textbookId.isNullOrBlank()
        }?.let { item ->
            options.firstOrNull { option ->
                option.textbookId == item.textbookId.orEmpty()
            }
        } ?: options.firstOrNull { option -> option.key == 0 }
        // Key and id are set together so that onTextbookSelected and the payloads agree.
        selectedTextbookKey = selectedOption?.key ?: 0
        currentTextbookId = selectedOption?.textbookId.orEmpty()
    }

    /**
     * Same reconciliation for the wrong-count key.
     */
    private fun applyWrongCountGroup(group: ShareUiPlanCreateGroup) {
        wrongCountGroup = group.copy(isMultiple = false)
        if (group.options.orEmpty().any { it.id == selectedWrongCountKey }) return
        selectedWrongCountKey = group.options.orEmpty().firstOrNull()?.id.orEmpty()
    }

    /**
     * Resolves one selected id against a group. An id the group does not offer still produces an
     * entry, with empty name and hint, so the snapshot tracks the id.
     */
    private fun selectedOptionSnapshot(
        group: ShareUiPlanCreateGroup,
        selectedId: String,
    ): PlanCreateSelectedOptionSnapshot {
        val option = group.options.orEmpty().firstOrNull { item -> item.id == selectedId }
        return PlanCreateSelectedOptionSnapshot(
            group.id,
            selectedId,
            option?.name ?: "",
            option?.hint.orEmpty(),
        )
    }

    /**
     * Offered selections come first, in group order. Ids the group does not offer follow in the
     * set's order with empty name and hint, so unknown ids still count as changes.
     */
    private fun selectedOptionSnapshots(
        group: ShareUiPlanCreateGroup,
        selectedIds: Set<String>,
    ): List<PlanCreateSelectedOptionSnapshot> {
        val options = group.options.orEmpty()
        val existingSelections = options
            .filter { option -> option.id in selectedIds }
            .map { option ->
                PlanCreateSelectedOptionSnapshot(
                    group.id,
                    option.id,
                    option.name,
                    option.hint.orEmpty(),
                )
            }
        val unresolvedSelections = selectedIds
            .filter { selectedId -> options.none { option -> option.id == selectedId } }
            .map { selectedId ->
                PlanCreateSelectedOptionSnapshot(
                    group.id,
                    selectedId,
                    "",
                    "",
                )
            }
        return existingSelections + unresolvedSelections
    }

    /**
     * Label for a filter type without a name: its decimal form.
     */
    private fun wrongCountNameOf(type: Int): String {
        return type.toString()
    }

    /**
     * Parses the key. If the key is not a number, it keeps the digits of the option name, so a
     * name like 20+ gives 20. Otherwise the result is 0.
     */
    private fun selectedDailyProblemCount(): Int {
        return selectedDailyPracticeKey.toIntOrNull()
            ?: dailyPracticeGroup.options.orEmpty().firstOrNull { it.id == selectedDailyPracticeKey }
                ?.name
                ?.filter(Char::isDigit)
                ?.toIntOrNull()
            ?: 0
    }

    /**
     * Math filters high-error items by error rate and other subjects by wrong count;
     * canProceedFromStep1 reads this pair.
     */
    private fun currentHighRateFilterGroup(): ShareUiPlanCreateGroup {
        return if (isMathFlow) errorRateGroup else wrongCountGroup
    }

    private fun currentHighRateFilterKey(): String {
        return if (isMathFlow) selectedErrorRateKey else selectedWrongCountKey
    }

    /**
     * Reacts to a selection change by comparing with the snapshot taken before it. It then starts
     * a batch with the Step1 refreshes asked for, or with a preview when none are asked for. The
     * new batch supersedes the running one.
     */
    private fun dispatchRequestsForSelectionChange(
        before: PlanCreateSelectionSnapshot,
        refreshKnowledgeTypeOptions: Boolean = false,
        refreshWrongCountOptionsWhenHighRate: Boolean = false,
        skipStep2Preview: Boolean = false,
    ) {
        // No observable change means no request, so a reselection also leaves a failed refresh in
        // place.
        if (before == selectionSnapshot()) return
        // Any real change clears a previous create failure.
        isCreateFailed = false
        val step1RequestTypes = linkedSetOf<ShareUiPlanCreateRequestType>()
        if (refreshKnowledgeTypeOptions) {
            step1RequestTypes += ShareUiPlanCreateRequestType.Step1KnowledgeOptions
        }
        if (refreshWrongCountOptionsWhenHighRate && usesWrongCountFilteringFlow()) {
            step1RequestTypes += ShareUiPlanCreateRequestType.Step1WrongCountOptions
        }
        // Step1 refreshes chain a preview when they complete, so a preview is added only when no
        // Step1 refresh is queued.
        if (step1RequestTypes.isEmpty() && !skipStep2Preview) {
            step1RequestTypes += ShareUiPlanCreateRequestType.Step2Preview
        }
        requestBatch(step1RequestTypes)
    }

    private fun usesWrongCountFilteringFlow(): Boolean {
        if (selectedPlanType != ShareUiPlanCreatePlanType.HighRateErr) return false
        return true
    }

    private fun selectedErrorRateFilterType(): Int {
        return selectedErrorRateKey.toIntOrNull() ?: 0
    }

    private fun selectedWrongCountFilterType(): Int {
        return selectedWrongCountKey.toIntOrNull() ?: 0
    }

    private fun selectedHighRateFilterType(): Int {
        return if (isMathFlow) selectedErrorRateFilterType() else selectedWrongCountFilterType()
    }

    /**
     * Union of the kp codes of the selected knowledge groups, with duplicates removed in
     * first-seen order.
     */
    private fun selectedKpCodeList(): List<String> {
        return selectedKnowledgeTypeIds
            .flatMap { groupId -> knowledgeGroupKpCodes[groupId].orEmpty() }
            .distinct()
    }

    /**
     * The kp codes attached to the selected high-error filter option. The list is empty when that
     * option came from the defaults or has no codes.
     */
    private fun selectedHighRateKpCodeList(): List<String> {
        return if (isMathFlow) {
            errorRateKpCodes[selectedErrorRateKey]
        } else {
            wrongCountKpCodes[selectedWrongCountKey]
        }.orEmpty().distinct()
    }

    /**
     * The kp codes that define the plan; the preview and create payloads and eligibleRequestTypes
     * depend on them.
     */
    private fun selectedPlanKpCodeList(): List<String> {
        return if (selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
            selectedHighRateKpCodeList()
        } else {
            selectedKpCodeList()
        }
    }

    /**
     * Step2Preview is removed when the plan has no kp codes, and other types always pass, so a
     * preview is never sent without kp codes. Example: Weak with no groups selected drops the
     * preview.
     */
    private fun eligibleRequestTypes(
        requestTypes: Set<ShareUiPlanCreateRequestType>,
    ): Set<ShareUiPlanCreateRequestType> {
        if (selectedPlanKpCodeList().isNotEmpty()) return requestTypes
        return requestTypes.filterTo(linkedSetOf()) { requestType ->
            requestType != ShareUiPlanCreateRequestType.Step2Preview
        }
    }

    /**
     * Maps period ids to payload numbers; any other id gives 0.
     */
    private fun selectedMistakeRangeValue(): Int {
        return when (selectedMistakeTimePeriodKey) {
            "15" -> 1
            "30" -> 2
            "semester" -> 3
            else -> 0
        }
    }

    /**
     * A cycle key that does not parse sends 1.
     */
    private fun selectedCycleCount(): Int {
        return selectedCycleCountKey.toIntOrNull() ?: 1
    }

    /**
     * Keeps selection order, so removing and re-adding mon yields 2 through 7 followed by 1.
     */
    private fun selectedPracticeDays(): List<Int> {
        return selectedPracticeDateIds.mapNotNull { dateId ->
            when (dateId) {
                "mon" -> 1
                "tue" -> 2
                "wed" -> 3
                "thu" -> 4
                "fri" -> 5
                "sat" -> 6
                "sun" -> 7
                else -> null
            }
        }.distinct()
    }

    /**
     * Payloads are built at send time from the current selection.
     */
    private fun requestPayloadJson(type: ShareUiPlanCreateRequestType): String {
        return when (type) {
            ShareUiPlanCreateRequestType.TextbookOptions -> textbookOptionsPayloadJson()
            ShareUiPlanCreateRequestType.Step1KnowledgeOptions -> step1KnowledgeOptionsPayloadJson()
            ShareUiPlanCreateRequestType.Step1WrongCountOptions -> step1WrongCountOptionsPayloadJson()
            ShareUiPlanCreateRequestType.Step2Preview -> step2PreviewPayloadJson()
            ShareUiPlanCreateRequestType.CreatePlan -> createPlanPayloadJson()
        }
    }

    /**
     * category.value is appended unquoted for both category and subject.
     */
    private fun textbookOptionsPayloadJson(): String {
        return buildString {
            append("{")
            append("\"category\":").append(category.value)
            append(",")
            append("\"subject\":").append(category.value)
            append("}")
        }
    }

    /**
     * Non-Math adds the escaped textbookId with its own trailing comma, so the type field follows
     * directly. planType and type carry the same value.
     */
    private fun step1KnowledgeOptionsPayloadJson(): String {
        return buildString {
            append("{")
            append("\"category\":").append(category.value)
            append(",")
            append("\"planType\":").append(selectedPlanType.value)
            append(",")
            append("\"subject\":").append(category.value)
            append(",")
            if (!isMathFlow) {
                append("\"textbookId\":\"").append(currentTextbookId.escapeJson()).append("\",")
            }
            append("\"type\":").append(selectedPlanType.value)
            append("}")
        }
    }

    /**
     * Adds range from the mistake period and the selected knowledge groups as groupCodes; Math
     * sends an empty groupCodes array.
     */
    private fun step1WrongCountOptionsPayloadJson(): String {
        return buildString {
            append("{")
            append("\"category\":").append(category.value)
            append(",")
            append("\"planType\":").append(selectedPlanType.value)
            append(",")
            append("\"subject\":").append(category.value)
            append(",")
            append("\"range\":").append(selectedMistakeRangeValue())
            append(",")
            if (!isMathFlow) {
                append("\"textbookId\":\"").append(currentTextbookId.escapeJson()).append("\",")
            }
            append("\"groupCodes\":")
            appendStringArray(if (isMathFlow) emptyList() else selectedKnowledgeTypeIds.toList())
            append(",")
            append("\"type\":").append(selectedPlanType.value)
            append("}")
        }
    }

    /**
     * Example for non-Math Weak with textbook t1, kp codes a and b, daily 20, cycles 3 and all
     * days:
     * {"category":C,"planType":P,"subject":C,"textbookId":"t1","kpCodeList":["a","b"],"dailyProblemCount":20,"cycles":3,"practiceDays":[1,2,3,4,5,6,7]},
     * where C and P are the appended values.
     */
    private fun step2PreviewPayloadJson(): String {
        return buildString {
            append("{")
            append("\"category\":").append(category.value)
            append(",")
            append("\"planType\":").append(selectedPlanType.value)
            append(",")
            append("\"subject\":").append(category.value)
            append(",")
            if (!isMathFlow) {
                append("\"textbookId\":\"").append(currentTextbookId.escapeJson()).append("\",")
            }
            if (selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
                append("\"kpCodeList\":")
                appendStringArray(selectedHighRateKpCodeList())
                // The preview carries mistakeRange and errorFilter only in Math, while the create
                // payload sends them for every HighRateErr plan.
                if (isMathFlow) {
                    append(",")
                    append("\"mistakeRange\":").append(selectedMistakeRangeValue())
                    append(",")
                    append("\"errorFilter\":").append(selectedHighRateFilterType())
                }
            } else {
                append("\"kpCodeList\":")
                appendStringArray(selectedKpCodeList())
            }
            append(",")
            append("\"dailyProblemCount\":").append(selectedDailyProblemCount())
            append(",")
            append("\"cycles\":").append(selectedCycleCount())
            append(",")
            append("\"practiceDays\":")
            appendIntArray(selectedPracticeDays())
            append("}")
        }
    }

    /**
     * Carries the same selection as the preview, plus practiceRange (the plan type value) and
     * practiceRangeKey (its enum name).
     */
    private fun createPlanPayloadJson(): String {
        return buildString {
            append("{")
            append("\"category\":").append(category.value)
            append(",")
            append("\"planType\":").append(selectedPlanType.value)
            append(",")
            append("\"practiceRange\":").append(selectedPlanType.value)
            append(",")
            append("\"practiceRangeKey\":\"").append(selectedPlanType.name.escapeJson()).append("\",")
            append("\"subject\":").append(category.value)
            append(",")
            if (!isMathFlow) {
                append("\"textbookId\":\"").append(currentTextbookId.escapeJson()).append("\",")
            }
            // Both branches end with a comma so that dailyProblemCount can follow.
            if (selectedPlanType == ShareUiPlanCreatePlanType.HighRateErr) {
                append("\"kpCodeList\":")
                appendStringArray(selectedHighRateKpCodeList())
                append(",")
                append("\"mistakeRange\":").append(selectedMistakeRangeValue())
                append(",")
                append("\"errorFilter\":").append(selectedHighRateFilterType())
                append(",")
            } else {
                append("\"kpCodeList\":")
                appendStringArray(selectedKpCodeList())
                append(",")
            }
            append("\"dailyProblemCount\":").append(selectedDailyProblemCount())
            append(",")
            append("\"cycles\":").append(selectedCycleCount())
            append(",")
            append("\"practiceDays\":")
            appendIntArray(selectedPracticeDays())
            append("}")
        }
    }

    /**
     * Writes a JSON array of escaped strings; an empty list gives [].
     */
    private fun StringBuilder.appendStringArray(values: List<String>) {
        append("[")
        values.forEachIndexed { index, value ->
            if (index > 0) append(",")
            append("\"").append(value.escapeJson()).append("\"")
        }
        append("]")
    }

    /**
     * Integers are written bare.
     */
    private fun StringBuilder.appendIntArray(values: List<Int>) {
        append("[")
        values.forEachIndexed { index, value ->
            if (index > 0) append(",")
            append(value)
        }
        append("]")
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab; other characters are
     * copied unchanged.
     */
    private fun String.escapeJson(): String {
        return buildString {
            this@escapeJson.forEach { char ->
                when (char) {
                    '\\' -> append("\\\\")
                    '\"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(char)
                }
            }
        }
    }
}
