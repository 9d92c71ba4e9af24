/*
 * Adds navigation rows to an off-canvas sheet's grouped menu and opens the chosen destination.
 * Each row's action dismisses the sheet first. It then opens the settings sheet, the profiles
 * sheet, a tool, or a navigation destination in MainActivity. When the host activity is another
 * activity, MainActivity is started with the target instead. `openFeature` is the shared entry
 * point for feature targets, and `addTo` builds the action row.
 */
package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.ToolNavigation

/** Navigation rows and in-app destinations for off-canvas sheets. */
internal object SheetNavigationActions {
    /**
     * Passing null for `main` drops the feature slider, the Main Settings row and the Recycle Bin
     * row. Only Files and Profiles can remain, each depending on bottom-navigation settings.
     */
    fun addTo(
        menu: GroupedMenuUi,
        sheet: DialogFragment,
        main: (() -> Unit)? = { openMain(sheet) },
    ) {
        if (main != null) FeatureSlider.addTo(menu, sheet)

        val context = sheet.requireContext()
        val items = buildList {
            if (main != null) add(Triple("Main Settings", R.drawable.ic_more, main))
            // Files is shown here only while it is not placed in the bottom navigation; Profiles
            // follows the same rule below.
            if (!NavigationCustomization.filesInBottom(context)) {
                add(Triple("Files", R.drawable.ic_files_folder) { openDestination(sheet, R.id.filesFragment) })
            }
            if (main != null) {
                add(Triple("Recycle Bin", R.drawable.ic_recycle_bin) { openDestination(sheet, R.id.recycleBinNavItem) })
            }
            if (!NavigationCustomization.profilesInBottom(context)) {
                add(Triple("Profiles", R.drawable.ic_profile) {
                    val fm = sheet.parentFragmentManager
                    sheet.dismiss()
                    ProfilesSheet.show(fm)
                })
            }
        }
        // No row is added at all when every item was filtered out.
        if (items.isNotEmpty()) menu.actionRow(items).tag = "sheetNavigation"
    }

    private fun openMain(sheet: DialogFragment) {
        val fm = sheet.parentFragmentManager
        sheet.dismiss()
        // Showing after state is saved would fail, and the tag check keeps a second settings sheet
        // from stacking.
        if (fm.isStateSaved || fm.findFragmentByTag("settingsOffCanvas") != null) return
        SettingsOffCanvas().apply {
            arguments = Bundle().apply { putString("initialPage", "main") }
        }.show(fm, "settingsOffCanvas")
    }

    /**
     * Profiles opens its own sheet. Other targets try ToolNavigation first and fall back to in-app
     * navigation only when it returns false.
     */
    fun openFeature(sheet: DialogFragment, target: Int) {
        if (target == R.id.bottomProfiles) {
            val fm = sheet.parentFragmentManager
            sheet.dismiss()
            ProfilesSheet.show(fm)
        } else {
            val context = sheet.requireContext()
            if (ToolNavigation.open(context, target)) {
                sheet.dismiss()
            } else {
                openDestination(sheet, target)
            }
        }
    }

    private fun openDestination(sheet: DialogFragment, target: Int) {
        // The activity is captured before dismissing so it can still be used afterwards.
        val activity = sheet.requireActivity()
        sheet.dismiss()
        if (activity is MainActivity) {
            if (target == R.id.filesFragment) activity.prepareFilesEntry()
            // The recycle bin is opened through the activity and never reaches the NavController.
            if (target == R.id.recycleBinNavItem) {
                activity.openRecycleBin()
                return
            }
            val navController = (activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as NavHostFragment).navController
            // Navigating to the destination already shown is skipped so it is not pushed again.
            if (navController.currentDestination?.id == target) return
            navController.navigate(target)
        } else {
            // From any other activity, MainActivity is brought forward and receives the target id
            // as an extra.
            sheet.startActivity(
                Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("music.navigate.tab", target),
            )
        }
    }
}
