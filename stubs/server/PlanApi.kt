// Stand-in for the app's server.
package stubs.server

fun registerPlanApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    Unit
}
