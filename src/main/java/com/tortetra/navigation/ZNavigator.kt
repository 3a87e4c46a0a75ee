/*
 * Wraps one globally held NavHostController so screens can navigate, go back and pass data without
 * holding the controller themselves. bind() stores the controller in sNavController and returns a
 * function that undoes the binding; until bind runs, every call that needs the controller returns
 * without doing anything. Each push or pop first closes open sheets and dialogs through
 * BottomSheetAndDialogManager. Results going back are written under the "params" key of the
 * savedStateHandle of the entry being returned to. Forward arguments go into argumentCache under a
 * random argKey, with an optional Bundle copy in the new entry's savedStateHandle, and an
 * ArgumentCacheViewModel in that entry removes the cache entry when the entry is cleared.
 */
package com.tortetra.navigation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.provider.Browser

import androidx.annotation.MainThread
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator

import com.tortetra.common.extension.appContext
import com.tortetra.common.extension.currentActivity
import com.tortetra.common.projectbase.IRouteProvider
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.navigation.compose.BottomSheetAndDialogManager
import com.tortetra.navigation.path.fillPathParam

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import android.annotation.SuppressLint
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A process-wide singleton, so all callers share the same controller, argument cache, tab index
 * and listener list.
 */
object ZNavigator: IRouteProvider {

    const val TAG = "ZNavigator"

    /**
     * Keys are the UUIDs appended as argKey. Values can be of any type, including ones the Bundle
     * copy cannot hold. Entries leave only through ArgumentCacheViewModel.onCleared, a failed
     * navigateWithArguments, or clearArguments.
     */
    var argumentCache: MutableMap<String, Map<String, Any?>?> = mutableMapOf()
    /**
     * null means no tab index is pending; the only writers are setTabIndex and resetTabIndex.
     */
    private val tabIndexState = MutableStateFlow<Int?>(null)
    /**
     * The JVM name is changed because the default getter name, getTabIndexFlow, would clash with
     * the explicit function below.
     */
    @get:JvmName("tabIndexFlowValue")
    val tabIndexFlow: StateFlow<Int?> = tabIndexState.asStateFlow() // 对外暴露的 StateFlow

    fun getTabIndexFlow(): StateFlow<Int?> = tabIndexFlow

    /**
     * Returns the current destination's route pattern rather than the concrete URL that was
     * navigated to, or an empty string when no controller is bound.
     */
    override fun getPage(): String = sNavController?.currentDestination?.route ?: ""

    override fun getRouteName(): String = getPage()

    /**
     * The route of the entry just below the top, or an empty string when the stack has a single
     * entry or no controller is bound.
     */
    val previousPage: String
        get() = sNavController?.previousBackStackEntry?.destination?.route ?: ""

    // 常用便捷获取器
    val backStackEntries: List<NavBackStackEntry>
        get() = sNavController
            ?.navigatorProvider
            ?.getNavigator(ComposeNavigator::class.java)
            ?.backStack
            ?.value ?: emptyList()

    /**
     * The JVM name is changed for the same reason as tabIndexFlow: the default getter would clash
     * with getCurrentEntry().
     */
    @get:JvmName("currentEntryValue")
    val currentEntry: NavBackStackEntry?
        get() = sNavController?.currentBackStackEntry

    fun getCurrentEntry(): NavBackStackEntry? = currentEntry

    @get:Composable
    val currentPageIsLive: Boolean
        get() {
            // Inside a NavHost destination the composition's ViewModelStoreOwner is that
            // destination's NavBackStackEntry. Any other owner, or none, counts as not live.
            val owner = LocalViewModelStoreOwner.current
            return if (owner == null) {
                false
            } else if (owner is NavBackStackEntry) {
                Logger.debug(TAG, "NavBackStackEntry.s lifecycle = ${owner.lifecycle.currentState}")
                owner.lifecycle.currentState != Lifecycle.State.DESTROYED
            } else {
                Logger.debug(TAG, "LocalViewModelStoreOwner.current is not NavBackEntry")
                false
            }
        }

    /**
     * Entries whose destination has no route are left out, so this list can be shorter than
     * backStackEntries.
     */
    val backStackRoutes: ArrayList<String>
        get() = ArrayList(backStackEntries.mapNotNull { it.destination.route })


    override fun init() {
        // 清除之前所有的参数缓存
        clearArguments()
    }

    fun clearArguments() {
        argumentCache.clear()
    }


    /**
     * 绑定 NavController，并开启监听路由的变化
     */
    fun bind(controller: NavHostController, root: String): () -> Unit {
        // The global is assigned before the listener is built, so the identity check inside the
        // listener passes for this controller.
        sNavController = controller
        startRoute = root

        // Events from a controller that a later bind has replaced are ignored, so only the bound
        // controller updates appProvider.
        val listener = NavController.OnDestinationChangedListener { _, _, _ ->
            if (sNavController === controller) {
                Interfaces.appProvider.hasDestination = controller.currentDestination != null
                Interfaces.appProvider.update()
            }
        }

        controller.addOnDestinationChangedListener(listener)
        // Sets the flag once at bind time, so it is correct before the first destination change;
        // update() is not called here.
        Interfaces.appProvider.hasDestination = controller.currentDestination != null

        // Always removes the listener. The global is cleared only if it still holds this
        // controller, so disposing an old binding after a newer bind leaves the newer one in
        // place.
        return {
            controller.removeOnDestinationChangedListener(listener)
            if (sNavController === controller) {
                sNavController = null
                Interfaces.appProvider.hasDestination = false
            }
        }

    }

    /**
     * 返回当前页面的 params 参数
     */
    val params: Map<String, Any?>?
        get() {
            // The value stays on the entry until clearParams removes it or a later setParams or
            // popToEntry overwrites it.
            val entry = currentEntry
            return entry?.savedStateHandle?.get<Map<String, Any?>?>("params")
        }

    /**
     * 当前页面未销毁时返回 params 参数
     */
    @get:JvmName("paramsIfAliveValue")
    val paramsIfAlive: Map<String, Any?>?
        get() {
            // A destroyed top entry yields null, while a live entry with no params also yields
            // null.
            if (sNavController?.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
                return null
            }
            return sNavController?.currentBackStackEntry?.savedStateHandle?.get<Map<String, Any?>?>("params")
        }

    fun getParamsIfAlive(): Map<String, Any?>? = paramsIfAlive

    /**
     * 移除当前页面的 params 参数
     */
    fun clearParams() {
        sNavController?.currentBackStackEntry?.savedStateHandle?.remove<Map<String, Any?>?>("params")
    }

    /**
     * 将 params 参数设置给上一个页面，并返回
     */
    @MainThread
    fun setParams(params: Map<String, Any?>? = null) {
        // With no entry below the top, nothing is popped and no params are written.
        val navController = sNavController ?: return
        val previousEntry = navController.previousBackStackEntry ?: return
        BottomSheetAndDialogManager.dismissAll()
        // Params are written before the pop, so the revealed entry already holds them when it
        // resumes and LifeCycleObserver reads them. Passing null overwrites any earlier value with
        // null.
        previousEntry.savedStateHandle["params"] = params
        navController.popBackStack()
    }

    /**
     * The query part is stripped on both sides, so "detail?id={id}" on the stack matches the path
     * "detail?id=5".
     */
    fun hasRoute(path: String): Boolean {
        return backStackEntries.any {
            (it.destination.route ?: "").asCleanRoute() == path.asCleanRoute()
        }
    }

    /**
     * 返回到指定路由，并携带参数
     */
    @MainThread
    fun popToRoute(routePath: String, params: Map<String, Any?>? = null, inclusive: Boolean = false) {
        val navController = sNavController ?: return
        // findLast picks the topmost matching entry. When no entry matches, nothing happens.
        val entryToPopTo =
            backStackEntries.findLast { (it.destination.route ?: "").asCleanRoute() == routePath.asCleanRoute() }

        entryToPopTo?.let {
            popToEntry(navController, it, params, inclusive)
        }
    }

    /**
     * 返回到 home 路由
     */
    @MainThread
    fun popToHome(inclusive: Boolean = false) {
        val navController = sNavController ?: return
        val entries = backStackEntries

        // Without a "home" entry, the top entry is the target. A non-inclusive pop then pops
        // nothing (popFromIndex equals the size), and an inclusive pop removes only the top.
        val homeEntry =
            entries.findLast { (it.destination.route ?: "").asCleanRoute() == "home" } ?: entries.lastOrNull() ?: return
        popToEntry(navController, homeEntry, null, inclusive)
    }

    @MainThread
    fun navigate(url: String) {
        val navController = sNavController ?: return
        try {
            BottomSheetAndDialogManager.dismissAll()

            // The one-shot flag is reset before navigate, so it is used up even if the route fails
            // to match. Popping up to the graph id inclusively empties the stack before the new
            // entry is pushed.
            if (clearStackOnNext) {
                clearStackOnNext = false
                navController.navigate(url) { popUpTo(navController.graph.id) { inclusive = true } }
            } else {
                navController.navigate(url)
            }
        } catch (e: IllegalArgumentException) {
            // 忽略无法匹配的路由
        }
    }


    /**
     * 导航带参数的路由
     */
    @MainThread
    fun navigateWithArguments(url: String, argument: Map<String, Any?>) {
        val navController = sNavController ?: return
        // The key makes each call's cache slot unique. Example: "detail" becomes
        // "detail?argKey=<uuid>" and "detail?id=3" becomes "detail?id=3&argKey=<uuid>". Unlike
        // navigate(url), this path does not read clearStackOnNext.
        val key = UUID.randomUUID().toString()
        val routeWithKey = url + (if (url.contains("?")) "&" else "?") + "argKey=$key"
        try {
            BottomSheetAndDialogManager.dismissAll()

            // The map is cached before navigating, so the new destination can read it during its
            // first composition.
            argumentCache[key] = argument
            navController.navigate(routeWithKey)
            // After navigate, the current entry is the new destination, so the cache slot's
            // cleanup is tied to that entry's ViewModelStore.
            navController.currentBackStackEntry?.let { retainArguments(it, key) }
            // The Bundle copy exists only when toBundle accepts the map. Otherwise the arguments
            // live only in memory and getRouteArguments returns null once the cache is gone.
            argument.toBundle()?.let {
                navController.currentBackStackEntry?.savedStateHandle?.set("routeArguments", it)
            }
        } catch (e: IllegalArgumentException) {
            // Removes the cache slot when no destination matches, so a failed navigation leaves no
            // entry behind.
            argumentCache.remove(key)
        }
    }

    /**
     * Lives in the entry's ViewModelStore. onCleared runs when that store is cleared, which drops
     * the cache slot for this entry's key.
     */
    class ArgumentCacheViewModel(private val key: String) : ViewModel() {
        override fun onCleared() { argumentCache.remove(key) }
    }

    fun getRouteArguments(entry: NavBackStackEntry): Map<String, Any?>? {
        // With no argKey the result is an empty map. With a key but neither a cache hit nor a
        // saved Bundle, the result is null.
        val key = entry.arguments?.getString("argKey") ?: return emptyMap()
        // 注册页面级清理
        retainArguments(entry, key)

        // 从内存缓存中优先获取参数
        argumentCache[key]?.let { return it }

        // 从 SavedStateHandle 中获取参数
        val bundleArgs = entry.savedStateHandle.get<Bundle>("routeArguments") ?: return null
        // bundle to map
        val args = bundleArgs.keySet().associateWith { bundleArgs.get(it) }
        // 将参数缓存到内存中
        argumentCache[key] = args

        return args
    }


    @MainThread
    fun restartApp(bundle: Bundle? = null) {
        // Returns silently when there is no current activity or the package has no launch intent.
        val context = currentActivity ?: return

        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.also {
                bundle?.let { b -> it.putExtras(b) }
                // CLEAR_TASK together with NEW_TASK finishes the existing task and starts the
                // launch activity in a new one, with any extras from the bundle.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            } ?: return

        context.startActivity(intent)
    }

    /**
     * 外部浏览器
     */
    fun openExternalUrl(url: String) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
        // The intent is started from the application context rather than an activity, which
        // requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    /** In-app browser
     */
    fun openCustomTab(url: String) {
        BottomSheetAndDialogManager.dismissAll()

        val intent = CustomTabsIntent.Builder().build()
        // The bundle is passed as Browser.EXTRA_HEADERS, the extra a browser reads as HTTP headers
        // to add to the request for the URL.
        val headers = Bundle().apply {
            putString("bearer-token", "Some token")
            putString("redirect-url", "Some redirect url")
        }
        intent.intent.putExtra(Browser.EXTRA_HEADERS, headers)
        // The tab opens only when an activity is available, but dialogs are dismissed either way.
        currentActivity?.let { intent.launchUrl(it, Uri.parse(url)) }
    }

    @MainThread
    fun popBackStack(inclusive: Boolean = false) {
        val navController = sNavController ?: return
        // Non-inclusive pops the current page (never the last one); inclusive pops every entry.
        val popCount = if (inclusive) backStackEntries.size else minOf(1, backStackEntries.size - 1)
        // Example: with three entries, a non-inclusive call pops one and an inclusive call pops
        // three. With one entry, a non-inclusive call gives 0 and returns before dismissing
        // dialogs.
        if (popCount <= 0) return
        BottomSheetAndDialogManager.dismissAll()
        popController(navController, popCount)
    }

    fun navigateReplacing(url: String) {
        // setParams(null) pops the current page and stores null params on the page below, and
        // navigate then pushes the new url, so the current page is replaced. When the stack has a
        // single entry, nothing is popped and the url is pushed on top.
        setParams(null)
        navigate(url)
    }

    fun navigateReplacingWithArguments(url: String, argument: Map<String, Any?>) {
        setParams(null)
        navigateWithArguments(url, argument)
    }

    fun setCurrentPath(path: String) {
        // bind also writes startRoute, so the later of the two calls wins.
        startRoute = path
    }

    private fun popController(navController: NavHostController, count: Int) {
        // Stops at the first popBackStack that returns false, so a count larger than the stack
        // does not keep trying.
        repeat(count.coerceAtLeast(0)) { if (!navController.popBackStack()) return }
    }

    /**
     * Example: on [home, a, b, c] with target a, a non-inclusive call gives popFromIndex 2, writes
     * params to a and pops c and b. An inclusive call gives 1, writes params to home and pops
     * three entries. An inclusive call on the bottom entry writes no params, because getOrNull(-1)
     * is null.
     */
    private fun popToEntry(navController: NavHostController, target: NavBackStackEntry, params: Map<String, Any?>?, inclusive: Boolean) {
        val entries = backStackEntries
        val targetIndex = entries.indexOf(target)
        // The target is looked up in a fresh snapshot. If the stack no longer holds it, nothing is
        // popped.
        if (targetIndex < 0) return

        val popFromIndex = targetIndex + if (inclusive) 0 else 1
        entries.getOrNull(popFromIndex - 1)?.savedStateHandle?.set("params", params)
        BottomSheetAndDialogManager.dismissAll()
        popController(navController, entries.size - popFromIndex)
    }

    fun popIfCurrent(controller: NavHostController, entry: NavBackStackEntry) {
        // Acts only when the given controller is the bound one and the entry is on top. It then
        // pops all but one entry, for example three pops on a stack of four.
        if (sNavController === controller && controller.currentBackStackEntry === entry) {
            popController(controller, backStackEntries.size - 1)
        }
    }

    private fun retainArguments(entry: NavBackStackEntry, key: String) {
        // The factory captures key, so the model's key comes from the first call that creates the
        // model for this entry.
        ViewModelProvider(entry, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = ArgumentCacheViewModel(key) as T
        }).get(ArgumentCacheViewModel::class.java)
    }

    /**
     * 将参数转换为 Bundle，包含不支持的类型或超过大小上限时返回 null
     */
    private fun Map<String, Any?>.toBundle(): Bundle? {
        val bundle = Bundle()
        for ((key, value) in this) {
            when (value) {
                // A null value is stored as a null String. getRouteArguments therefore restores it
                // as null.
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> return null
            }
        }
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            // The size is measured by writing the bundle to a Parcel. Above 16384 bytes, only the
            // in-memory copy is kept.
            return if (parcel.dataSize() > 16384) null else bundle
        } finally {
            // The Parcel is recycled in finally, so it is returned to the pool even if writeBundle
            // throws.
            parcel.recycle()
        }
    }

    /**
     * 重置 TabIndex，将其设置为 null
     */
    fun resetTabIndex(expectedTabIndex: Int? = null) {
        // Example: with state 2, resetTabIndex(3) keeps 2 while resetTabIndex(2) or
        // resetTabIndex() sets null. A reset aimed at an older index therefore cannot erase a
        // newer one.
        if (expectedTabIndex == null || tabIndexState.value == expectedTabIndex) {
            tabIndexState.value = null
        }
    }

    /**
     * 设置 TabIndex
     */
    fun setTabIndex(tabIndex: Int) {
        // A negative index is ignored and leaves the current value unchanged.
        if (tabIndex >= 0) {
            tabIndexState.value = tabIndex
        }
    }

    /**
     * 导航到 WebView 路由
     *
     * @param url 要加载的网页URL
     *
     * 该方法会：
     * 1. 清除当前所有弹窗
     * 2. 导航到 WebView 页面并传入 URL 参数
     */
    fun navigateToWebView(url: String) {
        BottomSheetAndDialogManager.dismissAll()
        // The placeholder {url} in the route template is filled with the given url, and the result
        // goes through navigate, which honours clearStackOnNext.
        this.navigate(
            "webViewPage?url={url}".fillPathParam("url", url)
        )
    }

    fun addLazyNavListener(listener: ILazyNavListener) {
        // The list itself is the lock, and the contains check keeps each listener registered at
        // most once.
        synchronized(lazyNavListeners) {
            if (!lazyNavListeners.contains(listener)) {
                lazyNavListeners.add(listener)
            }
        }
    }

    fun removeLazyNavListener(listener: ILazyNavListener) {
        synchronized(lazyNavListeners) {
            if (lazyNavListeners.contains(listener)) {
                lazyNavListeners.remove(listener)
            }
        }
    }

    fun flushLazyListeners() {
        // ready is set outside the lock, before any listener runs. Listeners added after a flush
        // wait for the next flushLazyListeners call.
        ready = true
        synchronized(lazyNavListeners) {
            if (lazyNavListeners.isNotEmpty()) {
                // Each listener runs while the lock is held and is then removed, so one
                // registration gets exactly one onNavigate.
                lazyNavListeners.forEach { it.onNavigate() }
                lazyNavListeners.clear()
            }
        }
    }


    // The names the screens call, each joined to the member above that does it.
    fun navigateTo(url: String, arguments: Map<String, Any?>? = null) =
        if (arguments == null) navigate(url) else navigateWithArguments(url, arguments)

    /**
     * The alias names below all hand off to the members above, so behaviour changes belong in
     * those members.
     */
    fun navigateToRoute(url: String) = navigate(url)

    fun navigate(url: String, arguments: Map<String, Any?>) = navigateWithArguments(url, arguments)

    /** With [popUpTo], the back stack is replaced by [url]. */
    fun navigate(url: String, popUpTo: Boolean) = if (popUpTo) clearAndNavigate(url) else navigate(url)

    fun navigateWithParams(url: String, params: Map<String, Any?>) = navigateWithArguments(url, params)

    fun navigateBack() = popBackStack()

    fun popBack() = popBackStack()

    fun pop() = popBackStack()

    fun back() = popBackStack()

    fun goBack() = popBackStack()

    fun navigateUp() = popBackStack()

    fun backTo(route: String) = popToRoute(route)

    fun popBackTo(route: String) = popToRoute(route)

    fun backToHome() = navigateToHome()

    fun navigateHome() = navigateToHome()

    /** Back to home on the stack, or a fresh stack with home when it is not there. */
    fun navigateToHome() = if (hasRoute("home")) popToHome() else clearAndNavigate("home")

    /**
     * Empties the back stack, so login becomes the only entry.
     */
    fun navigateToLogin() = clearAndNavigate("login_page")

    /** The next [navigate] replaces the whole back stack. */
    fun setClearStack(clear: Boolean) {
        // Only navigate(url) reads and resets this flag; navigateWithArguments leaves it set.
        clearStackOnNext = clear
    }

    /**
     * Pops every entry, leaving the stack empty.
     */
    fun clearStack() = popBackStack(true)

    fun clearAndNavigate(url: String) {
        // The flag is set just before navigate, which consumes it at once.
        setClearStack(true)
        navigate(url)
    }

    /**
     * One-shot flag: true means the next navigate(url) first empties the back stack.
     */
    private var clearStackOnNext = false

    /**
     * Guarded by synchronizing on the list itself in every member that touches it.
     */
    private val lazyNavListeners = mutableListOf<ILazyNavListener>()

}

/*
 * Keeps navigation state in top-level variables and offers a composable that forwards the
 * lifecycle events of the current lifecycle owner to optional callbacks. LifeCycleObserver opens a
 * DisposableEffect, registerObserver adds a LifecycleEventObserver and returns the disposal that
 * removes it, and dispatchLifecycleEvent routes each event to the matching callback. Only the
 * resume callback also gets a parameter map, taken from ZNavigator.getParamsIfAlive().
 * stripQueryParams cuts a route down to its path before the first "?".
 */
/**
 * A single shared holder that outlives any one composition, and it stays null until some other
 * code assigns it.
 */
@SuppressLint("StaticFieldLeak")
var sNavController: NavHostController? = null

/**
 * Set to true by flushLazyListeners; nothing in this file sets it back to false.
 */
var ready = false

/**
 * Starts as "home" and is overwritten by bind and by setCurrentPath.
 */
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

/**
 * Only a call that reaches the ON_RESUME branch reads ZNavigator.paramsIfAlive, so creation and
 * the other events never touch navigation state.
 */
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
            onResume?.invoke(source, ZNavigator.paramsIfAlive ?: emptyMap())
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

/** The route without its query part, as the back stack compares routes. */
fun String.asCleanRoute(): String = stripQueryParams(this)
