package com.drarevik.shm.parent

import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.shengma.AppTest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parent part's jobs (issue 7), each opened through its route on a device user with one kid. */
class ParentTest : AppTest() {
    /** Adds a kid through the app's network layer and lets the app's user provider load it. */
    private fun withKid(): String {
        launch()
        val body = RetrofitUtil.apiService().post("api/app/v1/kid/add", mapOf("nickname" to "Kid", "grade" to 3, "sex" to 1))
            .execute().body()!!.string()
        runBlocking { Interfaces.userProvider.refreshUserInfo() }
        return Regex("\"kidId\":\"(\\w+)\"").find(body)!!.groupValues[1]
    }

    private fun opens(route: String, args: Map<String, Any?>? = null) {
        open(route, args)
        compose.waitForIdle()
        assertEquals(route, route())
        saveScreen(route)
    }

    @Test fun settingsPages() {
        val kid = withKid()
        opens("parent_setting_page")
        opens("parent_setting_account_manage_page")
        opens("parent_setting_kid_edit_page", mapOf("kidId" to kid))
        opens("parent_setting_avatar_page", mapOf("kidId" to kid))
        opens("parent_setting_about_page")
        opens("parent_setting_thx_page")
        opens("parent_setting_feedback_page")
        opens("parent_setting_report_page")
        opens("parent_setting_vip_code_page")
        opens("parent_pwd_reset_page", mapOf("title" to "x"))
    }

    @Test fun planPages() {
        val kid = withKid()
        opens("parent_plan_create_choose_page", mapOf("kidId" to kid))
        opens("parent_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE))
        opens("parent_err_book_plan_create_page", mapOf("kidId" to kid, "categoryType" to CategoryType.CHINESE, "planType" to ShareUiPlanCreatePlanType.Weak))
        opens("parent_plan_daily_page", mapOf("categoryType" to CategoryType.CHINESE))
        opens("parent_english_question_type_setting_page", mapOf<String, Any?>())
        opens("parent_plan_daily_words_manage_page", mapOf<String, Any?>())
        opens("parent_plan_history_page")
        opens("parent_ket_learn_plan_create_page", mapOf("kidId" to kid, "planType" to 4))
        opens("parent_ket_review_plan_create_page", mapOf("kidId" to kid, "planType" to 5))
    }
}
