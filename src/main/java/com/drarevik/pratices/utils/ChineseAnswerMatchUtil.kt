/*
 * Aligns handwriting-recognition output with expected Chinese text in two independent ways.
 * matchChineseCharacters places recognized character units into slots of a target string, first by
 * exact first-character anchors and then by shifting the leftovers relative to those anchors.
 * matchDictationAnswers splits one recognized answer into per-question pieces in three passes:
 * scored pinyin windows assigned greedily, edge extension in refineMatchesWithPinyin, then gap
 * filling from neighbouring matches. All three passes share one isCharUsed array, so a character
 * claimed by one question can never be claimed by another. findBestOverlap is the sliding-window
 * scorer used by every pinyin comparison.
 */
package com.drarevik.pratices.utils

import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.PRTextResultLineWordUnit
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.Logger
import kotlin.math.abs
import kotlin.math.min

/**
 * 将识别出的字选项按首字与目标字符串对齐，返回与目标字符一一对应的列表。
 * 未能直接对齐的选项按锚点位移补位，仍无法放置时填入第一个空槽位。
 */
fun matchChineseCharacters(
    patternOptions: List<PRTextResultLineWordUnit>,
    targetString: String
): List<PRTextResultLineWordUnit> {
    val targetChars = targetString.toList()
    val targetSize = targetChars.size
    // An empty target yields an empty list even when options exist.
    if (targetSize == 0) return emptyList()

    // 过滤掉无效的空识别结果
    val validPatternOptions = patternOptions.filter { it.content.isNotEmpty() }
    // With no usable option the result still has one placeholder per target character, so callers
    // can rely on the size matching the target.
    if (validPatternOptions.isEmpty()) {
        return List(targetSize) { PRTextResultLineWordUnit.empty() }
    }

    // --- 阶段一: 锚点匹配 ---
    val result = MutableList<PRTextResultLineWordUnit>(targetSize) { PRTextResultLineWordUnit.empty() }
    // Two separate flag arrays keep a target slot from being filled twice and an option from being
    // placed twice.
    val targetCharUsed = BooleanArray(targetSize) { false }
    val patternOptionUsed = BooleanArray(validPatternOptions.size) { false }

    // Each anchor records both where the option sat in the recognized sequence and where it landed
    // in the target; the shifting pass uses the difference between the two.
    val placedAnchors = mutableListOf<AnchorInfo>()

    // 1.1 应用锚点规则：每个选项放到目标中第一个未被占用的相同字符处
    for ((patternIndex, option) in validPatternOptions.withIndex()) {
        val char = option.content.firstOrNull() ?: continue
        if (!patternOptionUsed[patternIndex]) {
            for (targetIndex in targetChars.indices) {
                // Only the option's first character is compared, and the earliest free slot wins,
                // so duplicate characters are consumed left to right. With target "AAB" and
                // options "A","A", the first option takes slot 0 and the second takes slot 1. Only
                // options anchored here get AnswerState.RIGHT.
                if (targetChars[targetIndex] == char && !targetCharUsed[targetIndex]) {
                    // 找到匹配的字符和选项
                    option.answerState().value = AnswerState.RIGHT

                    result[targetIndex] = option
                    targetCharUsed[targetIndex] = true
                    patternOptionUsed[patternIndex] = true
                    // 存储锚点信息
                    placedAnchors.add(AnchorInfo(option, patternIndex, targetIndex))
                    break
                }
            }
        }
    }

    // 1.2 智能位移补位
    if (placedAnchors.size > 1) {
        placedAnchors.sortBy { it.patternIndex } // 按原始位置排序
    }

    // 创建一个待处理列表（IndexedValue，可以保留原始索引）
    val remainingOptions = validPatternOptions.withIndex().filter { !patternOptionUsed[it.index] }

    // Leftovers are handled in their original order, and each placement fills a slot, so it
    // affects what later leftovers can take.
    for (indexedOption in remainingOptions) {
        val patternOriginalIndex = indexedOption.index
        val option = indexedOption.value
        val char = option.content.firstOrNull() ?: continue

        var finalTargetIndex = -1

        // 有锚点可供参考时，寻找一个合适的位移补位策略
        if (placedAnchors.isNotEmpty()) {
            // Each anchor proposes a slot by keeping the leftover's distance from that anchor.
            // With target "ABC" and options "A","X","C", the anchors are A at 0 and C at 2. For X
            // (index 1), A proposes 0+1=1 and C proposes 2-1=1, both at distance 1, so X lands in
            // slot 1. Proposals that fall outside the target or on a filled slot are dropped.
            val newPlacementStrategies = placedAnchors.mapNotNull { anchor: AnchorInfo ->
                val offset = patternOriginalIndex - anchor.patternIndex
                val newPlacedIndex = anchor.placedIndex + offset

                if (newPlacedIndex >= 0 && newPlacedIndex < targetSize && result[newPlacedIndex].isEmpty()) {
                    // 记录一个有效的补位策略
                    Pair(abs(patternOriginalIndex - anchor.patternIndex), newPlacedIndex) // [距离差, 目标索引]
                } else {
                    null
                }
            }.sortedBy {strategy: Pair<Int, Int> -> strategy.first}

            // The nearest anchor's proposal is taken. sortedBy is stable, so equal distances keep
            // the anchors' order.
            for (strategy in newPlacementStrategies) {
                val targetIndex = strategy.second
                if (result[targetIndex].isEmpty()) {
                    finalTargetIndex = targetIndex
                    break
                }
            }
        }

        // 兜底: 找第一个空槽位填入
        if (finalTargetIndex == -1) {
            // Without any usable proposal the option goes to the leftmost empty slot.
            finalTargetIndex = result.indexOfFirst { it.isEmpty() }
        }

        // When every slot is already filled, indexOfFirst returns -1 and the option is left out of
        // the result.
        if (finalTargetIndex != -1) {
            result[finalTargetIndex] = option
            patternOptionUsed[patternOriginalIndex] = true
        }
    }

    return result.toList()
}




/**
 * **算法核心辅助函数: findBestOverlap**
 * 在一个长列表 (longSequence) 中，找到与一个短列表 (shortSequence) 最佳匹配的起始位置。
 * 这是一个纯粹的“滑动窗口”算法。
 *
 * @param longSequence 较长的目标序列。
 * @param shortSequence 较短的、需要被查找的子序列。
 * @return Pair<最大匹配数, 最佳起始索引>
 */
private fun <T> findBestOverlap(longSequence: List<T>, shortSequence: List<T>): Pair<Int, Int> {
    // (0, -1) signals "no alignment". Callers test the score or the -1 index.
    if (shortSequence.isEmpty() || longSequence.isEmpty() || shortSequence.size > longSequence.size) {
        return Pair(0, -1)
    }

    // Starting at -1 guarantees the first window is recorded even with zero matches, so a valid
    // input always yields an index of at least 0. The strict comparison keeps the earliest window
    // on ties. Example: long [a,b,c,d] and short [c,x] score 0, 0 and 1 at starts 0, 1 and 2,
    // giving (1, 2).
    var maxMatches = -1
    var bestStartIndex = -1
    val scanRange = longSequence.size - shortSequence.size

    for (i in 0..scanRange) {
        val window = longSequence.subList(i, i + shortSequence.size)
        var currentMatches = 0
        // 精确比较窗口和短序列中每个元素
        for (j in window.indices) {
            if (window[j] == shortSequence[j]) { // 直接使用默认的 equals 比较
                currentMatches++
            }
        }

        if (currentMatches > maxMatches) {
            maxMatches = currentMatches
            bestStartIndex = i
        }
    }
    return Pair(maxMatches, bestStartIndex)
}

/**
 * 听写答案匹配算法。
 * 先按拼音收集候选并贪心分配，再做边缘优化，最后从上下文推断仍未匹配的题目。
 * @param questions 预处理后的题目列表。
 * @param userAnswer 用户识别出的完整答案字符串。
 * @param userAnswerPinYin 用户识别出的与 userAnswer 对应的拼音字符串。
 * @return 与 questions 列表一一对应的匹配结果。
 */
fun matchDictationAnswers(
    questions: List<QuestionBean>,
    userAnswer: String,
    userAnswerPinYin: String
): List<DictationMatchResult> {
    // Every question starts as NOT_FOUND, and a null answer throws here.
    val results = MutableList(questions.size) {
        DictationMatchResult(MatchStatus.NOT_FOUND, question = questions[it].answer!!)
    }
    // The flags index userAnswer characters, but the same indices are also used on the pinyin
    // list. The code therefore needs one pinyin token per character, in the same order.
    val isCharUsed = BooleanArray(userAnswer.length)
    val userAnswerPinyinList = userAnswerPinYin.split(" ").filter { it.isNotEmpty() }

    // --- 阶段一：全局优选候选者收集 ---
    val allCandidates = mutableListOf<V16Candidate>()
    for (qIndex in questions.indices) {
        val currentQuestion = questions[qIndex]
        val correctText = currentQuestion.answer!!
        // Questions with an empty answer produce no candidates, and phase three can give them
        // nothing because the length it takes is capped at zero.
        if (correctText.isEmpty()) continue
        val correctPinYinList = currentQuestion.customPinYin!!.split(" ").filter { it.isNotEmpty() }
        val uniquePinYins = correctPinYinList.toSet()

        // 滑动窗口：按起始位置遍历，窗口从小到大，且不超过正确拼音的长度
        for (startIndex in userAnswerPinyinList.indices) {
            for (endIndex in startIndex + 1..userAnswerPinyinList.size) {
                val windowSize = endIndex - startIndex
                // Windows never grow past the answer's syllable count, so findBestOverlap always
                // gets a short sequence that fits.
                if (windowSize > correctPinYinList.size) break

                val userPinYinWindow = userAnswerPinyinList.subList(startIndex, endIndex)
                // The user window is slid across the correct pinyin. matchOffset is where it lines
                // up inside the answer, and it is used to pick the answer characters to compare.
                val (matchScore, matchOffset) = findBestOverlap(correctPinYinList, userPinYinWindow)
                if (matchScore > 0) {
                    val subStr = userAnswer.substring(startIndex, startIndex + windowSize)
                    val userChars = subStr.toList()
                    // This assumes the answer text has as many characters as its pinyin has
                    // syllables.
                    val correctSubChars = correctText.substring(matchOffset, matchOffset + windowSize).toList()
                    var accurateTextMatches = 0
                    for (i in correctSubChars.indices) {
                        if (correctSubChars[i] == userChars[i]) {
                            accurateTextMatches++
                        }
                    }

                    // 复合分数计算
                    val uniquePinYinHitReward = if (userPinYinWindow.all { it in uniquePinYins }) 500L else 0L
                    // 完整命中奖励 250，否则按窗口长度计分
                    val completeHitReward = if (windowSize == correctText.length) 250L else windowSize.toLong()
                    // Pinyin hits dominate, then exact character hits, then the bonuses. For
                    // answer "你好" (ni hao), the window "你好" scores 2*10000 + 2*2000 + 500 + 250 =
                    // 24750, while the window "你" alone scores 10000 + 2000 + 500 + 1 = 12501.
                    val compositeScore = (matchScore * 10000L) +
                                         (accurateTextMatches * 2000L) +
                                         uniquePinYinHitReward +
                                         completeHitReward
                    allCandidates.add(V16Candidate(qIndex, startIndex, subStr, compositeScore))
                }
            }
        }
    }

    // 贪心分配
    if (allCandidates.size > 1) {
        // sortByDescending is stable, so equal scores keep question order and then start order.
        allCandidates.sortByDescending { it.compositeScore }
    }
    allCandidates.forEach {
        Logger.error("------", "----candidate: ${it.text}, score: ${it.compositeScore}")
    }
    val isQuestionMatched = BooleanArray(questions.size)
    // Greedy assignment: the highest-scoring candidate takes its question, and lower candidates
    // for a question already matched are skipped.
    for (candidate in allCandidates) {
        if (isQuestionMatched[candidate.questionIndex]) continue
        var canConfirm = true
        // A candidate is rejected if any character in its span was already claimed by a
        // better-scoring candidate.
        for (i in candidate.startIndex..candidate.endIndex) {
            if (isCharUsed[i]) {
                canConfirm = false
                break
            }
        }
        if (canConfirm) {
            results[candidate.questionIndex] = DictationMatchResult(
                if (candidate.text == questions[candidate.questionIndex].answer) MatchStatus.CORRECT else MatchStatus.INCORRECT,
                candidate.startIndex,
                candidate.text.length,
                candidate.text,
                questions[candidate.questionIndex].answer!!
            )
            isQuestionMatched[candidate.questionIndex] = true
            for (i in candidate.startIndex..candidate.endIndex) {
                isCharUsed[i] = true
            }
        }
    }

    results.forEach {
        Logger.error("------", "---阶段一：：：：---result: ${it.question}, ${it.matchStatus}, ${it.matchText}")
    }


    // Refinement mutates both results and isCharUsed in place, so phase three sees the extended
    // matches and the characters they claimed.
    refineMatchesWithPinyin(questions,results, isCharUsed, userAnswer, userAnswerPinyinList)

    results.forEach {
        Logger.error("------", "---阶段二：：：：---result: ${it.question}, ${it.matchStatus}, ${it.matchText}")
    }

    // --- 阶段三：上下文感知的智能拼接 ---
    val confirmedIndices = results.indices.filter { results[it].matchStatus != MatchStatus.NOT_FOUND }
    // confirmedIndices is captured once. Questions filled in this loop never serve as neighbours
    // for later NOT_FOUND questions.
    for (qIndex in results.indices) {
        if (results[qIndex].matchStatus == MatchStatus.NOT_FOUND) {
            val prevIndex = confirmedIndices.lastOrNull { it < qIndex }
            val nextIndex = confirmedIndices.firstOrNull { it > qIndex }
            if (prevIndex == null && nextIndex == null) continue

            // 优先取距离更近的已匹配项，距离相同时取前一项
            if (prevIndex != null && (nextIndex == null || qIndex - prevIndex <= nextIndex - qIndex)) {
                // Reading continues right after the nearer previous match. Example: a previous
                // match at start 2 with length 2, used flags false at 4..6 and true at 7, gives a
                // run 4..7 (length 3). A two-character answer then takes 4..5.
                val prevResult = results[prevIndex]
                val scanStart = prevResult.startPosition + prevResult.matchLength
                // Nothing is inferred when the character right after the previous match is missing
                // or already claimed.
                if (scanStart >= userAnswer.length || isCharUsed[scanStart]) continue
                var scanEnd = scanStart
                while (scanEnd < userAnswer.length && !isCharUsed[scanEnd]) scanEnd++
                val scanLength = scanEnd - scanStart
                if (scanLength > 0) {
                    val correctAnswer = questions[qIndex].answer!!
                    // No more characters are taken than the answer has, and the result is always
                    // marked INCORRECT.
                    val lengthToTake = min(scanLength, correctAnswer.length)
                    if (lengthToTake > 0) {
                        val substringToDeduce = userAnswer.substring(scanStart, scanStart + lengthToTake)
                        results[qIndex] = DictationMatchResult(MatchStatus.INCORRECT, scanStart, lengthToTake, substringToDeduce, questions[qIndex].answer!!)
                        for (i in scanStart until scanStart + lengthToTake) isCharUsed[i] = true
                    }
                }
            }
            else {
                // 从 nextIndex 的起始位置向左推断
                val nextResult = results[nextIndex!!]
                // The mirror case reads leftward from the start of the next match and looks for
                // the unused run ending just before it.
                val scanEnd = nextResult.startPosition
                if (scanEnd <= 0 || isCharUsed[scanEnd - 1]) continue
                var scanStart = scanEnd - 1
                // The scan overshoots by one, onto a used character or -1, and the increment that
                // follows restores the first unused index.
                while (scanStart >= 0 && !isCharUsed[scanStart]) scanStart--
                scanStart++
                val scanLength = scanEnd - scanStart
                if (scanLength > 0) {
                    val correctAnswer = questions[qIndex].answer!!
                    val lengthToTake = min(scanLength, correctAnswer.length)
                    if (lengthToTake > 0) {
                        // The characters taken are those adjacent to the next match, not the start
                        // of the run.
                        val deductionStart = scanEnd - lengthToTake
                        results[qIndex] = DictationMatchResult(MatchStatus.INCORRECT, deductionStart, lengthToTake, userAnswer.substring(deductionStart, scanEnd), questions[qIndex].answer!!)
                        for (i in deductionStart until scanEnd) isCharUsed[i] = true
                    }
                }
            }
        }
    }

    results.forEach {
        Logger.error("------", "---阶段三：：：：---result: ${it.question}, ${it.matchStatus}, ${it.matchText}")
    }

    return results
}

/**
 * **辅助函数: 边缘数据优化**
 * 遍历所有结果，处理那些匹配错误且长度不足的项：
 * 按拼音对齐结果，向左/右拓展未被使用的字符来补齐缺失部分。
 * 若相邻的已匹配项在相对一侧也有缺失，则跳过对应方向的拓展。
 */
fun refineMatchesWithPinyin(
    questions: List<QuestionBean>,
    results: MutableList<DictationMatchResult>,
    isCharUsed: BooleanArray,
    userAnswer: String,
    userAnswerPinyinList: List<String>
) {
    // 遍历所有结果，包括已经可以确定的
    for (qIndex in questions.indices) {
        // result is a local copy, updated by both extensions and written back at the end. Later
        // questions therefore see this question's refined span as their left neighbour.
        var result = results[qIndex]
        val correctText = questions[qIndex].answer!!
        val correctPinYinList = questions[qIndex].customPinYin!!.split(" ").filter { it.isNotEmpty() }

        // 核心目标：只处理那些之前被错误匹配且长度不足的项
        if (result.matchStatus != MatchStatus.INCORRECT || result.matchLength >= correctText.length) {
            continue
        }

        // 多字匹配且首尾字均与正确答案一致时无需优化
        if (result.matchText.length > 1 && correctText.first() == result.matchText.first() && correctText.last() == result.matchText.last()) {
            // A multi-character match whose first and last characters already equal the answer's
            // is left alone, even though it is short.
            continue
        }

        // --- 寻找对齐点和边缘问题 ---
        val userWindowPinYin =
            userAnswerPinyinList.subList(result.startPosition, result.startPosition + result.matchLength)
        // Aligning the matched pinyin inside the answer's pinyin reveals how many answer syllables
        // come before it. When the user window is longer than the answer pinyin, -1 is returned
        // and the question is skipped.
        val (_, alignmentOffset) = findBestOverlap(correctPinYinList, userWindowPinYin)

        if (alignmentOffset == -1) continue // 没找到有效对齐，跳过

        // 边缘问题定义：左侧缺失的拼音数
        var extraOnLeft = 0
        // Example: answer pinyin "xiao peng you" with a match on "you" aligns at offset 2, so two
        // characters are missing on the left.
        if (alignmentOffset > 0) {
            extraOnLeft = alignmentOffset
        }

        // --- 优化逻辑 ---

        // 场景A: 左侧有缺失
        if (extraOnLeft > 0) {
            // The left neighbour's result was already refined in the previous iteration.
            val leftNeighborQIndex = qIndex - 1
            var canRefine = true
            // 安全条件: 左侧邻居已匹配且其右侧尚有缺失时不拓展
            if (leftNeighborQIndex >= 0) {
                val leftNeighborResult = results[leftNeighborQIndex]
                if (leftNeighborResult.matchStatus != MatchStatus.NOT_FOUND) {
                    val leftNeighborPinyin = questions[leftNeighborQIndex].customPinYin!!
                        .split(" ").filter { it.isNotEmpty() }
                    val leftNeighborUserPinyin = userAnswerPinyinList.subList(
                        leftNeighborResult.startPosition,
                        leftNeighborResult.startPosition + leftNeighborResult.matchLength
                    )
                    val (_, offset) = findBestOverlap(
                        leftNeighborPinyin,
                        leftNeighborUserPinyin
                    )
                    // Extending left is blocked when the left neighbour's own aligned match stops
                    // short of its last syllable, because those free characters may belong to it.
                    if (offset != -1 && offset + leftNeighborUserPinyin.size < leftNeighborPinyin.size) {
                        canRefine = false // 左侧邻居右侧尚有缺失，跳过本次优化
                    }
                }
            }

            if (canRefine) {
                // 向左拓展
                var reclaimedLength = 0
                var p = result.startPosition - 1
                // Extension stops at the string start, at a claimed character, or once the missing
                // count is reached, so it may reclaim fewer characters than are missing.
                while (p >= 0 && !isCharUsed[p] && reclaimedLength < extraOnLeft) {
                    reclaimedLength++
                    p--
                }

                if (reclaimedLength > 0) {
                    val oldStartPos = result.startPosition
                    val newStartPos = result.startPosition - reclaimedLength
                    val reclaimedString = userAnswer.substring(newStartPos, result.startPosition)
                    val newText = reclaimedString + result.matchText
                    val newLength = result.matchLength + reclaimedLength

                    result = result.copy(
                        startPosition = newStartPos,
                        matchLength = newLength,
                        matchText = newText
                    )
                    // 标记位置
                    for (i in newStartPos until oldStartPos) isCharUsed[i] = true
                }
            }
        }

        // 左侧优化后重新对齐，计算右侧缺失的拼音数
        val currentUserPinYin =
            userAnswerPinyinList.subList(result.startPosition, result.startPosition + result.matchLength)
        // After the left extension, alignment is redone so that the right-side gap is measured
        // from the new span.
        val (_, rightAlignmentOffset) = findBestOverlap(correctPinYinList, currentUserPinYin)
        var extraOnRight = 0
        if (rightAlignmentOffset != -1) {
            // Missing-right count equals the answer's syllables minus the end of the aligned
            // window. For "xiao peng you" aligned at offset 0 with two syllables, 3 - (0 + 2) = 1.
            extraOnRight = correctPinYinList.size - (rightAlignmentOffset + currentUserPinYin.size)
        }

        // 场景B: 右侧有缺失
        if (extraOnRight > 0) {
            // The right neighbour has not been refined yet, so its phase-one span is what gets
            // checked.
            val rightNeighborQIndex = qIndex + 1
            var canRefine = true
            // 安全条件: 右侧邻居已匹配且其左侧尚有缺失时不拓展
            if (rightNeighborQIndex < questions.size) {
                val rightNeighborResult = results[rightNeighborQIndex]
                if (rightNeighborResult.matchStatus != MatchStatus.NOT_FOUND) {
                    val rightNeighborPinyin = questions[rightNeighborQIndex].customPinYin!!
                    val rightNeighborUserPinyin = userAnswerPinyinList.subList(
                        rightNeighborResult.startPosition,
                        rightNeighborResult.startPosition + rightNeighborResult.matchLength
                    )
                    val (_, offset) = findBestOverlap(
                        rightNeighborPinyin.split(" ").filter { it.isNotEmpty() },
                        rightNeighborUserPinyin
                    )
                    // A positive offset means the right neighbour is missing characters on its
                    // left. A -1 (no alignment) does not block extension.
                    if (offset > 0) {
                        canRefine = false // 右侧邻居左侧尚有缺失，跳过本次优化
                    }
                }
            }

            if (canRefine) {
                // 向右拓展
                var reclaimedLength = 0
                var p = result.startPosition + result.matchLength
                // This mirrors the left scan: it stops at the string end, at a claimed character,
                // or at the missing count.
                while (p < userAnswer.length && !isCharUsed[p] && reclaimedLength < extraOnRight) {
                    reclaimedLength++
                    p++
                }

                if (reclaimedLength > 0) {
                    val extendStart = result.startPosition + result.matchLength
                    val newText = result.matchText + userAnswer.substring(
                        extendStart,
                        extendStart + reclaimedLength
                    )
                    val newMatchLength = result.matchLength + reclaimedLength
                    result = result.copy(
                        matchLength = newMatchLength,
                        matchText = newText
                    )
                    // 标记位置
                    for (i in extendStart until extendStart + reclaimedLength)
                        isCharUsed[i] =
                            true
                }
            }
        }

        // The write-back is unconditional, so unchanged results are simply stored again.
        results[qIndex] = result
    }
}
