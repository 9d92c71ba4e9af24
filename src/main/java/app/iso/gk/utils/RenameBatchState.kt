/*
 * Walks a batch of `total` renames one item at a time. `success` or `failure` tallies the item,
 * advances `index` and re-arms `requestPermission`, which allows one permission request per item.
 */
package app.iso.gk.utils

class RenameBatchState(val total: Int) {

  var index: Int = 0
    private set
  var renamed: Int = 0
    private set
  var failed: Int = 0
    private set
  var denied: Int = 0
    private set
  var permissionAttempted: Boolean = false
    private set

  val done: Boolean
    get() = index >= total

  fun requestPermission(): Boolean {
    if (done || permissionAttempted) return false
    permissionAttempted = true
    return true
  }

  fun success() {
    check(!done)
    renamed++
    advance()
  }

  fun failure(permissionDenied: Boolean = false) {
    check(!done)
    if (permissionDenied) denied++ else failed++
    advance()
  }

  private fun advance() {
    index++
    permissionAttempted = false
  }
}
