/*
 * Builds the app's root Compose UI: a navigation graph made from the routes of every router
 * returned by ZRouteDispatcher, hosted in a bottom-sheet container with a snackbar above it.
 * composeApp binds the NavHostController to ZNavigator for as long as the composition lives. It
 * then builds the graph once per start destination and controller, and registers each route
 * through addComposableRoute. That function attaches 400 ms horizontal slides, and their offsets
 * follow a right-to-left flag that is read lazily from the current language. Map routes get an
 * extra argKey query parameter, and an entry whose arguments ZNavigator cannot resolve is handed
 * to popIfCurrent instead of being drawn.
 */
@file:JvmName("ComposeAppKt")

package com.tortetra.navigation.compose

import android.os.Bundle
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.createGraph
import com.tortetra.common.config.Language
import com.tortetra.common.config.getLanguageConfig
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getThemeMode
import com.tortetra.common.util.setThemeMode
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.ZRouteDispatcher
import com.tortetra.photo.manager.PhotoManager
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.rememberSystemBarController
import com.tortetra.ui.widget.SnackBarWidget

/**
 * A process-wide flag reached through setRtl and isRtl; the slide offsets below read the
 * language-derived flag passed to addComposableRoute, not this value.
 */
private var rtl = false

fun setRtl(value: Boolean) {
    rtl = value
}

fun isRtl(): Boolean = rtl

/**
 * Keeps the text before the first "?", so "detail?argKey={argKey}" becomes "detail" and "home"
 * stays "home"; this lets the home checks ignore query suffixes.
 */
fun stripRouteArgs(route: String): String =
    if (route.contains("?")) route.substring(0, route.indexOf("?")) else route

@Composable
fun composeApp(
    startDestination: String? = "home",
    isResume: Boolean = false,
) {
    // Runs on every recomposition, re-applying the stored theme mode and pushing it to the system
    // bars.
    setThemeMode(getThemeMode())
    rememberSystemBarController().applyThemeMode(getThemeMode())

    val navHostController = rememberNavController()
    // Keyed on the controller and the start destination, so a change to either runs the previous
    // unbind in onDispose before binding again; a null startDestination throws here.
    DisposableEffect(navHostController, startDestination) {
        val unbind = ZNavigator.bind(navHostController, startDestination!!)
        onDispose { unbind() }
    }

    val currentLanguage by getLanguageConfig().languageFlow.collectAsState()
    // One State object whose value tracks the latest language, so the isRtl lambdas captured in
    // the remembered graph see the current value without the graph being rebuilt; only Arabic
    // counts as right-to-left.
    val currentIsRtl = rememberUpdatedState(currentLanguage == Language.AR)

    // Taken once on first composition and not refreshed afterwards, which keeps the remembered
    // graph's key stable.
    val routeRegisters = remember {
        ZRouteDispatcher
            .getRouters()
            .toList()
    }
    // Called again on every recomposition of composeApp.
    PhotoManager.registerLauncher()

    val routeOverlay: (@Composable (Bundle) -> Unit)? = null

    // startDestination is nullable in the signature, but a null value throws here.
    val appGraph = remember(startDestination, navHostController, routeRegisters) {
        navHostController.createGraph(startDestination = startDestination!!) {
            for (routeRegister in routeRegisters) {
                // Plain routes register under their own string, and missing arguments fall back to
                // an empty Bundle, so content always receives a non-null Bundle.
                routeRegister.getRoutes().forEach { (route, content) ->
                    addComposableRoute(
                        route = route,
                        isRtl = { currentIsRtl.value },
                        content = { backStackEntry ->
                            val navGraphArgs = backStackEntry.arguments ?: Bundle()
                            Box(
                                modifier = Modifier
                                    .background(getAppTheme().backgroundColor)
                                    .fillMaxSize(),
                                contentAlignment = Alignment.Center,
                                propagateMinConstraints = false,
                            ) {
                                content(navGraphArgs)
                                routeOverlay?.invoke(navGraphArgs)
                            }
                        },
                    )
                }

                // Map routes accept an optional argKey query parameter, and their content gets the
                // arguments resolved by ZNavigator rather than the raw navigation Bundle.
                routeRegister.getMapRoutes().forEach { (route, content) ->
                    addComposableRoute(
                        route = "$route?argKey={argKey}",
                        isRtl = { currentIsRtl.value },
                        content = { backStackEntry ->
                            val navGraphArgs = backStackEntry.arguments ?: Bundle()
                            val earlyExitArgs = ZNavigator.getRouteArguments(backStackEntry)
                            if (earlyExitArgs == null) {
                                // Keyed on the entry id, so the pop is launched once per entry and
                                // not on each recomposition; nothing is drawn for the entry
                                // meanwhile.
                                LaunchedEffect(backStackEntry.id) {
                                    ZNavigator.popIfCurrent(navHostController, backStackEntry)
                                }
                            } else {
                                Box(
                                    modifier = Modifier
                                        .background(getAppTheme().backgroundColor)
                                        .fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                    propagateMinConstraints = false,
                                ) {
                                    content(earlyExitArgs)
                                    routeOverlay?.invoke(navGraphArgs)
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    BottomSheetContainer(true) {
        Box(contentAlignment = Alignment.Center) {
            NavHost(
                navController = navHostController,
                graph = appGraph,
                modifier = Modifier.background(getAppTheme().backgroundColor),
            )
            // Drawn after the NavHost in the same Box, so it sits above every screen, pinned
            // top-center with a 16 dp inset on each side.
            SnackBarWidget(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, end = 16.dp),
            )
        }
    }
}

/**
 * Forward navigation slides left and back navigation slides right, both over 400 ms; for the home
 * route (compared after stripping query parameters), all four transitions are null, leaving the
 * NavHost defaults.
 */
fun NavGraphBuilder.addComposableRoute(
    route: String,
    isRtl: () -> Boolean,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit,
) {
    composable(
        route = route,
        arguments = arguments,
        deepLinks = deepLinks,
        enterTransition = { createEnterSlide(route, this) },
        exitTransition = {
            if (stripRouteArgs(route) == "home") null
            else slideOutOfContainer(
                towards = AnimatedContentTransitionScope.SlideDirection.Left,
                animationSpec = tween(400),
                targetOffset = { exitSlideOffset(isRtl, it) }
            )
        },
        popEnterTransition = {
            if (stripRouteArgs(route) == "home") null
            else slideIntoContainer(
                towards = AnimatedContentTransitionScope.SlideDirection.Right,
                animationSpec = tween(400),
                initialOffset = { enterSlideOffset(isRtl, it) }
            )
        },
        popExitTransition = {
            if (stripRouteArgs(route) == "home") null
            else createExitSlide(route, this)
        },
        content = content,
    )
}

/**
 * Used for forward enter: the new screen slides in toward the left over the library's default
 * full-width offset.
 */
private fun createEnterSlide(
    route: String,
    transition: AnimatedContentTransitionScope<out Any?>,
): EnterTransition? = when (stripRouteArgs(route)) {
    "home" -> null
    else -> transition.slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Left,
        animationSpec = tween(400)
    )
}

/**
 * Used for pop exit: the screen slides out to the right over the full width, the reverse of
 * createEnterSlide.
 */
private fun createExitSlide(
    route: String,
    transition: AnimatedContentTransitionScope<out Any?>,
): ExitTransition? = when (stripRouteArgs(route)) {
    "home" -> null
    else -> transition.slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Right,
        animationSpec = tween(400)
    )
}

// A quarter of the screen width, mirrored when the layout is right-to-left.
private fun enterSlideOffset(rtl: () -> Boolean, @Suppress("UNUSED_PARAMETER") width: Int): Int =
    (if (rtl()) DensityUtil.getScreenWidth() else -DensityUtil.getScreenWidth()) / 4

/**
 * Same formula as enterSlideOffset, so the outgoing screen moves a quarter width instead of the
 * full width. It ignores the width argument: a 1080 px screen gives -270 left-to-right and 270
 * right-to-left, and 1081 also gives -270 because integer division truncates toward zero.
 */
private fun exitSlideOffset(rtl: () -> Boolean, @Suppress("UNUSED_PARAMETER") width: Int): Int =
    (if (rtl()) DensityUtil.getScreenWidth() else -DensityUtil.getScreenWidth()) / 4
