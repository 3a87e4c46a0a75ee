/*
 * Declares lazily built string resources as extension properties on Res.string, each pointing at
 * one byte range inside a single shared strings file, and provides a function that registers all
 * of them in a caller's map by key. Every property builds its path from the private prefix MD plus
 * "values/strings.commonMain.cvr", so all entries read from the same file and differ only in their
 * offset and length. No StringResource is created until its property is first read. The collector
 * function reads every property, so calling it forces all of them to be built at once. The
 * file-level opt-in lets these declarations and the collector use API marked InternalResourceApi
 * without repeating the opt-in on each one.
 */
@file:OptIn(InternalResourceApi::class)

package zalretia.shareui.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Holds the folder prefix shared by every ResourceItem path below. Joined with the suffix, each
 * item resolves to
 * "composeResources/zalretia.shareui.generated.resources/values/strings.commonMain.cvr". Changing
 * this value moves every string in this file at once. Because it is private, it can be referenced
 * only from this file.
 */
private const val MD: String = "composeResources/zalretia.shareui.generated.resources/"

@delegate:ResourceContentHash(919911788)
internal val Res.string.share_ui_collapse: StringResource by lazy { StringResource("string:share_ui_collapse", "share_ui_collapse", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 33),
    )) }

/**
 * Offsets in this file follow one rule: each start equals the previous start plus its length plus
 * one. Here that gives 10 + 33 + 1 = 44, and then 44 + 44 + 1 = 89 for the next entry. So if one
 * string's length changes, every later offset changes too, and the numbers must be kept in step
 * with the .cvr file rather than edited one at a time.
 */
@delegate:ResourceContentHash(915825096)
internal val Res.string.share_ui_create_plan_15_days: StringResource by lazy { StringResource("string:share_ui_create_plan_15_days", "share_ui_create_plan_15_days", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44, 44),
    )) }

/**
 * This entry and the 2, 3 and 4 "or_more" entries all have a length of 54, but they are not
 * contiguous. The 30_days entry at 199 falls between the 2 and 3 entries.
 */
@delegate:ResourceContentHash(186909368)
internal val Res.string.share_ui_create_plan_1_or_more: StringResource by lazy { StringResource("string:share_ui_create_plan_1_or_more", "share_ui_create_plan_1_or_more", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89, 54),
    )) }

/**
 * Starts at 89 + 54 + 1 = 144, right after the 1_or_more range.
 */
@delegate:ResourceContentHash(-1462065464)
internal val Res.string.share_ui_create_plan_2_or_more: StringResource by lazy { StringResource("string:share_ui_create_plan_2_or_more", "share_ui_create_plan_2_or_more", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144, 54),
    )) }

/**
 * The "30_days" key sorts between "2_or_more" and "3_or_more" because '0' comes before '_' in
 * character order. Both the declarations and the byte positions follow that order here: 144 + 54 +
 * 1 = 199.
 */
@delegate:ResourceContentHash(-291356414)
internal val Res.string.share_ui_create_plan_30_days: StringResource by lazy { StringResource("string:share_ui_create_plan_30_days", "share_ui_create_plan_30_days", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 199, 44),
    )) }

/**
 * Resumes the "or_more" series after the 30_days range: 199 + 44 + 1 = 244.
 */
@delegate:ResourceContentHash(-1351749634)
internal val Res.string.share_ui_create_plan_3_or_more: StringResource by lazy { StringResource("string:share_ui_create_plan_3_or_more", "share_ui_create_plan_3_or_more", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 244, 54),
    )) }

/**
 * 244 + 54 + 1 = 299, so the four "or_more" ranges together with 30_days cover bytes 89 through
 * 352 without overlap.
 */
@delegate:ResourceContentHash(869973761)
internal val Res.string.share_ui_create_plan_4_or_more: StringResource by lazy { StringResource("string:share_ui_create_plan_4_or_more", "share_ui_create_plan_4_or_more", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 299, 54),
    )) }

@delegate:ResourceContentHash(464197750)
internal val Res.string.share_ui_create_plan_brief_title: StringResource by lazy { StringResource("string:share_ui_create_plan_brief_title", "share_ui_create_plan_brief_title", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 354, 56),
    )) }

/**
 * Its hash value, 1368827531, also appears on share_ui_high_rate_chinese_base further down. The
 * two entries still keep separate ranges, 411 here and 5115 there, so matching hashes do not mean
 * shared bytes.
 */
@delegate:ResourceContentHash(1368827531)
internal val Res.string.share_ui_create_plan_cn_basic: StringResource by lazy { StringResource("string:share_ui_create_plan_cn_basic", "share_ui_create_plan_cn_basic", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 411, 53),
    )) }

@delegate:ResourceContentHash(761763868)
internal val Res.string.share_ui_create_plan_cn_dictation: StringResource by lazy { StringResource("string:share_ui_create_plan_cn_dictation", "share_ui_create_plan_cn_dictation", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 465, 65),
    )) }

/**
 * 465 + 65 + 1 = 531, directly after the dictation range. The pinyin and poetry entries both have
 * a length of 54.
 */
@delegate:ResourceContentHash(652036144)
internal val Res.string.share_ui_create_plan_cn_pinyin: StringResource by lazy { StringResource("string:share_ui_create_plan_cn_pinyin", "share_ui_create_plan_cn_pinyin", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 531, 54),
    )) }

@delegate:ResourceContentHash(530319590)
internal val Res.string.share_ui_create_plan_cn_poetry: StringResource by lazy { StringResource("string:share_ui_create_plan_cn_poetry", "share_ui_create_plan_cn_poetry", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 586, 54),
    )) }

/**
 * Carries the same hash value as share_ui_err_book_weak_count_option_0 but has its own range, 46
 * bytes at 641, against 53 bytes at 4802 for the other. Editing one range leaves the other
 * untouched.
 */
@delegate:ResourceContentHash(-2141940001)
internal val Res.string.share_ui_create_plan_count_all: StringResource by lazy { StringResource("string:share_ui_create_plan_count_all", "share_ui_create_plan_count_all", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 641, 46),
    )) }

@delegate:ResourceContentHash(1803169871)
internal val Res.string.share_ui_create_plan_count_hint: StringResource by lazy { StringResource("string:share_ui_create_plan_count_hint", "share_ui_create_plan_count_hint", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 688, 59),
    )) }

/**
 * 688 + 59 + 1 = 748. This range is 86 bytes long, one byte shorter than the refresh_failed entry
 * at 2625.
 */
@delegate:ResourceContentHash(-322388161)
internal val Res.string.share_ui_create_plan_create_failed: StringResource by lazy { StringResource("string:share_ui_create_plan_create_failed", "share_ui_create_plan_create_failed", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 748, 86),
    )) }

/**
 * 748 + 86 + 1 = 835. The pending text follows the failed text directly in the file.
 */
@delegate:ResourceContentHash(1332180916)
internal val Res.string.share_ui_create_plan_create_pending: StringResource by lazy { StringResource("string:share_ui_create_plan_create_pending", "share_ui_create_plan_create_pending", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 835, 79),
    )) }

@delegate:ResourceContentHash(1762572057)
internal val Res.string.share_ui_create_plan_cycle_count: StringResource by lazy { StringResource("string:share_ui_create_plan_cycle_count", "share_ui_create_plan_cycle_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 915, 52),
    )) }

@delegate:ResourceContentHash(-106629417)
internal val Res.string.share_ui_create_plan_daily_question_count: StringResource by lazy { StringResource("string:share_ui_create_plan_daily_question_count", "share_ui_create_plan_daily_question_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 968, 65),
    )) }

/**
 * 968 + 65 + 1 = 1034 places the day unit right after the daily question count range.
 */
@delegate:ResourceContentHash(1674825)
internal val Res.string.share_ui_create_plan_day_unit: StringResource by lazy { StringResource("string:share_ui_create_plan_day_unit", "share_ui_create_plan_day_unit", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1034, 41),
    )) }

/**
 * At 194 bytes, this is the longest range in this file. It spans 1076 through 1269, and the
 * one-byte gap puts the next entry at 1271.
 */
@delegate:ResourceContentHash(-871257894)
internal val Res.string.share_ui_create_plan_done_hint: StringResource by lazy { StringResource("string:share_ui_create_plan_done_hint", "share_ui_create_plan_done_hint", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1076, 194),
    )) }

/**
 * 1076 + 194 + 1 = 1271, the start right after the long done_hint range.
 */
@delegate:ResourceContentHash(-720573308)
internal val Res.string.share_ui_create_plan_done_title: StringResource by lazy { StringResource("string:share_ui_create_plan_done_title", "share_ui_create_plan_done_title", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1271, 67),
    )) }

@delegate:ResourceContentHash(-177524269)
internal val Res.string.share_ui_create_plan_estimated_daily_time: StringResource by lazy { StringResource("string:share_ui_create_plan_estimated_daily_time", "share_ui_create_plan_estimated_daily_time", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1339, 73),
    )) }

@delegate:ResourceContentHash(-880878585)
internal val Res.string.share_ui_create_plan_expected_finish_date: StringResource by lazy { StringResource("string:share_ui_create_plan_expected_finish_date", "share_ui_create_plan_expected_finish_date", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1413, 85),
    )) }

/**
 * Shares its hash value with share_ui_create_plan_step_finish, yet the lengths differ, 51 here and
 * 56 there. Matching hash values therefore do not imply equal ranges.
 */
@delegate:ResourceContentHash(734942580)
internal val Res.string.share_ui_create_plan_finish: StringResource by lazy { StringResource("string:share_ui_create_plan_finish", "share_ui_create_plan_finish", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1499, 51),
    )) }

/**
 * Weekday entries are spread through this list by key order rather than by calendar order. Friday
 * sits at 1551, Monday at 2311 and Sunday at 3218.
 */
@delegate:ResourceContentHash(-1712543992)
internal val Res.string.share_ui_create_plan_friday: StringResource by lazy { StringResource("string:share_ui_create_plan_friday", "share_ui_create_plan_friday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1551, 43),
    )) }

/**
 * 1551 + 43 + 1 = 1595 starts the run of "group_" entries, which stay contiguous up to
 * wrong_count, ending at 2201.
 */
@delegate:ResourceContentHash(-1614795889)
internal val Res.string.share_ui_create_plan_group_cycle_count: StringResource by lazy { StringResource("string:share_ui_create_plan_group_cycle_count", "share_ui_create_plan_group_cycle_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1595, 70),
    )) }

@delegate:ResourceContentHash(2138146828)
internal val Res.string.share_ui_create_plan_group_daily_practice: StringResource by lazy { StringResource("string:share_ui_create_plan_group_daily_practice", "share_ui_create_plan_group_daily_practice", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1666, 73),
    )) }

@delegate:ResourceContentHash(78207548)
internal val Res.string.share_ui_create_plan_group_error_rate: StringResource by lazy { StringResource("string:share_ui_create_plan_group_error_rate", "share_ui_create_plan_group_error_rate", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1740, 57),
    )) }

@delegate:ResourceContentHash(148839752)
internal val Res.string.share_ui_create_plan_group_knowledge_type: StringResource by lazy { StringResource("string:share_ui_create_plan_group_knowledge_type", "share_ui_create_plan_group_knowledge_type", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1798, 69),
    )) }

@delegate:ResourceContentHash(692591472)
internal val Res.string.share_ui_create_plan_group_mistake_period: StringResource by lazy { StringResource("string:share_ui_create_plan_group_mistake_period", "share_ui_create_plan_group_mistake_period", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1868, 73),
    )) }

@delegate:ResourceContentHash(1706633100)
internal val Res.string.share_ui_create_plan_group_practice_date: StringResource by lazy { StringResource("string:share_ui_create_plan_group_practice_date", "share_ui_create_plan_group_practice_date", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1942, 64),
    )) }

/**
 * Carries the same hash value as share_ui_create_plan_step_range but points to 56 bytes at 2007,
 * while that entry points to 55 bytes at 2947.
 */
@delegate:ResourceContentHash(-562808192)
internal val Res.string.share_ui_create_plan_group_range: StringResource by lazy { StringResource("string:share_ui_create_plan_group_range", "share_ui_create_plan_group_range", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2007, 56),
    )) }

@delegate:ResourceContentHash(-1533636138)
internal val Res.string.share_ui_create_plan_group_total_practice_count: StringResource by lazy { StringResource("string:share_ui_create_plan_group_total_practice_count", "share_ui_create_plan_group_total_practice_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2064, 75),
    )) }

/**
 * 2064 + 75 + 1 = 2140, directly after the 75-byte total_practice_count range.
 */
@delegate:ResourceContentHash(400314602)
internal val Res.string.share_ui_create_plan_group_wrong_count: StringResource by lazy { StringResource("string:share_ui_create_plan_group_wrong_count", "share_ui_create_plan_group_wrong_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2140, 62),
    )) }

/**
 * Shares its hash value with share_ui_high_rate_err, whose range is 46 bytes at 5529, against 58
 * bytes at 2203 here.
 */
@delegate:ResourceContentHash(-175926235)
internal val Res.string.share_ui_create_plan_high_rate_err: StringResource by lazy { StringResource("string:share_ui_create_plan_high_rate_err", "share_ui_create_plan_high_rate_err", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2203, 58),
    )) }

@delegate:ResourceContentHash(-1663555295)
internal val Res.string.share_ui_create_plan_minute_unit: StringResource by lazy { StringResource("string:share_ui_create_plan_minute_unit", "share_ui_create_plan_minute_unit", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2262, 48),
    )) }

@delegate:ResourceContentHash(-1712544260)
internal val Res.string.share_ui_create_plan_monday: StringResource by lazy { StringResource("string:share_ui_create_plan_monday", "share_ui_create_plan_monday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2311, 43),
    )) }

@delegate:ResourceContentHash(-1310472859)
internal val Res.string.share_ui_create_plan_multi_select: StringResource by lazy { StringResource("string:share_ui_create_plan_multi_select", "share_ui_create_plan_multi_select", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2355, 57),
    )) }

@delegate:ResourceContentHash(-286318401)
internal val Res.string.share_ui_create_plan_next: StringResource by lazy { StringResource("string:share_ui_create_plan_next", "share_ui_create_plan_next", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2413, 45),
    )) }

@delegate:ResourceContentHash(-1131942616)
internal val Res.string.share_ui_create_plan_practice_count: StringResource by lazy { StringResource("string:share_ui_create_plan_practice_count", "share_ui_create_plan_practice_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2459, 59),
    )) }

@delegate:ResourceContentHash(1521136062)
internal val Res.string.share_ui_create_plan_previous: StringResource by lazy { StringResource("string:share_ui_create_plan_previous", "share_ui_create_plan_previous", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2519, 49),
    )) }

@delegate:ResourceContentHash(2096811701)
internal val Res.string.share_ui_create_plan_question_count: StringResource by lazy { StringResource("string:share_ui_create_plan_question_count", "share_ui_create_plan_question_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2569, 55),
    )) }

/**
 * 2569 + 55 + 1 = 2625. At 87 bytes, this is one of the longer create_plan ranges.
 */
@delegate:ResourceContentHash(-246779370)
internal val Res.string.share_ui_create_plan_refresh_failed: StringResource by lazy { StringResource("string:share_ui_create_plan_refresh_failed", "share_ui_create_plan_refresh_failed", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2625, 87),
    )) }

/**
 * 2625 + 87 + 1 = 2713, mirroring the failed-then-pending order used for the create entries at 748
 * and 835.
 */
@delegate:ResourceContentHash(-1762070133)
internal val Res.string.share_ui_create_plan_refresh_pending: StringResource by lazy { StringResource("string:share_ui_create_plan_refresh_pending", "share_ui_create_plan_refresh_pending", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2713, 80),
    )) }

@delegate:ResourceContentHash(-1712532274)
internal val Res.string.share_ui_create_plan_saturday: StringResource by lazy { StringResource("string:share_ui_create_plan_saturday", "share_ui_create_plan_saturday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2794, 45),
    )) }

/**
 * Shares its hash value with share_ui_high_rate_current_semester, but each points to its own
 * range, 2840 and 5171.
 */
@delegate:ResourceContentHash(-1248813020)
internal val Res.string.share_ui_create_plan_semester: StringResource by lazy { StringResource("string:share_ui_create_plan_semester", "share_ui_create_plan_semester", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2840, 49),
    )) }

/**
 * 2840 + 49 + 1 = 2890. It repeats the create_plan_finish hash value while keeping its own 56-byte
 * range.
 */
@delegate:ResourceContentHash(734942580)
internal val Res.string.share_ui_create_plan_step_finish: StringResource by lazy { StringResource("string:share_ui_create_plan_step_finish", "share_ui_create_plan_step_finish", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2890, 56),
    )) }

/**
 * 2890 + 56 + 1 = 2947. It repeats the group_range hash value.
 */
@delegate:ResourceContentHash(-562808192)
internal val Res.string.share_ui_create_plan_step_range: StringResource by lazy { StringResource("string:share_ui_create_plan_step_range", "share_ui_create_plan_step_range", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2947, 55),
    )) }

@delegate:ResourceContentHash(-1605784651)
internal val Res.string.share_ui_create_plan_step_strength: StringResource by lazy { StringResource("string:share_ui_create_plan_step_strength", "share_ui_create_plan_step_strength", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3003, 58),
    )) }

@delegate:ResourceContentHash(-1194351520)
internal val Res.string.share_ui_create_plan_subject_chinese: StringResource by lazy { StringResource("string:share_ui_create_plan_subject_chinese", "share_ui_create_plan_subject_chinese", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3062, 52),
    )) }

@delegate:ResourceContentHash(-847115020)
internal val Res.string.share_ui_create_plan_subject_english: StringResource by lazy { StringResource("string:share_ui_create_plan_subject_english", "share_ui_create_plan_subject_english", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3115, 52),
    )) }

@delegate:ResourceContentHash(1098140642)
internal val Res.string.share_ui_create_plan_subject_math: StringResource by lazy { StringResource("string:share_ui_create_plan_subject_math", "share_ui_create_plan_subject_math", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3168, 49),
    )) }

@delegate:ResourceContentHash(-1712509745)
internal val Res.string.share_ui_create_plan_sunday: StringResource by lazy { StringResource("string:share_ui_create_plan_sunday", "share_ui_create_plan_sunday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3218, 43),
    )) }

@delegate:ResourceContentHash(-1712530401)
internal val Res.string.share_ui_create_plan_thursday: StringResource by lazy { StringResource("string:share_ui_create_plan_thursday", "share_ui_create_plan_thursday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3262, 45),
    )) }

/**
 * 3262 + 45 + 1 = 3308. The title range is 70 bytes and ends at 3377.
 */
@delegate:ResourceContentHash(646529555)
internal val Res.string.share_ui_create_plan_title: StringResource by lazy { StringResource("string:share_ui_create_plan_title", "share_ui_create_plan_title", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3308, 70),
    )) }

@delegate:ResourceContentHash(-1712544000)
internal val Res.string.share_ui_create_plan_tuesday: StringResource by lazy { StringResource("string:share_ui_create_plan_tuesday", "share_ui_create_plan_tuesday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3379, 44),
    )) }

@delegate:ResourceContentHash(2040534275)
internal val Res.string.share_ui_create_plan_view_task: StringResource by lazy { StringResource("string:share_ui_create_plan_view_task", "share_ui_create_plan_view_task", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3424, 54),
    )) }

@delegate:ResourceContentHash(-410147713)
internal val Res.string.share_ui_create_plan_weak: StringResource by lazy { StringResource("string:share_ui_create_plan_weak", "share_ui_create_plan_weak", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3479, 53),
    )) }

@delegate:ResourceContentHash(-1712544251)
internal val Res.string.share_ui_create_plan_wednesday: StringResource by lazy { StringResource("string:share_ui_create_plan_wednesday", "share_ui_create_plan_wednesday", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3533, 46),
    )) }

/**
 * 3533 + 46 + 1 = 3580. This is the last create_plan entry; the range ends at 3648.
 */
@delegate:ResourceContentHash(1584758725)
internal val Res.string.share_ui_create_plan_zero_wrong_count: StringResource by lazy { StringResource("string:share_ui_create_plan_zero_wrong_count", "share_ui_create_plan_zero_wrong_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3580, 69),
    )) }

/**
 * 3580 + 69 + 1 = 3650. Key order moves from the create_plan family to shorter share_ui keys here,
 * and the offsets continue without a break.
 */
@delegate:ResourceContentHash(1468951961)
internal val Res.string.share_ui_days: StringResource by lazy { StringResource("string:share_ui_days", "share_ui_days", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3650, 33),
    )) }

/**
 * Starts the err_book family at 3650 + 33 + 1 = 3684.
 */
@delegate:ResourceContentHash(1826038359)
internal val Res.string.share_ui_err_book_all_textbook: StringResource by lazy { StringResource("string:share_ui_err_book_all_textbook", "share_ui_err_book_all_textbook", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3684, 54),
    )) }

@delegate:ResourceContentHash(-417412022)
internal val Res.string.share_ui_err_book_cn_group_dictation: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_dictation", "share_ui_err_book_cn_group_dictation", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3739, 52),
    )) }

@delegate:ResourceContentHash(1011352528)
internal val Res.string.share_ui_err_book_cn_group_pinyin: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_pinyin", "share_ui_err_book_cn_group_pinyin", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3792, 49),
    )) }

/**
 * Starts at 3921 even though it is declared before poetry_hint. The hint's range, 3842 through
 * 3919, comes first in the file. For this pair, byte order differs from declaration order, so
 * neighbouring declarations cannot be assumed to have rising offsets.
 */
@delegate:ResourceContentHash(889635974)
internal val Res.string.share_ui_err_book_cn_group_poetry: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_poetry", "share_ui_err_book_cn_group_poetry", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3921, 49),
    )) }

/**
 * Directly follows the pinyin range: 3792 + 49 + 1 = 3842. The plain poetry entry then continues
 * at 3842 + 78 + 1 = 3921.
 */
@delegate:ResourceContentHash(562149770)
internal val Res.string.share_ui_err_book_cn_group_poetry_hint: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_poetry_hint", "share_ui_err_book_cn_group_poetry_hint", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3842, 78),
    )) }

/**
 * Resumes after the poetry range: 3921 + 49 + 1 = 3971.
 */
@delegate:ResourceContentHash(1324524201)
internal val Res.string.share_ui_err_book_cn_group_radical: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_radical", "share_ui_err_book_cn_group_radical", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3971, 58),
    )) }

/**
 * The same inversion as the poetry pair applies here. The stroke range starts at 4030 + 78 + 1 =
 * 4109, after stroke_hint, although it is declared first.
 */
@delegate:ResourceContentHash(2104556503)
internal val Res.string.share_ui_err_book_cn_group_stroke: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_stroke", "share_ui_err_book_cn_group_stroke", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4109, 49),
    )) }

/**
 * 3971 + 58 + 1 = 4030, right after the radical range. Both hint entries are 78 bytes long.
 */
@delegate:ResourceContentHash(1205932232)
internal val Res.string.share_ui_err_book_cn_group_stroke_hint: StringResource by lazy { StringResource("string:share_ui_err_book_cn_group_stroke_hint", "share_ui_err_book_cn_group_stroke_hint", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4030, 78),
    )) }

/**
 * 4109 + 49 + 1 = 4159, continuing after the stroke range.
 */
@delegate:ResourceContentHash(-898113348)
internal val Res.string.share_ui_err_book_continuous_error: StringResource by lazy { StringResource("string:share_ui_err_book_continuous_error", "share_ui_err_book_continuous_error", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4159, 58),
    )) }

@delegate:ResourceContentHash(944755349)
internal val Res.string.share_ui_err_book_day_errors: StringResource by lazy { StringResource("string:share_ui_err_book_day_errors", "share_ui_err_book_day_errors", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4218, 52),
    )) }

@delegate:ResourceContentHash(-289762886)
internal val Res.string.share_ui_err_book_en_group_grammar: StringResource by lazy { StringResource("string:share_ui_err_book_en_group_grammar", "share_ui_err_book_en_group_grammar", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4271, 58),
    )) }

@delegate:ResourceContentHash(-574548646)
internal val Res.string.share_ui_err_book_en_group_spell: StringResource by lazy { StringResource("string:share_ui_err_book_en_group_spell", "share_ui_err_book_en_group_spell", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4330, 56),
    )) }

@delegate:ResourceContentHash(445828298)
internal val Res.string.share_ui_err_book_en_group_word_understand: StringResource by lazy { StringResource("string:share_ui_err_book_en_group_word_understand", "share_ui_err_book_en_group_word_understand", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4387, 66),
    )) }

@delegate:ResourceContentHash(-2364413)
internal val Res.string.share_ui_err_book_kid_answer: StringResource by lazy { StringResource("string:share_ui_err_book_kid_answer", "share_ui_err_book_kid_answer", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4454, 64),
    )) }

@delegate:ResourceContentHash(1721224609)
internal val Res.string.share_ui_err_book_practice_again: StringResource by lazy { StringResource("string:share_ui_err_book_practice_again", "share_ui_err_book_practice_again", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4519, 56),
    )) }

@delegate:ResourceContentHash(1318362734)
internal val Res.string.share_ui_err_book_practice_detail: StringResource by lazy { StringResource("string:share_ui_err_book_practice_detail", "share_ui_err_book_practice_detail", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4576, 61),
    )) }

@delegate:ResourceContentHash(-739163823)
internal val Res.string.share_ui_err_book_right_answer: StringResource by lazy { StringResource("string:share_ui_err_book_right_answer", "share_ui_err_book_right_answer", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4638, 66),
    )) }

@delegate:ResourceContentHash(899094623)
internal val Res.string.share_ui_err_book_state_no_answer: StringResource by lazy { StringResource("string:share_ui_err_book_state_no_answer", "share_ui_err_book_state_no_answer", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4705, 53),
    )) }

@delegate:ResourceContentHash(1071372920)
internal val Res.string.share_ui_err_book_textbook: StringResource by lazy { StringResource("string:share_ui_err_book_textbook", "share_ui_err_book_textbook", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4759, 42),
    )) }

/**
 * 4759 + 42 + 1 = 4802. The range covers bytes 4802 through 4854, separate from the count_all
 * range at 641 despite the matching hash value.
 */
@delegate:ResourceContentHash(-2141940001)
internal val Res.string.share_ui_err_book_weak_count_option_0: StringResource by lazy { StringResource("string:share_ui_err_book_weak_count_option_0", "share_ui_err_book_weak_count_option_0", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4802, 53),
    )) }

/**
 * Declared before the _en variant but stored after it: 4856 + 75 + 1 = 4932.
 */
@delegate:ResourceContentHash(-1942897073)
internal val Res.string.share_ui_err_book_weak_err_title: StringResource by lazy { StringResource("string:share_ui_err_book_weak_err_title", "share_ui_err_book_weak_err_title", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4932, 72),
    )) }

/**
 * 4802 + 53 + 1 = 4856 puts this variant directly after weak_count_option_0. It shows a third
 * place where byte order and declaration order differ.
 */
@delegate:ResourceContentHash(-1942919218)
internal val Res.string.share_ui_err_book_weak_err_title_en: StringResource by lazy { StringResource("string:share_ui_err_book_weak_err_title_en", "share_ui_err_book_weak_err_title_en", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4856, 75),
    )) }

/**
 * 4932 + 72 + 1 = 5005, resuming normal order after the weak_err_title pair.
 */
@delegate:ResourceContentHash(-1899535471)
internal val Res.string.share_ui_err_count: StringResource by lazy { StringResource("string:share_ui_err_count", "share_ui_err_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5005, 42),
    )) }

/**
 * 5005 + 42 + 1 = 5048. The expand range is 31 bytes, two fewer than the collapse range at offset
 * 10.
 */
@delegate:ResourceContentHash(1069451505)
internal val Res.string.share_ui_expand: StringResource by lazy { StringResource("string:share_ui_expand", "share_ui_expand", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5048, 31),
    )) }

@delegate:ResourceContentHash(1655547)
internal val Res.string.share_ui_friday_simple: StringResource by lazy { StringResource("string:share_ui_friday_simple", "share_ui_friday_simple", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5080, 34),
    )) }

/**
 * 5080 + 34 + 1 = 5115. It repeats the hash value of share_ui_create_plan_cn_basic.
 */
@delegate:ResourceContentHash(1368827531)
internal val Res.string.share_ui_high_rate_chinese_base: StringResource by lazy { StringResource("string:share_ui_high_rate_chinese_base", "share_ui_high_rate_chinese_base", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5115, 55),
    )) }

/**
 * 5115 + 55 + 1 = 5171. It repeats the hash value of share_ui_create_plan_semester.
 */
@delegate:ResourceContentHash(-1248813020)
internal val Res.string.share_ui_high_rate_current_semester: StringResource by lazy { StringResource("string:share_ui_high_rate_current_semester", "share_ui_high_rate_current_semester", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5171, 55),
    )) }

/**
 * Declared before the err_and_weak entries but stored after all of them. It starts at 5451 + 77 +
 * 1 = 5529, immediately following the err_and_weak title range.
 */
@delegate:ResourceContentHash(-175926235)
internal val Res.string.share_ui_high_rate_err: StringResource by lazy { StringResource("string:share_ui_high_rate_err", "share_ui_high_rate_err", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5529, 46),
    )) }

/**
 * Follows current_semester directly, 5171 + 55 + 1 = 5227, and begins the err_and_weak run.
 */
@delegate:ResourceContentHash(1493277330)
internal val Res.string.share_ui_high_rate_err_and_weak_action: StringResource by lazy { StringResource("string:share_ui_high_rate_err_and_weak_action", "share_ui_high_rate_err_and_weak_action", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5227, 78),
    )) }

@delegate:ResourceContentHash(-1035481725)
internal val Res.string.share_ui_high_rate_err_and_weak_appear_count: StringResource by lazy { StringResource("string:share_ui_high_rate_err_and_weak_appear_count", "share_ui_high_rate_err_and_weak_appear_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5306, 72),
    )) }

@delegate:ResourceContentHash(1316163833)
internal val Res.string.share_ui_high_rate_err_and_weak_error_count: StringResource by lazy { StringResource("string:share_ui_high_rate_err_and_weak_error_count", "share_ui_high_rate_err_and_weak_error_count", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5379, 71),
    )) }

/**
 * 5379 + 71 + 1 = 5451. This range ends at 5527, one byte before high_rate_err.
 */
@delegate:ResourceContentHash(-772836529)
internal val Res.string.share_ui_high_rate_err_and_weak_title: StringResource by lazy { StringResource("string:share_ui_high_rate_err_and_weak_title", "share_ui_high_rate_err_and_weak_title", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5451, 77),
    )) }

/**
 * 5529 + 46 + 1 = 5576, continuing after the high_rate_err range.
 */
@delegate:ResourceContentHash(-609694328)
internal val Res.string.share_ui_high_rate_weak_diagnosis: StringResource by lazy { StringResource("string:share_ui_high_rate_weak_diagnosis", "share_ui_high_rate_weak_diagnosis", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5576, 57),
    )) }

@delegate:ResourceContentHash(-1261824039)
internal val Res.string.share_ui_lesson: StringResource by lazy { StringResource("string:share_ui_lesson", "share_ui_lesson", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5634, 31),
    )) }

@delegate:ResourceContentHash(1655279)
internal val Res.string.share_ui_monday_simple: StringResource by lazy { StringResource("string:share_ui_monday_simple", "share_ui_monday_simple", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5666, 34),
    )) }

/**
 * 5666 + 34 + 1 = 5701.
 */
@delegate:ResourceContentHash(716305469)
internal val Res.string.share_ui_network_error: StringResource by lazy { StringResource("string:share_ui_network_error", "share_ui_network_error", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5701, 46),
    )) }

@delegate:ResourceContentHash(674126530)
internal val Res.string.share_ui_no_data: StringResource by lazy { StringResource("string:share_ui_no_data", "share_ui_no_data", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5748, 40),
    )) }

/**
 * 5748 + 40 + 1 = 5789. This is the first of the plan_detail entries.
 */
@delegate:ResourceContentHash(307039712)
internal val Res.string.share_ui_plan_detail_adjust_plan: StringResource by lazy { StringResource("string:share_ui_plan_detail_adjust_plan", "share_ui_plan_detail_adjust_plan", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5789, 56),
    )) }

/**
 * This range has the highest offset in this file. It spans 5846 through 5901, after adjust_plan at
 * 5789 + 56 + 1.
 */
@delegate:ResourceContentHash(2104484801)
internal val Res.string.share_ui_plan_detail_chinese_type_bi_hua: StringResource by lazy { StringResource("string:share_ui_plan_detail_chinese_type_bi_hua", "share_ui_plan_detail_chinese_type_bi_hua", setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5846, 56),
    )) }

/**
 * Adds each resource to the caller's map under its bare key, the same text passed as the second
 * StringResource argument, without the "string:" prefix. Reading each property here runs its lazy
 * initializer, so after one call every resource in this file has been built, and a second call
 * stores the same cached instances. Entries already in the map under other keys remain, and a key
 * that is already present is overwritten, because put replaces values.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Each key string must match the property's own key. A mismatch would register the resource
  // under a name that key-based lookups would not find, even though the property itself still
  // works.
  map.put("share_ui_collapse", Res.string.share_ui_collapse)
  map.put("share_ui_create_plan_15_days", Res.string.share_ui_create_plan_15_days)
  map.put("share_ui_create_plan_1_or_more", Res.string.share_ui_create_plan_1_or_more)
  map.put("share_ui_create_plan_2_or_more", Res.string.share_ui_create_plan_2_or_more)
  map.put("share_ui_create_plan_30_days", Res.string.share_ui_create_plan_30_days)
  map.put("share_ui_create_plan_3_or_more", Res.string.share_ui_create_plan_3_or_more)
  map.put("share_ui_create_plan_4_or_more", Res.string.share_ui_create_plan_4_or_more)
  map.put("share_ui_create_plan_brief_title", Res.string.share_ui_create_plan_brief_title)
  map.put("share_ui_create_plan_cn_basic", Res.string.share_ui_create_plan_cn_basic)
  map.put("share_ui_create_plan_cn_dictation", Res.string.share_ui_create_plan_cn_dictation)
  map.put("share_ui_create_plan_cn_pinyin", Res.string.share_ui_create_plan_cn_pinyin)
  map.put("share_ui_create_plan_cn_poetry", Res.string.share_ui_create_plan_cn_poetry)
  map.put("share_ui_create_plan_count_all", Res.string.share_ui_create_plan_count_all)
  map.put("share_ui_create_plan_count_hint", Res.string.share_ui_create_plan_count_hint)
  map.put("share_ui_create_plan_create_failed", Res.string.share_ui_create_plan_create_failed)
  // This put and the other wrapped calls below differ from their neighbours only in line layout.
  map.put("share_ui_create_plan_create_pending",
      Res.string.share_ui_create_plan_create_pending)
  map.put("share_ui_create_plan_cycle_count", Res.string.share_ui_create_plan_cycle_count)
  map.put("share_ui_create_plan_daily_question_count",
      Res.string.share_ui_create_plan_daily_question_count)
  map.put("share_ui_create_plan_day_unit", Res.string.share_ui_create_plan_day_unit)
  map.put("share_ui_create_plan_done_hint", Res.string.share_ui_create_plan_done_hint)
  map.put("share_ui_create_plan_done_title", Res.string.share_ui_create_plan_done_title)
  map.put("share_ui_create_plan_estimated_daily_time",
      Res.string.share_ui_create_plan_estimated_daily_time)
  map.put("share_ui_create_plan_expected_finish_date",
      Res.string.share_ui_create_plan_expected_finish_date)
  map.put("share_ui_create_plan_finish", Res.string.share_ui_create_plan_finish)
  map.put("share_ui_create_plan_friday", Res.string.share_ui_create_plan_friday)
  map.put("share_ui_create_plan_group_cycle_count",
      Res.string.share_ui_create_plan_group_cycle_count)
  map.put("share_ui_create_plan_group_daily_practice",
      Res.string.share_ui_create_plan_group_daily_practice)
  map.put("share_ui_create_plan_group_error_rate",
      Res.string.share_ui_create_plan_group_error_rate)
  map.put("share_ui_create_plan_group_knowledge_type",
      Res.string.share_ui_create_plan_group_knowledge_type)
  map.put("share_ui_create_plan_group_mistake_period",
      Res.string.share_ui_create_plan_group_mistake_period)
  map.put("share_ui_create_plan_group_practice_date",
      Res.string.share_ui_create_plan_group_practice_date)
  map.put("share_ui_create_plan_group_range", Res.string.share_ui_create_plan_group_range)
  map.put("share_ui_create_plan_group_total_practice_count",
      Res.string.share_ui_create_plan_group_total_practice_count)
  map.put("share_ui_create_plan_group_wrong_count",
      Res.string.share_ui_create_plan_group_wrong_count)
  map.put("share_ui_create_plan_high_rate_err", Res.string.share_ui_create_plan_high_rate_err)
  map.put("share_ui_create_plan_minute_unit", Res.string.share_ui_create_plan_minute_unit)
  map.put("share_ui_create_plan_monday", Res.string.share_ui_create_plan_monday)
  map.put("share_ui_create_plan_multi_select", Res.string.share_ui_create_plan_multi_select)
  map.put("share_ui_create_plan_next", Res.string.share_ui_create_plan_next)
  map.put("share_ui_create_plan_practice_count", Res.string.share_ui_create_plan_practice_count)
  map.put("share_ui_create_plan_previous", Res.string.share_ui_create_plan_previous)
  map.put("share_ui_create_plan_question_count", Res.string.share_ui_create_plan_question_count)
  map.put("share_ui_create_plan_refresh_failed", Res.string.share_ui_create_plan_refresh_failed)
  map.put("share_ui_create_plan_refresh_pending", Res.string.share_ui_create_plan_refresh_pending)
  map.put("share_ui_create_plan_saturday", Res.string.share_ui_create_plan_saturday)
  map.put("share_ui_create_plan_semester", Res.string.share_ui_create_plan_semester)
  map.put("share_ui_create_plan_step_finish", Res.string.share_ui_create_plan_step_finish)
  map.put("share_ui_create_plan_step_range", Res.string.share_ui_create_plan_step_range)
  map.put("share_ui_create_plan_step_strength", Res.string.share_ui_create_plan_step_strength)
  map.put("share_ui_create_plan_subject_chinese", Res.string.share_ui_create_plan_subject_chinese)
  map.put("share_ui_create_plan_subject_english", Res.string.share_ui_create_plan_subject_english)
  map.put("share_ui_create_plan_subject_math", Res.string.share_ui_create_plan_subject_math)
  map.put("share_ui_create_plan_sunday", Res.string.share_ui_create_plan_sunday)
  map.put("share_ui_create_plan_thursday", Res.string.share_ui_create_plan_thursday)
  map.put("share_ui_create_plan_title", Res.string.share_ui_create_plan_title)
  map.put("share_ui_create_plan_tuesday", Res.string.share_ui_create_plan_tuesday)
  map.put("share_ui_create_plan_view_task", Res.string.share_ui_create_plan_view_task)
  map.put("share_ui_create_plan_weak", Res.string.share_ui_create_plan_weak)
  map.put("share_ui_create_plan_wednesday", Res.string.share_ui_create_plan_wednesday)
  // Last create_plan entry. If the caller's map keeps insertion order, entries go in by
  // declaration order, not by byte position in the .cvr file.
  map.put("share_ui_create_plan_zero_wrong_count", Res.string.share_ui_create_plan_zero_wrong_count)
  map.put("share_ui_days", Res.string.share_ui_days)
  map.put("share_ui_err_book_all_textbook", Res.string.share_ui_err_book_all_textbook)
  map.put("share_ui_err_book_cn_group_dictation", Res.string.share_ui_err_book_cn_group_dictation)
  map.put("share_ui_err_book_cn_group_pinyin", Res.string.share_ui_err_book_cn_group_pinyin)
  map.put("share_ui_err_book_cn_group_poetry", Res.string.share_ui_err_book_cn_group_poetry)
  map.put("share_ui_err_book_cn_group_poetry_hint",
      Res.string.share_ui_err_book_cn_group_poetry_hint)
  map.put("share_ui_err_book_cn_group_radical", Res.string.share_ui_err_book_cn_group_radical)
  map.put("share_ui_err_book_cn_group_stroke", Res.string.share_ui_err_book_cn_group_stroke)
  map.put("share_ui_err_book_cn_group_stroke_hint",
      Res.string.share_ui_err_book_cn_group_stroke_hint)
  map.put("share_ui_err_book_continuous_error", Res.string.share_ui_err_book_continuous_error)
  map.put("share_ui_err_book_day_errors", Res.string.share_ui_err_book_day_errors)
  map.put("share_ui_err_book_en_group_grammar", Res.string.share_ui_err_book_en_group_grammar)
  map.put("share_ui_err_book_en_group_spell", Res.string.share_ui_err_book_en_group_spell)
  map.put("share_ui_err_book_en_group_word_understand",
      Res.string.share_ui_err_book_en_group_word_understand)
  map.put("share_ui_err_book_kid_answer", Res.string.share_ui_err_book_kid_answer)
  map.put("share_ui_err_book_practice_again", Res.string.share_ui_err_book_practice_again)
  map.put("share_ui_err_book_practice_detail", Res.string.share_ui_err_book_practice_detail)
  map.put("share_ui_err_book_right_answer", Res.string.share_ui_err_book_right_answer)
  map.put("share_ui_err_book_state_no_answer", Res.string.share_ui_err_book_state_no_answer)
  map.put("share_ui_err_book_textbook", Res.string.share_ui_err_book_textbook)
  map.put("share_ui_err_book_weak_count_option_0",
      Res.string.share_ui_err_book_weak_count_option_0)
  map.put("share_ui_err_book_weak_err_title", Res.string.share_ui_err_book_weak_err_title)
  map.put("share_ui_err_book_weak_err_title_en", Res.string.share_ui_err_book_weak_err_title_en)
  map.put("share_ui_err_count", Res.string.share_ui_err_count)
  map.put("share_ui_expand", Res.string.share_ui_expand)
  map.put("share_ui_friday_simple", Res.string.share_ui_friday_simple)
  map.put("share_ui_high_rate_chinese_base", Res.string.share_ui_high_rate_chinese_base)
  map.put("share_ui_high_rate_current_semester", Res.string.share_ui_high_rate_current_semester)
  // Registered before the err_and_weak entries, matching the declarations, even though its bytes
  // sit after theirs.
  map.put("share_ui_high_rate_err", Res.string.share_ui_high_rate_err)
  map.put("share_ui_high_rate_err_and_weak_action",
      Res.string.share_ui_high_rate_err_and_weak_action)
  map.put("share_ui_high_rate_err_and_weak_appear_count",
      Res.string.share_ui_high_rate_err_and_weak_appear_count)
  map.put("share_ui_high_rate_err_and_weak_error_count",
      Res.string.share_ui_high_rate_err_and_weak_error_count)
  map.put("share_ui_high_rate_err_and_weak_title",
      Res.string.share_ui_high_rate_err_and_weak_title)
  map.put("share_ui_high_rate_weak_diagnosis", Res.string.share_ui_high_rate_weak_diagnosis)
  map.put("share_ui_lesson", Res.string.share_ui_lesson)
  map.put("share_ui_monday_simple", Res.string.share_ui_monday_simple)
  map.put("share_ui_network_error", Res.string.share_ui_network_error)
  map.put("share_ui_no_data", Res.string.share_ui_no_data)
  map.put("share_ui_plan_detail_adjust_plan", Res.string.share_ui_plan_detail_adjust_plan)
  // The final put, for the entry with the highest offset in this file.
  map.put("share_ui_plan_detail_chinese_type_bi_hua",
      Res.string.share_ui_plan_detail_chinese_type_bi_hua)
}
