/*
 * Route names for the home-area screens, kept as compile-time string constants.
 */
package com.tortetra.navigation.path

object HomePath{
    const val homePage = "home"
    const val guidePage = "guide_page"
    const val agentTestPage = "agent_test"
}
