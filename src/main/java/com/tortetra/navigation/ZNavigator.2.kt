/*
 * Keeps navigation state in top-level variables and offers a composable that forwards the
 * lifecycle events of the current lifecycle owner to optional callbacks. LifeCycleObserver opens a
 * DisposableEffect, registerObserver adds a LifecycleEventObserver and returns the disposal that
 * removes it, and dispatchLifecycleEvent routes each event to the matching callback. Only the
 * resume callback also gets a parameter map, taken from ZNavigator.getParamsIfAlive().
 * stripQueryParams cuts a route down to its path before the first "?".
 */
package com.tortetra.navigation

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController

/**
 * A single shared holder that outlives any one composition, and it stays null until some other
 * code assigns it.
 */
@SuppressLint("StaticFieldLeak")
var navController: NavHostController? = null

var ready = false

var startRoute = "home"

@Composable
fun LifeCycleObserver(
    onCreate: ((LifecycleOwner) -> Unit)? = null,
    onStart: ((LifecycleOwner) -> Unit)? = null,
    onResume: ((LifecycleOwner, Map<String, Any?>) -> Unit)? = null,
    onPause: ((LifecycleOwner) -> Unit)? = null,
    onStop: ((LifecycleOwner) -> Unit)? = null,
    onDestroy: ((LifecycleOwner) -> Unit)? = null
) {
    // The effect is keyed on the owner. If a different owner is supplied, the old observer is
    // removed through onDispose and a new one is registered.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        registerObserver(
            lifecycleOwner,
            onCreate,
            onStart,
            onResume,
            onPause,
            onStop,
            onDestroy,
            this
        )
    }
}

/**
 * This must run inside a DisposableEffect block. Returning the onDispose result ties the
 * observer's removal to the effect leaving composition.
 */
private fun registerObserver(
    lifecycleOwner: LifecycleOwner,
    onCreate: ((LifecycleOwner) -> Unit)?,
    onStart: ((LifecycleOwner) -> Unit)?,
    onResume: ((LifecycleOwner, Map<String, Any?>) -> Unit)?,
    onPause: ((LifecycleOwner) -> Unit)?,
    onStop: ((LifecycleOwner) -> Unit)?,
    onDestroy: ((LifecycleOwner) -> Unit)?,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
            dispatchLifecycleEvent(
                onCreate,
                onStart,
                onResume,
                onPause,
                onStop,
                onDestroy,
                source,
                event
            )
        }
    // When an observer is added, the lifecycle replays events up to its current state. A
    // composable that enters while the owner is resumed therefore still receives onCreate, onStart
    // and onResume, in that order.
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun dispatchLifecycleEvent(
    onCreate: ((LifecycleOwner) -> Unit)?,
    onStart: ((LifecycleOwner) -> Unit)?,
    onResume: ((LifecycleOwner, Map<String, Any?>) -> Unit)?,
    onPause: ((LifecycleOwner) -> Unit)?,
    onStop: ((LifecycleOwner) -> Unit)?,
    onDestroy: ((LifecycleOwner) -> Unit)?,
    source: LifecycleOwner,
    event: Lifecycle.Event
) {
    // ON_ANY and any other event reach the empty else branch and are ignored.
    when (event) {
        Lifecycle.Event.ON_CREATE -> {
            onCreate?.invoke(source)
        }

        Lifecycle.Event.ON_START -> {
            onStart?.invoke(source)
        }

        Lifecycle.Event.ON_RESUME -> {
            // The parameters are fetched again on every resume rather than captured when the
            // observer is registered.
            onResume?.invoke(source, ZNavigator.getParamsIfAlive())
        }

        Lifecycle.Event.ON_PAUSE -> {
            onPause?.invoke(source)
        }

        Lifecycle.Event.ON_STOP -> {
            onStop?.invoke(source)
        }

        Lifecycle.Event.ON_DESTROY -> {
            onDestroy?.invoke(source)
        }

        else -> {}
    }
}

/**
 * Only the first "?" counts. For example, "detail?id=3&x=1" becomes "detail", "home" is returned
 * unchanged, and "?id=3" becomes an empty string.
 */
fun stripQueryParams(route: String): String {
    return if (route.contains("?")) {
        val indexOf = route.indexOf("?")
        route.substring(0, indexOf)
    } else {
        route
    }
}
