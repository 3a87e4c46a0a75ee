/*
 * Converts error-notebook knowledge groups, subgroups and mistake items into display models for a
 * screen of high-rate mistakes and weak points. A group coded "CN_BASIC_GROUP" fans out into one
 * display group per recognised subgroup. Any other group becomes a single display group, and
 * mapGroupItems picks its item shape from the resolved type. mapMathKnowledgeGroup builds a
 * separate section-and-row shape for math. Every display model carries rawJson, its source object
 * encoded by one shared encoder, and the object holds no mutable state, so calls can come in any
 * order.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ErrNoteBookKnowledgeGroup
import com.tortetra.zalretia.errnotebook.ErrNoteBookMistakeItem
import com.tortetra.zalretia.errnotebook.ErrNoteBookSubGroup
import com.tortetra.zalretia.errnotebook.normalizeEnglishProblemTag
import kotlinx.serialization.json.Json

object HighRateMistakeMapper {
    /**
     * With encodeDefaults = false, properties still equal to their declared defaults are left out
     * of each rawJson string; the one instance serves every mapping call.
     */
    private val encoderJson = Json { encodeDefaults = false }

    fun mapKnowledgeGroup(group: ErrNoteBookKnowledgeGroup): List<ShareUiHighRateErrAndWeakDisplayGroup> {
        // This is the only group code that can yield several display groups; each subgroup goes
        // through mapBasicSubGroup, which drops subgroups whose subType has no known type.
        if (group.groupCode == "CN_BASIC_GROUP") {
            return group.subGroups.orEmpty()
                .mapNotNull { subGroup -> mapBasicSubGroup(subGroup) }
                .ifEmpty {
                    // When no subgroup maps, including when subGroups is null or empty, one
                    // ChineseRadical placeholder with no items is returned instead, titled and
                    // counted from the group. For example, two subgroups with unknown subTypes
                    // give a one-element list with empty items, so this branch never returns an
                    // empty list.
                    listOf(
                        ShareUiHighRateErrAndWeakDisplayGroup(
                            type = ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical,
                            title = mapHighRateGroupTitle(
                                groupCode = group.groupCode.orEmpty(),
                                groupName = group.groupName.orEmpty(),
                            ),
                            count = group.mistakeCount ?: 0,
                            items = emptyList(),
                            rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), group),
                        )
                    )
                }
        }

        // A missing or unrecognised group code falls back to EnglishWord, so the group's flat
        // mistakes list is rendered as word items.
        val type = mapHighRateGroupType(group.groupCode.orEmpty())
            ?: ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord
        // Non-basic groups always produce exactly one display group, even when mapGroupItems
        // returns no items.
        return listOf(
            ShareUiHighRateErrAndWeakDisplayGroup(
                type = type,
                title = mapHighRateGroupTitle(
                    groupCode = group.groupCode.orEmpty(),
                    groupName = group.groupName.orEmpty(),
                ),
                count = group.mistakeCount ?: 0,
                items = mapGroupItems(type, group),
                rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), group),
            )
        )
    }

    /**
     * Returns null when no subsection ends up with rows, so callers can skip a math group with
     * nothing to show.
     */
    fun mapMathKnowledgeGroup(group: ErrNoteBookKnowledgeGroup): HighRateMathMainSectionDisplayItem? {
        // Without subgroups, the flat mistakes list becomes one untitled subsection; row content
        // takes problemContent whenever it is non-null, even if blank, and only a null falls back
        // to content.
        val subSections = if (group.subGroups.isNullOrEmpty()) {
            listOf(
                HighRateMathSubSectionDisplayItem(
                    title = "",
                    count = group.mistakeCount ?: group.mistakes.orEmpty().size,
                    rows = group.mistakes.orEmpty().map { mistake ->
                        HighRateMathQuestionRowDisplayItem(
                            content = mistake.problemContent ?: mistake.content.orEmpty(),
                            answers = mistake.answers.orEmpty(),
                            kidAnswers = mistake.kidAnswer.orEmpty(),
                            mistakeCount = mistake.mistakeCount ?: 0,
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                )
            )
        } else {
            // Each subgroup becomes one subsection titled by subTypeName, with the same count
            // fallback and row mapping as the flat case.
            group.subGroups.orEmpty().map { subGroup ->
                HighRateMathSubSectionDisplayItem(
                    title = subGroup.subTypeName.orEmpty(),
                    count = subGroup.mistakeCount ?: subGroup.mistakes.orEmpty().size,
                    rows = subGroup.mistakes.orEmpty().map { mistake ->
                        HighRateMathQuestionRowDisplayItem(
                            content = mistake.problemContent ?: mistake.content.orEmpty(),
                            answers = mistake.answers.orEmpty(),
                            kidAnswers = mistake.kidAnswer.orEmpty(),
                            mistakeCount = mistake.mistakeCount ?: 0,
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                )
            }
        }.filter { it.rows.isNotEmpty() }

        // The filter above drops any subsection without rows even if its count is positive, for
        // example a subgroup with mistakeCount 5 but null mistakes, and if every subsection is
        // dropped the group maps to null.
        if (subSections.isEmpty()) return null

        return HighRateMathMainSectionDisplayItem(
            groupTitle = group.groupName.orEmpty(),
            subSections = subSections,
        )
    }

    /**
     * Returns null when mapHighRateSubGroupType does not recognise subType, which is how
     * mapKnowledgeGroup filters basic subgroups.
     */
    private fun mapBasicSubGroup(subGroup: ErrNoteBookSubGroup): ShareUiHighRateErrAndWeakDisplayGroup? {
        val type = mapHighRateSubGroupType(subGroup.subType.orEmpty()) ?: return null
        return ShareUiHighRateErrAndWeakDisplayGroup(
            type = type,
            title = when (type) {
                // Stroke and radical subgroups get fixed titles whatever their subTypeName; any
                // other recognised type shows subTypeName.
                ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> "笔顺"
                ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> "偏旁部首"
                else -> subGroup.subTypeName.orEmpty()
            },
            count = subGroup.mistakeCount ?: 0,
            items = mapSubGroupItems(type, subGroup),
            rawJson = encoderJson.encodeToString(ErrNoteBookSubGroup.serializer(), subGroup),
        )
    }

    /**
     * Builds items from group-level data: English word, English dictation, Chinese dictation and
     * poetry read group.mistakes directly, while grammar and pinyin read subGroups and emit one
     * section per subgroup with its own rows.
     */
    private fun mapGroupItems(
        type: ShareUiHighRateErrAndWeakDisplayGroupType,
        group: ErrNoteBookKnowledgeGroup,
    ): List<ShareUiHighRateErrAndWeakDisplayItem> {
        return when (type) {
            ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord,
            ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation -> group.mistakes.orEmpty().map { mistake ->
                HighRateEnglishWordDisplayItem(
                    word = mistake.problemContent.orEmpty(),
                    translation = mistake.displayText.orEmpty(),
                    mistakeCount = mistake.mistakeCount ?: 0,
                    tag = normalizeEnglishProblemTag(mistake.problemTag),
                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                )
            }

            // Row content uses content unless it is blank, then problemContent; this differs from
            // the math rows, which check problemContent first and only for null.
            ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar -> group.subGroups.orEmpty().map { subGroup ->
                HighRateEnglishGrammarSectionDisplayItem(
                    sectionTitle = subGroup.subTypeName.orEmpty(),
                    rows = subGroup.mistakes.orEmpty().map { mistake ->
                        HighRateEnglishGrammarRowDisplayItem(
                            content = mistake.content.orEmpty().ifBlank { mistake.problemContent.orEmpty() },
                            answers = mistake.answers.orEmpty(),
                            kidAnswers = mistake.kidAnswer.orEmpty(),
                            mistakeCount = mistake.mistakeCount ?: 0,
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                )
            }

            // Each pinyin row's tag is the child's first answer, or an empty string when kidAnswer
            // is null or empty.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin -> group.subGroups.orEmpty().map { subGroup ->
                HighRateChinesePinyinSectionDisplayItem(
                    sectionTitle = subGroup.subTypeName.orEmpty(),
                    mistakeCount = subGroup.mistakeCount ?: 0,
                    rows = subGroup.mistakes.orEmpty().map { mistake ->
                        HighRateChineseSimpleDisplayItem(
                            title = mistake.problemContent.orEmpty(),
                            subtitle = mistake.displayText.orEmpty(),
                            tag = mistake.kidAnswer.orEmpty().firstOrNull().orEmpty(),
                            mistakeCount = mistake.mistakeCount ?: 0,
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                )
            }

            // ocrChar is split on commas, so "a,b" gives ["a", "b"], while a null ocrChar gives an
            // empty list.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation -> group.mistakes.orEmpty().map { mistake ->
                HighRateChineseDictationDisplayItem(
                    question = mistake.problemContent.orEmpty(),
                    displayText = mistake.displayText.orEmpty(),
                    kidAnswers = mistake.kidAnswer.orEmpty(),
                    ocrChars = mistake.ocrChar?.split(",").orEmpty(),
                    mistakeCount = mistake.mistakeCount ?: 0,
                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                )
            }

            // Poetry rows share the simple item shape with pinyin rows, but their tag comes from
            // buildHighRatePoetryTag rather than the child's answer.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry -> group.mistakes.orEmpty().map { mistake ->
                HighRateChineseSimpleDisplayItem(
                    title = mistake.problemContent.orEmpty(),
                    subtitle = mistake.displayText.orEmpty(),
                    tag = buildHighRatePoetryTag(mistake),
                    mistakeCount = mistake.mistakeCount ?: 0,
                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                )
            }

            // These types get no items at group level; the stroke and radical types receive items
            // only through mapSubGroupItems when they come from a basic group's subgroups.
            ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak,
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic,
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke,
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> emptyList()
        }
    }

    /**
     * Only radical and stroke subgroups produce items here; any other type yields an empty list.
     */
    private fun mapSubGroupItems(
        type: ShareUiHighRateErrAndWeakDisplayGroupType,
        subGroup: ErrNoteBookSubGroup,
    ): List<ShareUiHighRateErrAndWeakDisplayItem> {
        return when (type) {
            // Radical rows keep both the correct answers and the child's answers alongside the
            // title and subtitle.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> subGroup.mistakes.orEmpty().map { mistake ->
                HighRateChineseRadicalDisplayItem(
                    title = mistake.problemContent.orEmpty(),
                    subtitle = mistake.displayText.orEmpty(),
                    answers = mistake.answers.orEmpty(),
                    kidAnswers = mistake.kidAnswer.orEmpty(),
                    mistakeCount = mistake.mistakeCount ?: 0,
                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                )
            }

            // Stroke rows carry only title, subtitle and count, with no answers and no tag.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> subGroup.mistakes.orEmpty().map { mistake ->
                HighRateChineseSimpleDisplayItem(
                    title = mistake.problemContent.orEmpty(),
                    subtitle = mistake.displayText.orEmpty(),
                    mistakeCount = mistake.mistakeCount ?: 0,
                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                )
            }

            else -> emptyList()
        }
    }
}
