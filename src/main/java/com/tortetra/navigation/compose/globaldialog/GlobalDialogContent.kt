package com.tortetra.navigation.compose.globaldialog

import Res.R
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.getAppTheme

// ==================== 数据模型 ====================

sealed interface GlobalDialogContent {
    /**
     * 帮读或者跟读引导提示
     * @param guideType 引导类型
     * @param onConfirm 确认按钮点击
     */
    data class AppGuideDialogContent(
        val guideType: GuideType,
        val onConfirm: (GuideType) -> Unit
    ) : GlobalDialogContent

    /**
     * 首次点读跟读提示
     * @param onConfirm 确认按钮点击
     */
    data class BindTipDialogContent(val onConfirm: () -> Unit) :
        GlobalDialogContent

    /**
     * 用户信息补充提示
     * @param onConfirm 用户点击知道了
     * @param onCancel 用户点击已绑定
     * @param onNoShowAgain 用户当天不再提示
     */
    data class BindPhoneDialogContent(
        val onConfirm: () -> Unit,
        val onCancel: () -> Unit,
        val onNoShowAgain: () -> Unit
    ) : GlobalDialogContent

    /**
     * 内容填充跟读Tips弹窗
     */
    data class PracticeDialogContent(val onCancel: () -> Unit) :
        GlobalDialogContent

    /**
     * 内容填充打印
     * @param bitmaps 需要展示的内容图的集合
     * @param onDismiss 用户点击关闭
     */
    data class PrintDialogContent(
        val bitmaps: List<Bitmap>,
        val onDismiss: () -> Unit
    ) : GlobalDialogContent

    /**
     * 内容填充升级弹窗
     * @param title 弹窗的标题
     * @param desc 标题下方的描述
     * @param btnText 确认按钮的文字
     * @param topSpace 标题上方的空间
     * @param iconId 图片id，传入图片id
     * @param iconWidth 图片宽
     * @param iconHeight 图片高
     * @param isAnimatePic 图片是否是动图，默认false
     * @param titleHighlightText 标题的部分文字需要高亮，不填默认不高亮
     * @param titleHighlightColor 高亮文字的颜色
     * @param onConfirm 确认按钮点击
     * @param onCancel 取消按钮点击
     */
    data class ProBuyDialogContent(
        val title: String,
        val desc: String = "",
        val btnText: String,
        val iconId: Int,
        val iconWidth: Int,
        val iconHeight: Int,
        val topSpace: Int,
        val isAnimatePic: Boolean = false,
        val titleHighlightText: String? = null,
        val titleHighlightColor: Color = Color(0xFFF7CB45),
        val onConfirm: () -> Unit,
        val onCancel: () -> Unit
    ) : GlobalDialogContent

    /**
     * 内容填充首次点读跟读弹窗
     * @param sessionId 会话id
     * @param onConfirm 确认回调，返回签到信息
     */
    data class PracticeDoneDialogContent(
        val sessionId: String,
        val onConfirm: (info: SignInfo?) -> Unit
    ) : GlobalDialogContent

    /**
     * 徽章弹窗
     * @param badge 徽章对象。
     * @param onCancel 取消按钮的点击
     * @param onConfirm 领取按钮的点击
     */
    data class BadgeDialogContent(
        val badge: MedalBean,
        val onConfirm: (MedalBean) -> Unit,
        val onCancel: () -> Unit,
    ) : GlobalDialogContent

    /**
     * 自定义弹窗
     * @param title 自定义标题
     * @param hasTitle 是否默认显示标题
     * @param desc 自定义描述，比如：确定要退出登录吗？
     * @param descTextAlign 描述的对齐方式，默认居中
     * @param cancelBtnTxt 取消按钮的文字
     * @param confirmBtnTxt 确认按钮的文字
     * @param showNavButton 是否显示导航按钮布局，默认true
     * @param useWarningButtonStyle 是否使用警告按钮样式，默认与hasTitle相同
     * @param cancelFgColor 自定义前景色
     * @param cancelBgColor 自定义背景色
     * @param confirmFgColor 自定义前景色
     * @param confirmBgColor 自定义背景色，默认取主题色
     * @param onClose 关闭自定义弹窗，默认不做任何处理
     * @param onConfirm 确定按钮的点击回调
     * @param onCancel 取消按钮的点击回调
     */
    data class CommonVerifyDialogContent(
        val desc: String,
        val descTextAlign: TextAlign = TextAlign.Center,
        val title: String = R.string.dialog_default_title.getString2(),
        val confirmBtnTxt: String = R.string.dialog_confirm.getString2(),
        val cancelBtnTxt: String = R.string.dialog_cancel.getString2(),
        val hasTitle: Boolean = true,
        val cancelFgColor: Color = Color(0xFFF5F7FB),
        val cancelBgColor: Color = Color(0xFFD0D5E1),
        val confirmFgColor: Color = Color(0xFFA7A3F1),
        val confirmBgColor: Color = getAppTheme().themeColor,
        val showNavButton: Boolean = true,
        val useWarningButtonStyle: Boolean = hasTitle,
        val onClose: () -> Unit = {},
        val onConfirm: () -> Unit,
        val onCancel: () -> Unit
    ) : GlobalDialogContent

    /**
     * 单词记忆方法弹窗
     * @param word 当前跟读的单词
     * @param audioUrl 单词记忆方法的音频url
     * @param desc 单词描述
     */
    data class WordRememberMethodDialogContent(
        val word: String,
        val desc: String?,
        val audioUrl: String?
    ) : GlobalDialogContent

    /**
     * 上传绘本弹窗
     */
    data class UploadBookDialogContent(val onConfirm: () -> Unit) : GlobalDialogContent

}
