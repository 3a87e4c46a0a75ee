package zalretia.shareui.generated.resources

import org.jetbrains.compose.resources.StringResource

// The strings of String1 (held on Res_2) that the screens read through Res.string.
internal val Res.string.share_ui_plan_detail_loading: StringResource get() = Res_2.string.share_ui_plan_detail_loading
internal val Res.string.share_ui_plan_detail_retry: StringResource get() = Res_2.string.share_ui_plan_detail_retry
internal val Res.string.share_ui_plan_modify_current_progress: StringResource get() = Res_2.string.share_ui_plan_modify_current_progress
internal val Res.string.share_ui_plan_modify_cycle_count: StringResource get() = Res_2.string.share_ui_plan_modify_cycle_count
internal val Res.string.share_ui_plan_modify_dialog_cancel: StringResource get() = Res_2.string.share_ui_plan_modify_dialog_cancel
internal val Res.string.share_ui_plan_modify_dialog_confirm: StringResource get() = Res_2.string.share_ui_plan_modify_dialog_confirm
internal val Res.string.share_ui_plan_modify_dialog_title: StringResource get() = Res_2.string.share_ui_plan_modify_dialog_title
internal val Res.string.share_ui_plan_modify_finish_time: StringResource get() = Res_2.string.share_ui_plan_modify_finish_time
internal val Res.string.share_ui_plan_modify_preview_failed: StringResource get() = Res_2.string.share_ui_plan_modify_preview_failed
internal val Res.string.share_ui_plan_modify_preview_pending: StringResource get() = Res_2.string.share_ui_plan_modify_preview_pending
internal val Res.string.share_ui_plan_modify_remaining_sessions: StringResource get() = Res_2.string.share_ui_plan_modify_remaining_sessions
internal val Res.string.share_ui_plan_modify_session_question_count: StringResource get() = Res_2.string.share_ui_plan_modify_session_question_count
internal val Res.string.share_ui_plan_modify_session_time: StringResource get() = Res_2.string.share_ui_plan_modify_session_time
internal val Res.string.share_ui_plan_modify_session_unit: StringResource get() = Res_2.string.share_ui_plan_modify_session_unit
internal val Res.string.share_ui_plan_modify_status_light_delay: StringResource get() = Res_2.string.share_ui_plan_modify_status_light_delay
internal val Res.string.share_ui_plan_modify_status_normal_simple: StringResource get() = Res_2.string.share_ui_plan_modify_status_normal_simple
internal val Res.string.share_ui_plan_modify_status_serious_delay_simple: StringResource get() = Res_2.string.share_ui_plan_modify_status_serious_delay_simple
internal val Res.string.share_ui_plan_modify_stop_confirm: StringResource get() = Res_2.string.share_ui_plan_modify_stop_confirm
internal val Res.string.share_ui_plan_modify_stop_plan: StringResource get() = Res_2.string.share_ui_plan_modify_stop_plan
internal val Res.string.share_ui_plan_modify_submit_confirm: StringResource get() = Res_2.string.share_ui_plan_modify_submit_confirm
internal val Res.string.share_ui_practice_record_calendar_back: StringResource get() = Res_2.string.share_ui_practice_record_calendar_back
internal val Res.string.share_ui_practice_record_detail_spelling_answer: StringResource get() = Res_2.string.share_ui_practice_record_detail_spelling_answer
internal val Res.string.share_ui_practice_record_detail_stat_duration: StringResource get() = Res_2.string.share_ui_practice_record_detail_stat_duration
internal val Res.string.share_ui_practice_record_detail_stat_total: StringResource get() = Res_2.string.share_ui_practice_record_detail_stat_total
internal val Res.string.share_ui_practice_record_detail_stat_wrong: StringResource get() = Res_2.string.share_ui_practice_record_detail_stat_wrong
internal val Res.string.share_ui_practice_record_detail_status_pending: StringResource get() = Res_2.string.share_ui_practice_record_detail_status_pending
internal val Res.string.share_ui_practice_record_detail_title: StringResource get() = Res_2.string.share_ui_practice_record_detail_title
internal val Res.string.share_ui_practice_record_title: StringResource get() = Res_2.string.share_ui_practice_record_title
internal val Res.string.share_ui_retry: StringResource get() = Res_2.string.share_ui_retry
internal val Res.string.share_ui_right: StringResource get() = Res_2.string.share_ui_right
internal val Res.string.share_ui_saturday_simple: StringResource get() = Res_2.string.share_ui_saturday_simple
internal val Res.string.share_ui_sunday_simple: StringResource get() = Res_2.string.share_ui_sunday_simple
internal val Res.string.share_ui_thursday_simple: StringResource get() = Res_2.string.share_ui_thursday_simple
internal val Res.string.share_ui_tools_tab_chinese_wrong_book: StringResource get() = Res_2.string.share_ui_tools_tab_chinese_wrong_book
internal val Res.string.share_ui_tools_tab_english_wrong_book: StringResource get() = Res_2.string.share_ui_tools_tab_english_wrong_book
internal val Res.string.share_ui_tools_tab_math_wrong_book: StringResource get() = Res_2.string.share_ui_tools_tab_math_wrong_book
internal val Res.string.share_ui_tuesday_simple: StringResource get() = Res_2.string.share_ui_tuesday_simple
internal val Res.string.share_ui_weak: StringResource get() = Res_2.string.share_ui_weak
internal val Res.string.share_ui_wednesday_simple: StringResource get() = Res_2.string.share_ui_wednesday_simple
internal val Res.string.share_ui_wrong: StringResource get() = Res_2.string.share_ui_wrong
