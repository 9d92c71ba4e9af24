/*
 * A SearchView that handles Back before the keyboard does, but only while it is shown and a
 * searchBack callback is set. It consumes both the press and the release, and calls the callback
 * once on a release that was not canceled.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.SearchView

class BackAwareSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SearchView(context, attrs) {
    var searchBack: (() -> Unit)? = null

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (!isShown || event.keyCode != KeyEvent.KEYCODE_BACK || searchBack == null) {
            return super.dispatchKeyEventPreIme(event)
        }
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) searchBack?.invoke()
        return true
    }
}
