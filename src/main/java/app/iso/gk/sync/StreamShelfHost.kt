/*
 * Adds a Compose view to the fragment's layout that shows one StreamShelf per paired device. The
 * device list loads once, off the main thread, after DeviceSync is initialised. Until then the
 * column is empty, and it fills in when the load finishes. Each shelf's callbacks come from a
 * RemoteFolderBrowser built for this fragment and that peer's id.
 */
package app.iso.gk.sync

import android.view.ViewGroup
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a [StreamShelf] for every paired peer into [host].
 *
 * Each peer gets its own remembered [RemoteFolderBrowser], keyed by id.
 */
fun Fragment.installStreamShelf(
    host: ViewGroup,
    library: Boolean = false,
    music: Boolean = false,
) {
    val ctx = requireContext()
    host.addView(
        ComposeView(ctx).apply {
            // Disposing only when the view tree's lifecycle is destroyed keeps the composition
            // alive while the view is detached and reattached within the fragment.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                // Until the IO block returns, peers holds the empty list, so no shelves are drawn
                // on the first frames.
                val peers by produceState(emptyList<Pair<String, String>>()) {
                    value = withContext(Dispatchers.IO) {
                        // DeviceSync must be initialised before its store is read, so init runs
                        // first on the same IO thread.
                        DeviceSync.init(ctx)
                        // A paired device with no name is shown with the label Device.
                        DeviceSync.store.pairedDevices().map { d ->
                            d.getString("id") to d.optString("name", "Device")
                        }
                    }
                }
                MaterialTheme(
                    colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
                ) {
                    Column {
                        for ((id, name) in peers) {
                            // Keying by id keeps each remembered browser with its own peer, even
                            // when the list's order changes.
                            key(id) {
                                val browser = remember(this@installStreamShelf, id) {
                                    RemoteFolderBrowser(this@installStreamShelf, id)
                                }
                                // The thumbnail lambda wraps the browser call in requireNotNull,
                                // so a null result throws instead of reaching StreamShelf.
                                StreamShelf(
                                    peer = id,
                                    device = name,
                                    library = library,
                                    Unit,
                                    load = browser::page,
                                    thumbnail = { root, path -> requireNotNull(browser.thumbnail(root, path)) },
                                    open = browser::show,
                                    play = browser::media,
                                    music = music,
                                )
                            }
                        }
                    }
                }
            }
        },
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
}
