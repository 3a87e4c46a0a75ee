/*
 * Maps each user-area route to a composable that pulls typed values out of an untyped argument map
 * and hands them to the target page. Every lookup follows one pattern: a present, non-null value
 * is cast with `as` to the expected type, otherwise a fixed default is used. So a value of the
 * wrong type throws ClassCastException instead of falling back. The proOrders and accountCancel
 * entries ignore the map entirely.
 */
package com.tortetra.biz.user

import androidx.compose.runtime.Composable
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.ProBuyTipView
import com.tortetra.biz.user.ui.eidtprogress.EditProgressPage
import com.tortetra.biz.user.ui.login.view.LoginPage
import com.tortetra.biz.user.ui.medal.view.MedalPage
import com.tortetra.biz.user.ui.userinfo.view.UserInfoCheckPage
import com.tortetra.biz.user.vip.cancel.AccountCancelPage
import com.tortetra.biz.user.vip.detail.ProDetailPage
import com.tortetra.biz.user.vip.orders.ProOrdersPage
import com.tortetra.biz.user.vip.pay.PayPage

/**
 * Route page contents; each entry reads its arguments from the route map.
 */
object ComposableSingletonsUserRouter {
    val editProgress: @Composable (Map<String, Any?>) -> Unit = { args ->
        (if (args.containsKey("kidId") && args["kidId"] != null) (args["kidId"] as String) else "")?.let {
            EditProgressPage(
                kidId = it,
                gradeNum = if (args.containsKey("grade") && args["grade"] != null) (args["grade"] as Int) else -1,
                defaultCategory = (if (args.containsKey("category") && args["category"] != null) (args["category"] as CategoryType) else CategoryType.CHINESE)
            )
        }
    }

    val login: @Composable (Map<String, Any?>) -> Unit = { args ->
        LoginPage(
            isBind = if (args.containsKey("isBind") && args["isBind"] != null) (args["isBind"] as Boolean) else false,
            fromUserInfoCheck = if (args.containsKey("isFromUserInfoCheckPage") && args["isFromUserInfoCheckPage"] != null) (args["isFromUserInfoCheckPage"] as Boolean) else false
        )
    }
    val proOrders: @Composable (Map<String, Any?>) -> Unit = { ProOrdersPage() }
    val proBuyTip: @Composable (Map<String, Any?>) -> Unit = { args ->
        ProBuyTipView(
            showStatusBar = true,
            kidId = if (args.containsKey("kidId") && args["kidId"] != null) (args["kidId"] as String) else ""
        )
    }
    val userInfoCheck: @Composable (Map<String, Any?>) -> Unit = { args ->
        UserInfoCheckPage(
            isAdd = if (args.containsKey("isAdd") && args["isAdd"] != null) (args["isAdd"] as Boolean) else false,
        )
    }
    val proDetail: @Composable (Map<String, Any?>) -> Unit = { args ->
        ProDetailPage(
            kidId = if (args.containsKey("kidId") && args["kidId"] != null) (args["kidId"] as String) else ""
        )
    }
    val medal: @Composable (Map<String, Any?>) -> Unit = { args ->
        MedalPage(kidId = if (args.containsKey("kidId") && args["kidId"] != null) (args["kidId"] as String) else "")
    }
    val pay: @Composable (Map<String, Any?>) -> Unit = { args ->
        PayPage(
            kidId = if (args.containsKey("kidId") && args["kidId"] != null) (args["kidId"] as String) else ""
        )
    }
    val accountCancel: @Composable (Map<String, Any?>) -> Unit = { AccountCancelPage() }
}
