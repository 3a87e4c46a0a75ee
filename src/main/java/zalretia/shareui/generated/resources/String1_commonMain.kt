/*
 * Declares string resources that each point at one byte slice of a shared strings.commonMain.cvr
 * file, then registers them by name in a map the caller supplies. Every property is an extension
 * on Res_2.string backed by a top-level lazy delegate, so the receiver does not affect the value,
 * and the first read builds the StringResource once under Kotlin's default synchronized lazy mode.
 * Offsets and sizes must match the .cvr bytes: lengthening one string there moves every later
 * slice. _collectCommonMainString1Resources reads each property, which initializes all of them,
 * and stores each under its bare key. The file-level OptIn allows the InternalResourceApi calls
 * without passing that requirement on.
 */
@file:OptIn(InternalResourceApi::class)

package zalretia.shareui.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix for every ResourceItem below. As a private const it is visible only inside this
 * file, and the template "${MD}values/strings.commonMain.cvr" resolves to
 * composeResources/zalretia.shareui.generated.resources/values/strings.commonMain.cvr, which is
 * the one file all slices here read from.
 */
private const val MD: String = "composeResources/zalretia.shareui.generated.resources/"
@delegate:ResourceContentHash(1011352528)
internal val Res_2.string.share_ui_plan_detail_chinese_type_pinyin: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_chinese_type_pinyin", "share_ui_plan_detail_chinese_type_pinyin",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5903, 56)
    )
) }

/**
 * Worked from the entry above: 5903 + 56 = 5959, and adding the one-byte spacing gives 5960. These
 * 57 bytes then end before 6017.
 */
@delegate:ResourceContentHash(-628154652)
internal val Res_2.string.share_ui_plan_detail_chinese_type_radical: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_chinese_type_radical", "share_ui_plan_detail_chinese_type_radical",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5960, 57)
    )
) }

/**
 * 6017 + 1 = 6018. The hash Ints on these delegates are passed only to the annotation, and nothing
 * in this file reads them.
 */
@delegate:ResourceContentHash(86269756)
internal val Res_2.string.share_ui_plan_detail_current_task: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_current_task", "share_ui_plan_detail_current_task",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6018, 69)
    )
) }

/**
 * 80 bytes from 6088 end before 6168. Changing this string's length in the .cvr file would shift
 * every offset from 6169 onward, starting with the next entry.
 */
@delegate:ResourceContentHash(2060303181)
internal val Res_2.string.share_ui_plan_detail_daily_problem_count: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_daily_problem_count", "share_ui_plan_detail_daily_problem_count",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6088, 80)
    )
) }

/**
 * Covers bytes 6169 through 6264 inclusive (96 bytes), so the slice after it has to start at 6266.
 */
@delegate:ResourceContentHash(2086239886)
internal val Res_2.string.share_ui_plan_detail_estimated_daily_minutes: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_estimated_daily_minutes", "share_ui_plan_detail_estimated_daily_minutes",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6169, 96)
    )
) }

/**
 * Because this is a lazy val, the ResourceItem set is built once. Later reads through any
 * Res_2.string receiver return that same StringResource instance.
 */
@delegate:ResourceContentHash(-715786040)
internal val Res_2.string.share_ui_plan_detail_expected_finish_date: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_expected_finish_date", "share_ui_plan_detail_expected_finish_date",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6266, 77)
    )
) }

/**
 * 75 bytes starting at 6344 end before 6419, and 6419 + 1 gives the 6420 used by the next entry.
 */
@delegate:ResourceContentHash(158683671)
internal val Res_2.string.share_ui_plan_detail_expected_finish_from_start: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_expected_finish_from_start", "share_ui_plan_detail_expected_finish_from_start",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6344, 75)
    )
) }

/**
 * Starts at 6420 and runs 66 bytes, so it ends before 6486.
 */
@delegate:ResourceContentHash(1468951961)
internal val Res_2.string.share_ui_plan_detail_expected_finish_only_days: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_expected_finish_only_days", "share_ui_plan_detail_expected_finish_only_days",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6420, 66)
    )
) }

/**
 * 103 bytes from 6487. The offset and size are stored with the ResourceItem, and the string's text
 * is not stored here.
 */
@delegate:ResourceContentHash(823297120)
internal val Res_2.string.share_ui_plan_detail_focus_subtitle: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_focus_subtitle", "share_ui_plan_detail_focus_subtitle",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6487, 103)
    )
) }

/**
 * 6487 + 103 = 6590, plus one gives 6591. This slice is 56 bytes long.
 */
@delegate:ResourceContentHash(894661305)
internal val Res_2.string.share_ui_plan_detail_focus_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_focus_title", "share_ui_plan_detail_focus_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6591, 56)
    )
) }

/**
 * At 147 bytes this is the largest slice in this file. It runs from 6648 to before 6795, and the
 * next slice starts at 6796.
 */
@delegate:ResourceContentHash(749439205)
internal val Res_2.string.share_ui_plan_detail_full_range_placeholder: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_full_range_placeholder", "share_ui_plan_detail_full_range_placeholder",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6648, 147)
    )
) }

/**
 * 69 bytes from 6796. The key here and the key used in the collector's put must stay identical for
 * a lookup by name to find this object.
 */
@delegate:ResourceContentHash(776123511)
internal val Res_2.string.share_ui_plan_detail_full_range_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_full_range_title", "share_ui_plan_detail_full_range_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6796, 69)
    )
) }

/**
 * 6796 + 69 = 6865, plus one gives 6866. The slice spans 72 bytes.
 */
@delegate:ResourceContentHash(-1239341275)
internal val Res_2.string.share_ui_plan_detail_full_record: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_full_record", "share_ui_plan_detail_full_record",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6866, 72)
    )
) }

/**
 * Slice at 6939 with a size of 59, ending before 6998.
 */
@delegate:ResourceContentHash(1368827531)
internal val Res_2.string.share_ui_plan_detail_group_cn_basic: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_cn_basic", "share_ui_plan_detail_group_cn_basic",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6939, 59)
    )
) }

/**
 * 55 bytes from 6999. The next byte-adjacent slice starts at 7055.
 */
@delegate:ResourceContentHash(-417412022)
internal val Res_2.string.share_ui_plan_detail_group_cn_dictation: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_cn_dictation", "share_ui_plan_detail_group_cn_dictation",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6999, 55)
    )
) }

/**
 * Reads 52 bytes at 7055, from a different offset than the similarly named
 * share_ui_plan_detail_chinese_type_pinyin at 5903.
 */
@delegate:ResourceContentHash(1011352528)
internal val Res_2.string.share_ui_plan_detail_group_cn_pinyin: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_cn_pinyin", "share_ui_plan_detail_group_cn_pinyin",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7055, 52)
    )
) }

/**
 * 7055 + 52 = 7107, plus one gives 7108. This slice is also 52 bytes long.
 */
@delegate:ResourceContentHash(889635974)
internal val Res_2.string.share_ui_plan_detail_group_cn_poetry: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_cn_poetry", "share_ui_plan_detail_group_cn_poetry",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7108, 52)
    )
) }

/**
 * 56 bytes from 7161, ending before 7217.
 */
@delegate:ResourceContentHash(-1823308182)
internal val Res_2.string.share_ui_plan_detail_group_count: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_count", "share_ui_plan_detail_group_count",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7161, 56)
    )
) }

/**
 * 7161 + 56 + 1 = 7218. The slice runs 63 bytes.
 */
@delegate:ResourceContentHash(-574548646)
internal val Res_2.string.share_ui_plan_detail_group_en_dictation: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_en_dictation", "share_ui_plan_detail_group_en_dictation",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7218, 63)
    )
) }

/**
 * 61 bytes from 7282. The next slice opens at 7344.
 */
@delegate:ResourceContentHash(-289762886)
internal val Res_2.string.share_ui_plan_detail_group_en_grammar: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_en_grammar", "share_ui_plan_detail_group_en_grammar",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7282, 61)
    )
) }

/**
 * 58 bytes at 7344, ending before 7402.
 */
@delegate:ResourceContentHash(445828298)
internal val Res_2.string.share_ui_plan_detail_group_en_word: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_group_en_word", "share_ui_plan_detail_group_en_word",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7344, 58)
    )
) }

/**
 * 81 bytes from 7403. As with every entry, the slice is read only after the lazy is first touched.
 */
@delegate:ResourceContentHash(-689646590)
internal val Res_2.string.share_ui_plan_detail_knowledge_practice_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_knowledge_practice_title", "share_ui_plan_detail_knowledge_practice_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7403, 81)
    )
) }

/**
 * 7403 + 81 + 1 = 7485. The slice is 52 bytes long.
 */
@delegate:ResourceContentHash(381074871)
internal val Res_2.string.share_ui_plan_detail_loading: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_loading", "share_ui_plan_detail_loading",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7485, 52)
    )
) }

/**
 * 58 bytes from 7538, ending before 7596.
 */
@delegate:ResourceContentHash(-1790398476)
internal val Res_2.string.share_ui_plan_detail_math_correct_rate: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_math_correct_rate", "share_ui_plan_detail_math_correct_rate",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7538, 58)
    )
) }

/**
 * 55 bytes from 7597. The next slice in byte order begins at 7653.
 */
@delegate:ResourceContentHash(-1230392837)
internal val Res_2.string.share_ui_plan_detail_math_knowledge: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_math_knowledge", "share_ui_plan_detail_math_knowledge",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7597, 55)
    )
) }

/**
 * 63 bytes from 7653 end before 7716. The byte-adjacent slice at 7717 belongs to
 * share_ui_plan_detail_practice_completed_desc further down, not to the entry declared next.
 */
@delegate:ResourceContentHash(-2035083050)
internal val Res_2.string.share_ui_plan_detail_math_problem_count: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_math_problem_count", "share_ui_plan_detail_math_problem_count",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7653, 63)
    )
) }

/**
 * Declaration order and byte order differ here. Offset 8448 places this slice right after
 * share_ui_plan_detail_practice_unconquered (8386 + 61 + 1 = 8448) and right before
 * share_ui_plan_detail_retry at 8498.
 */
@delegate:ResourceContentHash(1745788455)
internal val Res_2.string.share_ui_plan_detail_practice: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice", "share_ui_plan_detail_practice",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8448, 49)
    )
) }

/**
 * 7814 comes from share_ui_plan_detail_practice_completed_desc below: 7717 + 96 + 1. This slice is
 * 59 bytes long and ends before 7873.
 */
@delegate:ResourceContentHash(-100857402)
internal val Res_2.string.share_ui_plan_detail_practice_completed: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_completed", "share_ui_plan_detail_practice_completed",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7814, 59)
    )
) }

/**
 * Its offset, 7717, is lower than that of the entry above it. It directly follows
 * share_ui_plan_detail_math_problem_count (7653 + 63 + 1 = 7717), so offsets cannot be inferred
 * from neighbouring declarations.
 */
@delegate:ResourceContentHash(834620112)
internal val Res_2.string.share_ui_plan_detail_practice_completed_desc: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_completed_desc", "share_ui_plan_detail_practice_completed_desc",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7717, 96)
    )
) }

/**
 * 7874 + 118 + 1 = 7993, the end of the _desc entry below plus one. This slice spans 61 bytes.
 */
@delegate:ResourceContentHash(-1838897212)
internal val Res_2.string.share_ui_plan_detail_practice_in_progress: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_in_progress", "share_ui_plan_detail_practice_in_progress",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7993, 61)
    )
) }

/**
 * 118 bytes from 7874, which is 7814 + 59 + 1 after share_ui_plan_detail_practice_completed.
 */
@delegate:ResourceContentHash(-457635509)
internal val Res_2.string.share_ui_plan_detail_practice_in_progress_desc: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_in_progress_desc", "share_ui_plan_detail_practice_in_progress_desc",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7874, 118)
    )
) }

/**
 * 8055 + 94 + 1 = 8150. This slice is 57 bytes long and ends before 8207.
 */
@delegate:ResourceContentHash(1411082239)
internal val Res_2.string.share_ui_plan_detail_practice_pending: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_pending", "share_ui_plan_detail_practice_pending",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8150, 57)
    )
) }

/**
 * 94 bytes from 8055, immediately after the in-progress label's end at 8054.
 */
@delegate:ResourceContentHash(-1160593342)
internal val Res_2.string.share_ui_plan_detail_practice_pending_desc: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_pending_desc", "share_ui_plan_detail_practice_pending_desc",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8055, 94)
    )
) }

/**
 * 8150 + 57 + 1 = 8208. These 78 bytes end before 8286.
 */
@delegate:ResourceContentHash(963141970)
internal val Res_2.string.share_ui_plan_detail_practice_progress: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_progress", "share_ui_plan_detail_practice_progress",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8208, 78)
    )
) }

/**
 * 8287 + 98 + 1 = 8386. The 61 bytes here end before 8447, and share_ui_plan_detail_practice
 * follows at 8448.
 */
@delegate:ResourceContentHash(-606349397)
internal val Res_2.string.share_ui_plan_detail_practice_unconquered: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_unconquered", "share_ui_plan_detail_practice_unconquered",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8386, 61)
    )
) }

/**
 * 98 bytes from 8287, which is one past the end of the progress slice at 8286.
 */
@delegate:ResourceContentHash(-405503349)
internal val Res_2.string.share_ui_plan_detail_practice_unconquered_desc: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_practice_unconquered_desc", "share_ui_plan_detail_practice_unconquered_desc",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8287, 98)
    )
) }

/**
 * 8448 + 49 + 1 = 8498, counted from share_ui_plan_detail_practice. This slice is 70 bytes long.
 */
@delegate:ResourceContentHash(681729046)
internal val Res_2.string.share_ui_plan_detail_retry: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_retry", "share_ui_plan_detail_retry",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8498, 70)
    )
) }

/**
 * 67 bytes from 8569. From here on, declaration order and byte order agree again.
 */
@delegate:ResourceContentHash(-834544599)
internal val Res_2.string.share_ui_plan_detail_start_date: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_start_date", "share_ui_plan_detail_start_date",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8569, 67)
    )
) }

/**
 * 8569 + 67 + 1 = 8637. The slice spans 65 bytes.
 */
@delegate:ResourceContentHash(1002468891)
internal val Res_2.string.share_ui_plan_detail_status_completed: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_completed", "share_ui_plan_detail_status_completed",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8637, 65)
    )
) }

/**
 * 109 bytes from 8703, ending before 8812.
 */
@delegate:ResourceContentHash(-2020820657)
internal val Res_2.string.share_ui_plan_detail_status_delay: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_delay", "share_ui_plan_detail_status_delay",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8703, 109)
    )
) }

/**
 * 106 bytes at 8813, ending before 8919.
 */
@delegate:ResourceContentHash(-1490704310)
internal val Res_2.string.share_ui_plan_detail_status_normal: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_normal", "share_ui_plan_detail_status_normal",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8813, 106)
    )
) }

/**
 * 8813 + 106 + 1 = 8920. This slice is 62 bytes long.
 */
@delegate:ResourceContentHash(-1184982557)
internal val Res_2.string.share_ui_plan_detail_status_paused: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_paused", "share_ui_plan_detail_status_paused",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8920, 62)
    )
) }

/**
 * 63 bytes from 8983, ending before 9046.
 */
@delegate:ResourceContentHash(2134127098)
internal val Res_2.string.share_ui_plan_detail_status_pending: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_pending", "share_ui_plan_detail_status_pending",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8983, 63)
    )
) }

/**
 * 8983 + 63 + 1 = 9047. The slice is another 63 bytes.
 */
@delegate:ResourceContentHash(-971302561)
internal val Res_2.string.share_ui_plan_detail_status_running: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_running", "share_ui_plan_detail_status_running",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9047, 63)
    )
) }

/**
 * 117 bytes from 9111. The next slice begins at 9229.
 */
@delegate:ResourceContentHash(365053186)
internal val Res_2.string.share_ui_plan_detail_status_serious_delay: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_serious_delay", "share_ui_plan_detail_status_serious_delay",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9111, 117)
    )
) }

/**
 * 63 bytes at 9229, ending before 9292.
 */
@delegate:ResourceContentHash(-113004673)
internal val Res_2.string.share_ui_plan_detail_status_stopped: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_stopped", "share_ui_plan_detail_status_stopped",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9229, 63)
    )
) }

/**
 * 120 bytes from 9293, the second-largest slice in this file after the 147-byte one at 6648.
 */
@delegate:ResourceContentHash(316795946)
internal val Res_2.string.share_ui_plan_detail_status_wait: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_status_wait", "share_ui_plan_detail_status_wait",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9293, 120)
    )
) }

/**
 * 9293 + 120 + 1 = 9414. This slice is 50 bytes long.
 */
@delegate:ResourceContentHash(-904537923)
internal val Res_2.string.share_ui_plan_detail_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_title", "share_ui_plan_detail_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9414, 50)
    )
) }

/**
 * 68 bytes from 9465, ending before 9533.
 */
@delegate:ResourceContentHash(1363509818)
internal val Res_2.string.share_ui_plan_detail_unconquered: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_detail_unconquered", "share_ui_plan_detail_unconquered",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9465, 68)
    )
) }

/**
 * 9465 + 68 + 1 = 9534. The slice spans 61 bytes.
 */
@delegate:ResourceContentHash(-241073206)
internal val Res_2.string.share_ui_plan_modify_current_progress: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_current_progress", "share_ui_plan_modify_current_progress",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9534, 61)
    )
) }

/**
 * 88 bytes from 9596, ending before 9684.
 */
@delegate:ResourceContentHash(948564834)
internal val Res_2.string.share_ui_plan_modify_cycle_count: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_cycle_count", "share_ui_plan_modify_cycle_count",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9596, 88)
    )
) }

/**
 * 50 bytes at 9685. The confirm slice follows at 9736.
 */
@delegate:ResourceContentHash(871174901)
internal val Res_2.string.share_ui_plan_modify_dialog_cancel: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_dialog_cancel", "share_ui_plan_modify_dialog_cancel",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9685, 50)
    )
) }

/**
 * 9685 + 50 + 1 = 9736. This slice is 51 bytes long.
 */
@delegate:ResourceContentHash(702630009)
internal val Res_2.string.share_ui_plan_modify_dialog_confirm: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_dialog_confirm", "share_ui_plan_modify_dialog_confirm",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9736, 51)
    )
) }

/**
 * 49 bytes from 9788, ending before 9837.
 */
@delegate:ResourceContentHash(-1084179836)
internal val Res_2.string.share_ui_plan_modify_dialog_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_dialog_title", "share_ui_plan_modify_dialog_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9788, 49)
    )
) }

/**
 * 9788 + 49 + 1 = 9838. The slice spans 76 bytes.
 */
@delegate:ResourceContentHash(1852339517)
internal val Res_2.string.share_ui_plan_modify_finish_time: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_finish_time", "share_ui_plan_modify_finish_time",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9838, 76)
    )
) }

/**
 * 79 bytes from 9915, ending before 9994.
 */
@delegate:ResourceContentHash(-623245978)
internal val Res_2.string.share_ui_plan_modify_preview_failed: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_preview_failed", "share_ui_plan_modify_preview_failed",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9915, 79)
    )
) }

/**
 * 9915 + 79 + 1 = 9995. This slice is 80 bytes long.
 */
@delegate:ResourceContentHash(-162721462)
internal val Res_2.string.share_ui_plan_modify_preview_pending: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_preview_pending", "share_ui_plan_modify_preview_pending",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9995, 80)
    )
) }

/**
 * 63 bytes from 10076, ending before 10139.
 */
@delegate:ResourceContentHash(57426835)
internal val Res_2.string.share_ui_plan_modify_remaining_sessions: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_remaining_sessions", "share_ui_plan_modify_remaining_sessions",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10076, 63)
    )
) }

/**
 * 10076 + 63 + 1 = 10140. The slice spans 67 bytes.
 */
@delegate:ResourceContentHash(-45414793)
internal val Res_2.string.share_ui_plan_modify_session_question_count: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_session_question_count", "share_ui_plan_modify_session_question_count",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10140, 67)
    )
) }

/**
 * 65 bytes from 10208, ending before 10273.
 */
@delegate:ResourceContentHash(-116309645)
internal val Res_2.string.share_ui_plan_modify_session_time: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_session_time", "share_ui_plan_modify_session_time",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10208, 65)
    )
) }

/**
 * At 45 bytes from 10274, this is shorter than any plan slice above it.
 */
@delegate:ResourceContentHash(1669218)
internal val Res_2.string.share_ui_plan_modify_session_unit: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_session_unit", "share_ui_plan_modify_session_unit",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10274, 45)
    )
) }

/**
 * 10274 + 45 + 1 = 10320. This slice is 63 bytes long.
 */
@delegate:ResourceContentHash(-2095759347)
internal val Res_2.string.share_ui_plan_modify_status_light_delay: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_status_light_delay", "share_ui_plan_modify_status_light_delay",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10320, 63)
    )
) }

/**
 * 65 bytes from 10384, ending before 10449.
 */
@delegate:ResourceContentHash(1135845602)
internal val Res_2.string.share_ui_plan_modify_status_normal_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_status_normal_simple", "share_ui_plan_modify_status_normal_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10384, 65)
    )
) }

/**
 * 10384 + 65 + 1 = 10450. The slice spans 72 bytes.
 */
@delegate:ResourceContentHash(1040276705)
internal val Res_2.string.share_ui_plan_modify_status_serious_delay_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_status_serious_delay_simple", "share_ui_plan_modify_status_serious_delay_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10450, 72)
    )
) }

/**
 * 109 bytes from 10523, ending before 10632.
 */
@delegate:ResourceContentHash(-1231835264)
internal val Res_2.string.share_ui_plan_modify_stop_confirm: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_stop_confirm", "share_ui_plan_modify_stop_confirm",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10523, 109)
    )
) }

/**
 * 10523 + 109 + 1 = 10633. This slice is 54 bytes long.
 */
@delegate:ResourceContentHash(-517993794)
internal val Res_2.string.share_ui_plan_modify_stop_plan: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_stop_plan", "share_ui_plan_modify_stop_plan",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10633, 54)
    )
) }

/**
 * 91 bytes from 10688, ending before 10779.
 */
@delegate:ResourceContentHash(-1796569292)
internal val Res_2.string.share_ui_plan_modify_submit_confirm: StringResource by 
    lazy { StringResource(
    "string:share_ui_plan_modify_submit_confirm", "share_ui_plan_modify_submit_confirm",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10688, 91)
    )
) }

/**
 * 10688 + 91 + 1 = 10780. The slice spans 58 bytes.
 */
@delegate:ResourceContentHash(379068612)
internal val Res_2.string.share_ui_practice_record_calendar_back: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_calendar_back", "share_ui_practice_record_calendar_back",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10780, 58)
    )
) }

/**
 * 67 bytes from 10839, ending before 10906.
 */
@delegate:ResourceContentHash(1007668029)
internal val Res_2.string.share_ui_practice_record_calendar_month: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_calendar_month", "share_ui_practice_record_calendar_month",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10839, 67)
    )
) }

/**
 * 10839 + 67 + 1 = 10907. This slice is 83 bytes long.
 */
@delegate:ResourceContentHash(-566122074)
internal val Res_2.string.share_ui_practice_record_detail_spelling_answer: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_detail_spelling_answer", "share_ui_practice_record_detail_spelling_answer",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10907, 83)
    )
) }

/**
 * 69 bytes from 10991, ending before 11060.
 */
@delegate:ResourceContentHash(370968646)
internal val Res_2.string.share_ui_practice_record_detail_stat_duration: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_detail_stat_duration", "share_ui_practice_record_detail_stat_duration",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10991, 69)
    )
) }

/**
 * 10991 + 69 + 1 = 11061. The slice spans 66 bytes.
 */
@delegate:ResourceContentHash(-2035138821)
internal val Res_2.string.share_ui_practice_record_detail_stat_total: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_detail_stat_total", "share_ui_practice_record_detail_stat_total",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11061, 66)
    )
) }

/**
 * 66 bytes from 11128, the same size as the slice before it.
 */
@delegate:ResourceContentHash(1492235620)
internal val Res_2.string.share_ui_practice_record_detail_stat_wrong: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_detail_stat_wrong", "share_ui_practice_record_detail_stat_wrong",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11128, 66)
    )
) }

/**
 * 11128 + 66 + 1 = 11195. This slice is 62 bytes long.
 */
@delegate:ResourceContentHash(2065983601)
internal val Res_2.string.share_ui_practice_record_detail_status_pending: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_detail_status_pending", "share_ui_practice_record_detail_status_pending",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11195, 62)
    )
) }

/**
 * 61 bytes from 11258, ending before 11319.
 */
@delegate:ResourceContentHash(-982991222)
internal val Res_2.string.share_ui_practice_record_detail_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_detail_title", "share_ui_practice_record_detail_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11258, 61)
    )
) }

/**
 * 11258 + 61 + 1 = 11320. The slice spans 54 bytes.
 */
@delegate:ResourceContentHash(-1398114081)
internal val Res_2.string.share_ui_practice_record_title: StringResource by 
    lazy { StringResource(
    "string:share_ui_practice_record_title", "share_ui_practice_record_title",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11320, 54)
    )
) }

/**
 * 70 bytes from 11375, ending before 11445.
 */
@delegate:ResourceContentHash(1129372635)
internal val Res_2.string.share_ui_report_chinese_poetry_type_author: StringResource by 
    lazy { StringResource(
    "string:share_ui_report_chinese_poetry_type_author", "share_ui_report_chinese_poetry_type_author",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11375, 70)
    )
) }

/**
 * 11375 + 70 + 1 = 11446. This slice is 60 bytes long.
 */
@delegate:ResourceContentHash(354432560)
internal val Res_2.string.share_ui_report_chinese_poetry_type_sentence: StringResource by 
    lazy { StringResource(
    "string:share_ui_report_chinese_poetry_type_sentence", "share_ui_report_chinese_poetry_type_sentence",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11446, 60)
    )
) }

/**
 * At 30 bytes from 11507, this ties share_ui_right and share_ui_wrong for the smallest slice in
 * this file.
 */
@delegate:ResourceContentHash(-28812340)
internal val Res_2.string.share_ui_retry: StringResource by 
    lazy { StringResource(
    "string:share_ui_retry", "share_ui_retry",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11507, 30)
    )
) }

/**
 * 11507 + 30 + 1 = 11538. This slice is also 30 bytes long.
 */
@delegate:ResourceContentHash(914319299)
internal val Res_2.string.share_ui_right: StringResource by 
    lazy { StringResource(
    "string:share_ui_right", "share_ui_right",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11538, 30)
    )
) }

/**
 * 36 bytes from 11569, ending before 11605.
 */
@delegate:ResourceContentHash(1667265)
internal val Res_2.string.share_ui_saturday_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_saturday_simple", "share_ui_saturday_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11569, 36)
    )
) }

/**
 * 11569 + 36 + 1 = 11606. The slice spans 34 bytes.
 */
@delegate:ResourceContentHash(1689794)
internal val Res_2.string.share_ui_sunday_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_sunday_simple", "share_ui_sunday_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11606, 34)
    )
) }

/**
 * 36 bytes from 11641, ending before 11677.
 */
@delegate:ResourceContentHash(1669138)
internal val Res_2.string.share_ui_thursday_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_thursday_simple", "share_ui_thursday_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11641, 36)
    )
) }

/**
 * 11641 + 36 + 1 = 11678. This slice is 65 bytes long.
 */
@delegate:ResourceContentHash(554818041)
internal val Res_2.string.share_ui_tools_tab_chinese_wrong_book: StringResource by 
    lazy { StringResource(
    "string:share_ui_tools_tab_chinese_wrong_book", "share_ui_tools_tab_chinese_wrong_book",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11678, 65)
    )
) }

/**
 * 65 bytes from 11744, ending before 11809.
 */
@delegate:ResourceContentHash(-651688819)
internal val Res_2.string.share_ui_tools_tab_english_wrong_book: StringResource by 
    lazy { StringResource(
    "string:share_ui_tools_tab_english_wrong_book", "share_ui_tools_tab_english_wrong_book",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11744, 65)
    )
) }

/**
 * 11744 + 65 + 1 = 11810. The slice spans 62 bytes.
 */
@delegate:ResourceContentHash(1803374203)
internal val Res_2.string.share_ui_tools_tab_math_wrong_book: StringResource by 
    lazy { StringResource(
    "string:share_ui_tools_tab_math_wrong_book", "share_ui_tools_tab_math_wrong_book",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11810, 62)
    )
) }

/**
 * 53 bytes from 11873, ending before 11926.
 */
@delegate:ResourceContentHash(1623211635)
internal val Res_2.string.share_ui_tools_tab_view_wrong: StringResource by 
    lazy { StringResource(
    "string:share_ui_tools_tab_view_wrong", "share_ui_tools_tab_view_wrong",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11873, 53)
    )
) }

/**
 * 11873 + 53 + 1 = 11927. This slice is 35 bytes long.
 */
@delegate:ResourceContentHash(1655539)
internal val Res_2.string.share_ui_tuesday_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_tuesday_simple", "share_ui_tuesday_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11927, 35)
    )
) }

/**
 * 41 bytes from 11963, ending before 12004.
 */
@delegate:ResourceContentHash(-410147713)
internal val Res_2.string.share_ui_weak: StringResource by 
    lazy { StringResource(
    "string:share_ui_weak", "share_ui_weak",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11963, 41)
    )
) }

/**
 * 11963 + 41 + 1 = 12005. The slice spans 37 bytes.
 */
@delegate:ResourceContentHash(1655288)
internal val Res_2.string.share_ui_wednesday_simple: StringResource by 
    lazy { StringResource(
    "string:share_ui_wednesday_simple", "share_ui_wednesday_simple",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12005, 37)
    )
) }

/**
 * 12005 + 37 + 1 = 12043. These 30 bytes end before 12073, the highest end offset of any slice
 * here, so no entry in this file reads past byte 12072.
 */
@delegate:ResourceContentHash(354448907)
internal val Res_2.string.share_ui_wrong: StringResource by 
    lazy { StringResource(
    "string:share_ui_wrong", "share_ui_wrong",
    setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12043, 30)
    )
) }

@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // Each key must equal the key inside the StringResource it maps to. Nothing here checks that, so
  // an edit has to change both places together.
  map.put("share_ui_plan_detail_chinese_type_pinyin", Res_2.string.share_ui_plan_detail_chinese_type_pinyin)
  map.put("share_ui_plan_detail_chinese_type_radical", Res_2.string.share_ui_plan_detail_chinese_type_radical)
  map.put("share_ui_plan_detail_current_task", Res_2.string.share_ui_plan_detail_current_task)
  map.put("share_ui_plan_detail_daily_problem_count", Res_2.string.share_ui_plan_detail_daily_problem_count)
  map.put("share_ui_plan_detail_estimated_daily_minutes", Res_2.string.share_ui_plan_detail_estimated_daily_minutes)
  map.put("share_ui_plan_detail_expected_finish_date", Res_2.string.share_ui_plan_detail_expected_finish_date)
  // Split across two lines only for width; the call is the same single put as the others.
  map.put("share_ui_plan_detail_expected_finish_from_start",
      Res_2.string.share_ui_plan_detail_expected_finish_from_start)
  map.put("share_ui_plan_detail_expected_finish_only_days",
      Res_2.string.share_ui_plan_detail_expected_finish_only_days)
  map.put("share_ui_plan_detail_focus_subtitle", Res_2.string.share_ui_plan_detail_focus_subtitle)
  map.put("share_ui_plan_detail_focus_title", Res_2.string.share_ui_plan_detail_focus_title)
  map.put("share_ui_plan_detail_full_range_placeholder",
      Res_2.string.share_ui_plan_detail_full_range_placeholder)
  map.put("share_ui_plan_detail_full_range_title", Res_2.string.share_ui_plan_detail_full_range_title)
  map.put("share_ui_plan_detail_full_record", Res_2.string.share_ui_plan_detail_full_record)
  map.put("share_ui_plan_detail_group_cn_basic", Res_2.string.share_ui_plan_detail_group_cn_basic)
  map.put("share_ui_plan_detail_group_cn_dictation",
      Res_2.string.share_ui_plan_detail_group_cn_dictation)
  map.put("share_ui_plan_detail_group_cn_pinyin", Res_2.string.share_ui_plan_detail_group_cn_pinyin)
  map.put("share_ui_plan_detail_group_cn_poetry", Res_2.string.share_ui_plan_detail_group_cn_poetry)
  map.put("share_ui_plan_detail_group_count", Res_2.string.share_ui_plan_detail_group_count)
  map.put("share_ui_plan_detail_group_en_dictation",
      Res_2.string.share_ui_plan_detail_group_en_dictation)
  map.put("share_ui_plan_detail_group_en_grammar",
      Res_2.string.share_ui_plan_detail_group_en_grammar)
  map.put("share_ui_plan_detail_group_en_word", Res_2.string.share_ui_plan_detail_group_en_word)
  map.put("share_ui_plan_detail_knowledge_practice_title",
      Res_2.string.share_ui_plan_detail_knowledge_practice_title)
  map.put("share_ui_plan_detail_loading", Res_2.string.share_ui_plan_detail_loading)
  map.put("share_ui_plan_detail_math_correct_rate",
      Res_2.string.share_ui_plan_detail_math_correct_rate)
  map.put("share_ui_plan_detail_math_knowledge", Res_2.string.share_ui_plan_detail_math_knowledge)
  map.put("share_ui_plan_detail_math_problem_count",
      Res_2.string.share_ui_plan_detail_math_problem_count)
  // The puts follow declaration order rather than byte order. For an insertion-ordered map, that
  // order is also the iteration order.
  map.put("share_ui_plan_detail_practice", Res_2.string.share_ui_plan_detail_practice)
  map.put("share_ui_plan_detail_practice_completed",
      Res_2.string.share_ui_plan_detail_practice_completed)
  map.put("share_ui_plan_detail_practice_completed_desc",
      Res_2.string.share_ui_plan_detail_practice_completed_desc)
  map.put("share_ui_plan_detail_practice_in_progress",
      Res_2.string.share_ui_plan_detail_practice_in_progress)
  map.put("share_ui_plan_detail_practice_in_progress_desc",
      Res_2.string.share_ui_plan_detail_practice_in_progress_desc)
  map.put("share_ui_plan_detail_practice_pending", Res_2.string.share_ui_plan_detail_practice_pending)
  map.put("share_ui_plan_detail_practice_pending_desc",
      Res_2.string.share_ui_plan_detail_practice_pending_desc)
  map.put("share_ui_plan_detail_practice_progress",
      Res_2.string.share_ui_plan_detail_practice_progress)
  map.put("share_ui_plan_detail_practice_unconquered",
      Res_2.string.share_ui_plan_detail_practice_unconquered)
  map.put("share_ui_plan_detail_practice_unconquered_desc",
      Res_2.string.share_ui_plan_detail_practice_unconquered_desc)
  map.put("share_ui_plan_detail_retry", Res_2.string.share_ui_plan_detail_retry)
  map.put("share_ui_plan_detail_start_date", Res_2.string.share_ui_plan_detail_start_date)
  map.put("share_ui_plan_detail_status_completed",
      Res_2.string.share_ui_plan_detail_status_completed)
  map.put("share_ui_plan_detail_status_delay", Res_2.string.share_ui_plan_detail_status_delay)
  map.put("share_ui_plan_detail_status_normal", Res_2.string.share_ui_plan_detail_status_normal)
  map.put("share_ui_plan_detail_status_paused", Res_2.string.share_ui_plan_detail_status_paused)
  map.put("share_ui_plan_detail_status_pending", Res_2.string.share_ui_plan_detail_status_pending)
  map.put("share_ui_plan_detail_status_running", Res_2.string.share_ui_plan_detail_status_running)
  map.put("share_ui_plan_detail_status_serious_delay",
      Res_2.string.share_ui_plan_detail_status_serious_delay)
  map.put("share_ui_plan_detail_status_stopped", Res_2.string.share_ui_plan_detail_status_stopped)
  map.put("share_ui_plan_detail_status_wait", Res_2.string.share_ui_plan_detail_status_wait)
  map.put("share_ui_plan_detail_title", Res_2.string.share_ui_plan_detail_title)
  map.put("share_ui_plan_detail_unconquered", Res_2.string.share_ui_plan_detail_unconquered)
  map.put("share_ui_plan_modify_current_progress",
      Res_2.string.share_ui_plan_modify_current_progress)
  map.put("share_ui_plan_modify_cycle_count", Res_2.string.share_ui_plan_modify_cycle_count)
  map.put("share_ui_plan_modify_dialog_cancel", Res_2.string.share_ui_plan_modify_dialog_cancel)
  map.put("share_ui_plan_modify_dialog_confirm", Res_2.string.share_ui_plan_modify_dialog_confirm)
  map.put("share_ui_plan_modify_dialog_title", Res_2.string.share_ui_plan_modify_dialog_title)
  map.put("share_ui_plan_modify_finish_time", Res_2.string.share_ui_plan_modify_finish_time)
  map.put("share_ui_plan_modify_preview_failed", Res_2.string.share_ui_plan_modify_preview_failed)
  map.put("share_ui_plan_modify_preview_pending", Res_2.string.share_ui_plan_modify_preview_pending)
  map.put("share_ui_plan_modify_remaining_sessions",
      Res_2.string.share_ui_plan_modify_remaining_sessions)
  map.put("share_ui_plan_modify_session_question_count",
      Res_2.string.share_ui_plan_modify_session_question_count)
  map.put("share_ui_plan_modify_session_time", Res_2.string.share_ui_plan_modify_session_time)
  map.put("share_ui_plan_modify_session_unit", Res_2.string.share_ui_plan_modify_session_unit)
  map.put("share_ui_plan_modify_status_light_delay",
      Res_2.string.share_ui_plan_modify_status_light_delay)
  map.put("share_ui_plan_modify_status_normal_simple",
      Res_2.string.share_ui_plan_modify_status_normal_simple)
  map.put("share_ui_plan_modify_status_serious_delay_simple",
      Res_2.string.share_ui_plan_modify_status_serious_delay_simple)
  map.put("share_ui_plan_modify_stop_confirm", Res_2.string.share_ui_plan_modify_stop_confirm)
  map.put("share_ui_plan_modify_stop_plan", Res_2.string.share_ui_plan_modify_stop_plan)
  map.put("share_ui_plan_modify_submit_confirm", Res_2.string.share_ui_plan_modify_submit_confirm)
  // From here on, the keys move past the plan group; each one still maps to the property of the
  // same name.
  map.put("share_ui_practice_record_calendar_back",
      Res_2.string.share_ui_practice_record_calendar_back)
  map.put("share_ui_practice_record_calendar_month",
      Res_2.string.share_ui_practice_record_calendar_month)
  map.put("share_ui_practice_record_detail_spelling_answer",
      Res_2.string.share_ui_practice_record_detail_spelling_answer)
  map.put("share_ui_practice_record_detail_stat_duration",
      Res_2.string.share_ui_practice_record_detail_stat_duration)
  map.put("share_ui_practice_record_detail_stat_total",
      Res_2.string.share_ui_practice_record_detail_stat_total)
  map.put("share_ui_practice_record_detail_stat_wrong",
      Res_2.string.share_ui_practice_record_detail_stat_wrong)
  map.put("share_ui_practice_record_detail_status_pending",
      Res_2.string.share_ui_practice_record_detail_status_pending)
  map.put("share_ui_practice_record_detail_title", Res_2.string.share_ui_practice_record_detail_title)
  map.put("share_ui_practice_record_title", Res_2.string.share_ui_practice_record_title)
  map.put("share_ui_report_chinese_poetry_type_author",
      Res_2.string.share_ui_report_chinese_poetry_type_author)
  map.put("share_ui_report_chinese_poetry_type_sentence",
      Res_2.string.share_ui_report_chinese_poetry_type_sentence)
  map.put("share_ui_retry", Res_2.string.share_ui_retry)
  map.put("share_ui_right", Res_2.string.share_ui_right)
  map.put("share_ui_saturday_simple", Res_2.string.share_ui_saturday_simple)
  map.put("share_ui_sunday_simple", Res_2.string.share_ui_sunday_simple)
  map.put("share_ui_thursday_simple", Res_2.string.share_ui_thursday_simple)
  map.put("share_ui_tools_tab_chinese_wrong_book",
      Res_2.string.share_ui_tools_tab_chinese_wrong_book)
  map.put("share_ui_tools_tab_english_wrong_book",
      Res_2.string.share_ui_tools_tab_english_wrong_book)
  map.put("share_ui_tools_tab_math_wrong_book", Res_2.string.share_ui_tools_tab_math_wrong_book)
  map.put("share_ui_tools_tab_view_wrong", Res_2.string.share_ui_tools_tab_view_wrong)
  map.put("share_ui_tuesday_simple", Res_2.string.share_ui_tuesday_simple)
  map.put("share_ui_weak", Res_2.string.share_ui_weak)
  map.put("share_ui_wednesday_simple", Res_2.string.share_ui_wednesday_simple)
  // After this put, the map holds every StringResource declared in this file, each already built
  // by the read in its own put.
  map.put("share_ui_wrong", Res_2.string.share_ui_wrong)
}
