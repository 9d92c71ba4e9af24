package app.iso.gk.root

/** Refuses work that must not run with elevated (root) rights; the app never holds them. */
object RootGuard {
    fun deny(tag: String) {
        check(android.os.Process.myUid() != 0) { "$tag must not run as root" }
    }
}
