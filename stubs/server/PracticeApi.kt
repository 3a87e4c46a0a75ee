// Stand-in for the app's server.
package stubs.server

fun registerPracticeApi(store: Store, r: MutableMap<String, Handler>) = with(store) {
    Unit
}
