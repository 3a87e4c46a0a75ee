/*
 * Checks that after sign-in and the guide the app opens the home route showing the kid's nickname
 * and the current unit on its daily card. Tapping each of the four tab labels must leave the route
 * at home, so the tabs switch inside that one destination, and a screenshot is saved for each tab.
 */
package com.tortetra.muhome

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortetra.shengma.AppTest
import com.tortetra.shengma.await
import com.tortetra.shengma.launchPastGuide
import com.tortetra.shengma.signInWithKid
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test fun homeShowsTheKidAndItsFourTabs() {
        signInWithKid(nickname = "小亮")
        launchPastGuide()
        assertEquals("home", route())
        await { compose.onAllNodesWithText("小亮").fetchSemanticsNodes().isNotEmpty() }
        await { compose.onAllNodesWithText("第一单元").fetchSemanticsNodes().isNotEmpty() }   // the Chinese daily card shows the kid's current unit
        for (tab in listOf("tab wrongs", "tab tools", "tab parent", "tab home")) {
            compose.onNodeWithText(tab).performClick()
            // Lets each tab switch settle before the capture and the route check.
            compose.waitForIdle()
            saveScreen("home-$tab")
            assertEquals("home", route())
        }
    }
}
