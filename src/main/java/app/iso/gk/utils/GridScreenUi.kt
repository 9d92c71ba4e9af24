/*
 * Shared view updates for grid screens: it toggles the search chrome, highlights the selected
 * media-type filter, and wires view-type changes to a refresh callback. These changes come either
 * from a pinch on the recycler or from the settings panel's fragment result.
 */
package app.iso.gk.utils

import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.ui.custom.RecyclerViewScale

/** Common grid chrome rules shared by grid screens. */
object GridScreenUi {

    /**
     * Expanded search hides the counts and turns the button into a close button; the alphabet
     * strip is optional and skipped when null.
     */
    fun renderSearchChrome(
        counts: View,
        button: ImageView,
        expanded: Boolean,
        alphabet: AlphabetSearchStrip?
    ) {
        alphabet?.render(expanded)
        counts.visibility = if (expanded) View.GONE else View.VISIBLE
        button.contentDescription = button.context.getString(
            if (expanded) R.string.close else R.string.search
        )
        button.setImageResource(if (expanded) R.drawable.ic_close else R.drawable.ic_search)
    }

    // Media types: 1 photos, 2 music, 3 videos.
    fun renderMediaFilters(binding: LayoutLibraryBinding, type: Int?) {
        // A null type, or any value other than 1, 2 or 3, leaves all three filters unselected.
        binding.layoutHeaderPhotos.isSelected = type == 1
        binding.layoutHeaderVideos.isSelected = type == 3
        binding.layoutHeaderMusic.isSelected = type == 2
        binding.imgHeaderMusic.setHeaderFilterActive(
            binding.txtHeaderMusicCount, type == 2
        )
        binding.imgHeaderPhoto.setHeaderFilterActive(
            binding.txtHeaderPhotoCount, type == 1
        )
        binding.imgHeaderVideo.setHeaderFilterActive(
            binding.txtHeaderVideoCount, type == 3
        )
    }

    fun observeViewType(
        fragment: Fragment,
        recycler: RecyclerView,
        albumKey: (() -> String?)? = null,
        refresh: () -> Unit
    ) {
        // Pinch switching is enabled only for a RecyclerViewScale whose target
        // GridColumnTransition supports; other recyclers get only the settings listener below.
        if (recycler is RecyclerViewScale && GridColumnTransition.supports(recycler.settingsTarget)) {
            val target = recycler.settingsTarget
            recycler.enableLayoutPinch(
                {
                    // Opened albums read and store their view type per album key, and a null
                    // albumKey lambda passes a null key; every other target uses its library-level
                    // setting.
                    if (target == SettingsSortTarget.OPENED_ALBUM) SettingsSharedPrefs.getAlbumViewType(
                        albumKey?.invoke(), recycler.context
                    ) else SettingsSharedPrefs.getLibraryViewType(target, recycler.context)
                },
                { layout ->
                    if (target == SettingsSortTarget.OPENED_ALBUM) {
                        SettingsSharedPrefs.setAlbumViewType(albumKey?.invoke(), layout, false, recycler.context)
                    } else SettingsSharedPrefs.setLibraryViewType(target, layout, recycler.context)
                    // refresh runs before requestLayout so the recycler lays out again with the
                    // newly stored layout.
                    refresh(); recycler.requestLayout()
                }
            )
        }
        // The listener sits on the activity's fragment manager and is tied to this fragment's view
        // lifecycle. Because a later registration for the same key replaces this one, only the
        // latest grid screen to call this gets the result.
        fragment.requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged", fragment.viewLifecycleOwner
        ) { _, _ -> refresh(); recycler.requestLayout() }
    }
}
