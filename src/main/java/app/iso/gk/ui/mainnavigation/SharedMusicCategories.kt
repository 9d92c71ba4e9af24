/*
 * Extension that gives a MusicAlbumsFragment a ComposeView holding MusicBrowserHeader inside
 * SharedActivityTheme. selected, title and collapsed are read through .value during composition,
 * so updates to them recompose the header. compactDevice is a plain Boolean fixed when the view is
 * built.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.ui.SharedActivityTheme
import app.obvoto.shared.controls.MusicBrowserHeader

internal fun MusicAlbumsFragment.sharedCategories(
    selected: State<String>,
    title: State<String>,
    collapsed: State<Boolean>,
    compactDevice: Boolean,
    onSelect: (String) -> Unit
): ComposeView {
    // requireContext throws if the fragment is not attached, so call this only while it is
    // attached.
    val context = requireContext()
    return ComposeView(context).apply {
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        setContent {
            SharedActivityTheme(requireActivity()) {
                MusicBrowserHeader(
                    title.value,
                    selected.value,
                    onSelect,
                    compactDevice,
                    collapsed.value
                ) { name, modifier, tint -> SharedMusicCategoryIcon(name, modifier, tint ?: LocalContentColor.current) }
            }
        }
    }
}
