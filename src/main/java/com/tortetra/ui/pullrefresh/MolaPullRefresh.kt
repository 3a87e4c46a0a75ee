/*
 * Turns nested-scroll drag deltas into pull-to-refresh callbacks. pullRefresh hands the callbacks
 * and enabled flag to a PullRefreshNestedScrollConnection attached through nestedScroll.
 * molaPullRefresh builds on it by routing both callbacks to a MolaPullRefreshState. Both wrap
 * their result in inspectable so the debug inspector can list the arguments.
 */
package com.tortetra.ui.pullrefresh

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.platform.inspectable

@ExperimentalMaterialApi
fun Modifier.pullRefresh(
    onPull: (Float) -> Float,
    onRelease: suspend (Float) -> Float,
    enabled: Boolean = true,
): Modifier {
    // The inspector info is only built when Compose debug inspector info is enabled; the factory
    // lambda supplies the actual modifier.
    return inspectable(
        inspectorInfo = debugInspectorInfo {
            name = "pullRefresh"
            properties["onPull"] = onPull
            properties["onRelease"] = onRelease
            properties["enabled"] = enabled
        },
    ) {
        Modifier.nestedScroll(
            PullRefreshNestedScrollConnection(
                onPull,
                onRelease,
                enabled,
            ),
        )
    }
}

@ExperimentalMaterialApi
fun Modifier.molaPullRefresh(state: MolaPullRefreshState, enabled: Boolean = true): Modifier {
    return inspectable(
        inspectorInfo = debugInspectorInfo {
            name = "pullRefresh"
            properties["state"] = state
            properties["enabled"] = enabled
        },
    ) {
        state.isRefreshing
        // Each lambda forwards the raw delta to the state and returns the state's result unchanged
        // as the consumed amount.
        Modifier.pullRefresh(
            onPull = {
                state.onPull(it)
            },
            onRelease = {
                state.onRelease(it)
            },
            enabled,
        )
    }
}
