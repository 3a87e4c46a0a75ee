package zalretia.shareui.generated.resources

import org.jetbrains.compose.resources.StringResource

// The strings of String1 (held on Res_2) that screens read through Res.string (ShareUiRes.string).
internal val Res.string.share_ui_plan_detail_loading: StringResource get() = Res_2.string.share_ui_plan_detail_loading
internal val Res.string.share_ui_plan_detail_retry: StringResource get() = Res_2.string.share_ui_plan_detail_retry
