/*
 * Wraps an AlbumAdapter as a no-argument function object, so calling invoke runs detachCollection
 * on that adapter wherever a () -> Unit is expected.
 */
package app.iso.gk.ui.edit

import app.iso.gk.adapter.AlbumAdapter
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AlbumAdapter.detachCollection
internal class DetachAlbumCollection(adapter: AlbumAdapter) :
    FunctionReferenceImpl(0, adapter, AlbumAdapter::class.java, "detachCollection", "detachCollection$app_release()V", 0),
    Function0<Unit>
{
    override fun invoke() {
        (this.receiver as AlbumAdapter).detachCollection()
        return
    }
}
