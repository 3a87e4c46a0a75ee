package com.tortetra.shengma

import org.junit.Assert.assertEquals
import org.junit.Test

/** The start run (README): the app's own start route on a fresh install, a PNG of each screen it shows. */
class StartRunTest : AppTest() {
    @Test fun freshInstallOpensTheGuide() {
        launch()
        assertEquals("guide_page", route())
        saveScreen("start-guide_page")
    }
}
