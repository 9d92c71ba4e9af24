/*
 * Drives the main activity through user-level jobs under Robolectric. Each test seeds a fresh
 * media store, starts MainActivity, and then taps, long-presses and presses Back as a user would.
 * Results are checked through navigation destinations, visible texts, started intents, stored
 * preferences and files on storage. Most tests share start, which seeds two Camera files and one
 * Screenshots image. The private helpers wrap recurring steps: opening Library from the Albums
 * header, clicking buttons in the settings sheet, waiting for the album selection drawer to open
 * and close, and typing into a Compose dialog field.
 */
package app.iso.gk.main

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.main.FromStart.accessibilityAction
import app.iso.gk.main.FromStart.destination
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.navHost
import app.iso.gk.main.FromStart.node
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.texts
import app.iso.gk.main.FromStart.type
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.ui.SourceFolderPickerActivity
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.viewmodel.FavoritesViewModel
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.SettingsSharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen, its Library and Albums tabs, album contents and the recycle bin, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainScreenJobsTest {
    /**
     * Three files in two folders give the albums Camera and Screenshots. Several tests find the
     * clip's tile by its "0:00" length label.
     */
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
    }


    @Test
    fun landingTabShowsSeededAlbumsAndTabsSwitch() {
        val activity = start()
        assertEquals(R.id.albumsFragment, activity.destination())
        // If the await gives up, runCatching falls back to the keys shown at that moment, so the
        // assertion below fails with the screen's texts instead of a bare timeout.
        val screen = runCatching { FromStart.await { activity.onScreen().keys.takeIf { "Camera" in it && "Screenshots" in it } } }.getOrElse { activity.onScreen().keys }
        assertTrue(screen.toString(), "Camera" in screen && "Screenshots" in screen)
        activity.tap(activity.getString(R.string.favorites))
        assertEquals(R.id.favoritesFragment, activity.destination())
        activity.tap(activity.getString(R.string.albums))
        assertEquals(R.id.albumsFragment, activity.destination())
    }

    @Test
    fun longPressReordersTheBarAndBackReturnsToAlbumsThenAsksToExit() {
        val activity = start()
        // A long press on the bar opens its organisation sheet; moving Albums down puts Favorites first.
        activity.longTap(activity.getString(R.string.albums))
        // The reorder is done through the accessibility action, not a drag. The new order reaches
        // NavigationCustomization only after Save arrangement is tapped.
        activity.accessibilityAction("Reorder Albums", "Move down")
        activity.tap("Save arrangement")
        // The stored order is checked first, then the bar's labels in view order, filtered to the
        // two tabs so the other items on the bar don't matter.
        assertEquals(listOf(R.id.favoritesFragment, R.id.albumsFragment), NavigationCustomization.initial(activity).order.take(2))
        val tabs = setOf(activity.getString(R.string.favorites), activity.getString(R.string.albums))
        assertEquals(tabs.toList(), activity.findViewById<View>(R.id.nav_view).texts().filter { it in tabs })

        activity.tap(activity.getString(R.string.favorites))
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        // Back from Favorites returns to Albums and does not offer to exit, even though Favorites
        // is now first on the bar.
        assertEquals(R.id.albumsFragment, activity.destination())
        // On Albums the first Back only shows the toast. Nothing waits between this press and the
        // next, so the second press falls inside the exit window.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast())
        // A second Back within two seconds leaves.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Taps [label] in the album selection drawer once it shows. */
    private fun MainActivity.drawerAction(label: String) {
        // The drawer counts as open while the set-cover label is on screen and as closed once it
        // is gone. Waiting for both states means the next step starts only after the drawer has
        // closed.
        val cover = getString(R.string.set_album_cover)
        FromStart.await { onScreen().takeIf { cover in it } }
        tap(label)
        // The action ends the selection; the drawer closes.
        FromStart.await { onScreen().takeIf { cover !in it } }
    }

    /** Albums header's Library button, as the user taps it. */
    private fun MainActivity.openLibrary(): LibraryFragment {
        shownFragment<AlbumsFragment>().requireView().findViewById<View>(R.id.btnHeaderLibrary).performClick()
        idle()
        // The type argument is inferred from the return type, so the fragment shown after the
        // click is cast to LibraryFragment.
        return shownFragment()
    }

    /**
     * Opens the sheet, finds it by the tag "settings", and clicks the given button ids in order.
     * It idles after each click, so the sheet's content has changed before the next id is looked
     * up.
     */
    private fun MainActivity.settingsSheet(vararg buttons: Int) {
        tap(getString(R.string.settings))
        val sheet = supportFragmentManager.findFragmentByTag("settings") as DialogFragment
        buttons.forEach { sheet.requireView().findViewById<View>(it).performClick(); idle() }
    }

    @Test
    fun libraryListsFiltersSearchesSortsAndRefreshesAllMedia() {
        val app = RuntimeEnvironment.getApplication() as App
        // Kept so the pull-to-refresh step can add a file to the same store after the activity has
        // started.
        lateinit var store: TestMediaStore
        val activity = FromStart.start {
            store = this
            add(File(storage, "DCIM/Camera/beach.jpg"), TestMediaStore.IMAGE, "image/jpeg", 100)
            add(File(storage, "DCIM/Camera/clip.mp4"), TestMediaStore.VIDEO, "video/mp4", 200)
            add(File(storage, "Pictures/snow.jpg"), TestMediaStore.IMAGE, "image/jpeg", 300)
        }
        val library = activity.openLibrary()
        assertEquals(R.id.libraryFragment, activity.destination())
        // The list view type shows each item's name.
        activity.settingsSheet(R.id.btnViewType)
        activity.tap("List")
        activity.settingsSheet(R.id.btnApplyViewType, R.id.btnCloseSettings)
        // Maps visible texts to the four base names by prefix, so a row whose text carries an
        // extension or other detail still counts. A name shown twice counts once in the set.
        fun names() = activity.onScreen().keys.mapNotNull { k -> listOf("beach", "clip", "snow", "wave").firstOrNull { k.startsWith(it) } }.toSet()
        // When the wait times out, this falls back to a direct assertEquals, so the failure
        // reports the expected names against the names shown.
        fun shows(vararg expected: String) = runCatching { FromStart.await { names().takeIf { it == expected.toSet() } } }
            .getOrElse { assertEquals(expected.toSet(), names()) }
        shows("beach", "clip", "snow")
        val view = library.requireView()
        view.findViewById<View>(R.id.layoutHeaderVideos).performClick(); idle()
        shows("clip")
        // The second click clears the Videos filter, so the letter step below has all three items
        // to choose from.
        view.findViewById<View>(R.id.layoutHeaderVideos).performClick(); idle()
        activity.tap("B")
        shows("beach")
        // Tapping B again clears the letter filter before sorting, so the sorted list holds all
        // three items.
        activity.tap("B")
        activity.settingsSheet(R.id.btnSorting)
        activity.tap("Name (Z–A)")
        activity.settingsSheet(R.id.btnApplySorting, R.id.btnCloseSettings)
        // Z–A over beach, clip and snow gives snow, clip, beach. This is read from the view model,
        // not from the screen.
        assertEquals(listOf("snow", "clip", "beach"), app.libraryViewModel.mediaItems.value!!.map { it.name })
        // Pull to refresh reads MediaStore again.
        store.add(File(storage, "Pictures/wave.jpg"), TestMediaStore.IMAGE, "image/jpeg", 400)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        shows("beach", "clip", "snow", "wave")
        view.findViewById<View>(R.id.btnSearch).performClick(); idle()
        // The query is set on the header search view as typed text would set it. "sno" is a prefix
        // of snow only.
        view.findViewById<SharedHeaderSearch>(R.id.headerSearchView).query = "sno"; idle()
        shows("snow")
    }

    @Test
    fun libraryAsksForMediaAccessAndShowsMediaOnceGranted() {
        val app = RuntimeEnvironment.getApplication()
        // A user who chose the app's appearance before (a first start offers that setup ahead of the prompt).
        app.getSharedPreferences("Settings", 0).edit().putBoolean("ThemeChooserSeen", true).commit()
        val activity = start()
        // The legacy storage permission is in the list too, so the denial covers every media
        // permission the app might check.
        val media = arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_EXTERNAL_STORAGE")
        shadowOf(app).denyPermissions(*media)
        activity.openLibrary()
        val denied = "Allow photo and video access to see your library. Tap to try again."
        assertTrue(activity.onScreen().keys.toString(), denied in activity.onScreen())
        activity.tap(denied)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().toString(), "android.permission.READ_MEDIA_IMAGES" in request.requestedPermissions)
        shadowOf(app).grantPermissions(*media)
        // An IntArray of zeros means PERMISSION_GRANTED for every requested permission, matching
        // the grant just made on the shadow.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // The clip's length label appears only once media has loaded, which proves the grant was
        // acted on.
        FromStart.await { activity.onScreen().takeIf { "0:00" in it } }
        assertTrue(activity.onScreen().keys.toString(), denied !in activity.onScreen())
    }

    @Test
    fun openingAnAlbumShowsItsMedia() {
        // Glide starts afresh, as in a new process, on this test's storage.
        com.bumptech.glide.Glide.tearDown()
        val activity = start()
        activity.tap("Camera")
        assertEquals(R.id.albumInfoFragment, activity.destination())
        // The primary navigation fragment is the album screen. Its albumNameKey argument shows
        // which album was opened.
        val fragment = activity.navHost().childFragmentManager.primaryNavigationFragment!!
        assertEquals("Camera", fragment.requireArguments().getString("albumNameKey"))
        // The album's clip shows its length on its tile.
        FromStart.await { activity.onScreen()["0:00"] }
        // Its tiles' thumbnails are cached in obvoto_thumbnails on the external cache volume.
        val thumbnails = File(activity.externalCacheDirs.first(), "obvoto_thumbnails")
        // listFiles returns null while the folder does not exist, so the wait goes on until a
        // thumbnail file with content has been written.
        FromStart.await { thumbnails.listFiles()?.firstOrNull { it.length() > 0 } }
    }

    @Test
    fun albumSelectionPinsAndFavourites() {
        val activity = start()
        activity.longTap("Screenshots")
        activity.drawerAction(activity.getString(R.string.pin))
        val pinned = File(storage, "Pictures/Screenshots").path
        // Stored keys are matched by containing the folder path, not by being equal to it. The
        // wait ends once any key holds it.
        FromStart.await { SettingsSharedPrefs.getPinnedAlbumKeys(activity).takeIf { keys -> keys.any { pinned in it } } }
        activity.longTap("Screenshots")
        activity.drawerAction(activity.getString(R.string.favorites))
        FromStart.await { AlbumFavorites.keys(activity).takeIf { keys -> keys.any { pinned in it } } }
    }

    @Test
    fun albumSelectionRenamesSharesAndDeletesToTheRecycleBin() {
        val activity = start()
        // Notifications were allowed earlier, so the delete starts at once.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        activity.longTap("Camera")
        activity.tap(activity.getString(R.string.rename))
        activity.type("Holiday")
        activity.tap(activity.getString(android.R.string.ok))
        // Renaming Camera to Holiday moves its files on storage, so the beach image appears under
        // DCIM/Holiday.
        FromStart.await { File(storage, "DCIM/Holiday/0_beach.jpg").takeIf { it.isFile } }
        activity.longTap("Screenshots")
        activity.drawerAction(activity.getString(R.string.share))
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(QuickSendActivity::class.java.name, share.component?.className)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertNotNull(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))
        // Album paths are sent relative to the album's parent folder, as
        // "Screenshots/1_screen.jpg".
        assertEquals(listOf("Screenshots/1_screen.jpg"), share.getStringArrayListExtra("quick.albumPaths"))
        activity.longTap("Screenshots")
        activity.drawerAction(activity.getString(R.string.delete))
        // The confirmation's own Delete moves the album's files to the bin.
        activity.tap(activity.getString(R.string.delete))
        // After the confirmation, the file must arrive in the bin and be gone from
        // Pictures/Screenshots.
        FromStart.await { File(app.iso.gk.utils.RecycleBinUtil.recycleBinDirectory, "1_screen.jpg").takeIf { it.isFile } }
        assertTrue(File(storage, "Pictures/Screenshots/1_screen.jpg").exists().not())
    }

    @Test
    fun intentsOpenDeviceSyncDuplicatesMusicAndTheTransferQueue() {
        val app = RuntimeEnvironment.getApplication() as App
        // The first start seeds storage and loads the library. It is then finished, and each
        // intent below opens a new MainActivity built with setup.
        start().finish()
        fun open(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get().also { idle() }
        assertEquals(R.id.deviceSyncFragment, open(Intent().putExtra("showDeviceSync", true).putExtra("sync.page", "Devices")).destination())
        val duplicates = open(Intent().putExtra("openDuplicateResults", true))
        assertNotNull(duplicates.supportFragmentManager.findFragmentByTag("duplicate-finder") as? DialogFragment)
        assertEquals(R.id.musicAlbumsFragment, open(Intent().putExtra("music.navigate.tab", R.id.musicAlbumsFragment)).destination())
        open(Intent().putExtra("showTransferQueue", true))
        // The transfer queue opens as a dialog, so the wait is for the latest dialog to be
        // showing.
        FromStart.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // Move mode takes the items the viewer left and opens the destination sheet over Albums.
        App.pendingMoveItems = app.libraryViewModel.mediaItems.value!!.take(1)
        val move = open(Intent().putExtra(MainActivity.EXTRA_START_MOVE_MODE, true))
        assertNotNull(move.supportFragmentManager.findFragmentByTag("albums_destination_sheet"))
        // The move picker hides the bar and Back cancels it.
        val picker = open(Intent().putExtra(MainActivity.EXTRA_MOVE_PICKER, true))
        assertEquals(View.GONE, picker.findViewById<View>(R.id.nav_view).visibility)
        picker.onBackPressedDispatcher.onBackPressed()
        // Back on the move picker finishes the activity with RESULT_CANCELED and no destination.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        assertTrue(picker.isFinishing)
    }

    /** Types [text] into the text field of the dialog on top, as the keyboard would. */
    private fun typeIntoLatestDialog(text: String) {
        // Walks the view tree and collects every Compose root, since a dialog's field may sit in a
        // nested ComposeView.
        fun roots(view: View): List<androidx.compose.ui.node.RootForTest> = listOfNotNull(view as? androidx.compose.ui.node.RootForTest) +
            ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty())
        fun nodes(node: androidx.compose.ui.semantics.SemanticsNode): List<androidx.compose.ui.semantics.SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        // The first semantics node that accepts SetText is taken as the field. The unmerged tree
        // is used so the node is found even when its parent merges its semantics.
        val field = roots(ShadowDialog.getLatestDialog().window!!.decorView).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config }
        // Calls the SetText action directly with the text, as the keyboard's input would, then
        // idles so the dialog sees the change.
        field.config[androidx.compose.ui.semantics.SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(text))
        idle()
    }

    @Test
    fun albumsSwitchBetweenGridListAndPathLayoutsAndCreateAsksForAPlace() {
        val activity = start()
        // List and path layouts through the Albums settings.
        for ((type, shows) in listOf("List" to File(storage, "DCIM/Camera").path, "Folders" to "Collapse DCIM")) {
            activity.settingsSheet(R.id.btnViewType)
            activity.tap(type)
            activity.settingsSheet(R.id.btnApplyViewType, R.id.btnCloseSettings)
            // A failed wait is replaced by an error naming the layout and the texts on screen.
            runCatching { FromStart.await { activity.onScreen()[shows] } }.onFailure { error("$type shows " + activity.onScreen().keys) }
        }
        activity.settingsSheet(R.id.btnViewType)
        // Grid is restored before the create step, so the button is looked up in the default
        // layout.
        activity.tap("Grid")
        activity.settingsSheet(R.id.btnApplyViewType, R.id.btnCloseSettings)
        // Create album asks for a name, then for its place through the system folder picker.
        activity.shownFragment<AlbumsFragment>().requireView().findViewById<View>(R.id.btnCreateAlbum).performClick(); idle()
        typeIntoLatestDialog("Trips")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun albumCoverIsChosenFromItsImages() {
        val activity = start()
        activity.longTap("Camera")
        activity.tap(activity.getString(R.string.set_album_cover))
        activity.tap("0_beach.jpg")
        activity.tap(activity.getString(android.R.string.ok))
        // The choice is stored as "name:" followed by the file name, keyed by the album's folder
        // path. The await waits until the stored list is no longer empty.
        assertEquals(listOf("name:0_beach.jpg"), FromStart.await {
            app.iso.gk.utils.AlbumCoverChoices.load(activity, File(storage, "DCIM/Camera").path).takeIf { it.isNotEmpty() }
        })
    }
}
