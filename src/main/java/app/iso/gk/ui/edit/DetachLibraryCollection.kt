/*
 * Wraps a LibraryAdapter as a no-argument function object, so calling invoke runs detachCollection
 * on that adapter wherever a () -> Unit is expected.
 */
package app.iso.gk.ui.edit

import app.iso.gk.adapter.LibraryAdapter
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LibraryAdapter.detachCollection
internal class DetachLibraryCollection(adapter: LibraryAdapter) :
    FunctionReferenceImpl(0, adapter, LibraryAdapter::class.java, "detachCollection", "detachCollection$app_release()V", 0),
    Function0<Unit>
{
    override fun invoke() {
        (this.receiver as LibraryAdapter).detachCollection()
        return
    }
}
