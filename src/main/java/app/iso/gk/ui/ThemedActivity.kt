package app.iso.gk.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData

import app.iso.gk.release.PlayUpdateController
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.ui.offcanvas.ProfileSwitchNotice
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.BackupGuardedPreferences
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.KeyboardNavigation
import app.iso.gk.utils.ViewerPlaybackSettings

/**
 * Base activity for every screen: applies the appearance settings from
 * [AppAppearance], routes keyboard navigation, guards edit screens while a
 * backup makes the app read-only and hosts the Play in-app update controller.
 */
abstract class ThemedActivity : AppCompatActivity() {

    // Play in-app update controller shared by every screen.
    private val appUpdates = PlayUpdateController(this)

    /** Whether a Play update is available. */
    val availableAppUpdate: LiveData<Boolean> get() = appUpdates.availableUpdate

    /** Reopen the available update. */
    fun reopenAppUpdate() = appUpdates.reopenAvailableUpdate()

    // Show a pending update once the window regains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) appUpdates.showPending()
    }

    // Preferences are wrapped so writes are guarded while a backup is active.
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        BackupGuardedPreferences.wrap(this, super.getSharedPreferences(name, mode))

    // Edit screens are not launched while a backup keeps the app read-only.
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        val target = intent.component?.className.orEmpty()
        // A blocked launch is dropped without notice; no activity starts and no result will
        // arrive.
        if (!BackupReadOnly.editScreen(target) || BackupReadOnly.allow(this)) super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Appearance signature from the last apply; set in onCreate and compared on every resume.
     */
    private var appliedAppearance = ""

    private val keyboard = KeyboardNavigation()

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Only the initial touch is reported, in raw screen coordinates; the event still
            // reaches the normal dispatch.
            keyboard.touched(window.decorView, event.rawX.toInt(), event.rawY.toInt())
        }
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (ViewerPlaybackSettings.volumeKey(this, event)) return true
        if (keyboard.dispatch(window.decorView, currentFocus, event, ::keyboardMedia) {
            onBackPressedDispatcher.onBackPressed()
        }) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Keyboard media keys are unhandled by default; subclasses override this to consume them.
     */
    protected open fun keyboardMedia(key: Int): Boolean = false

    private class KeyboardDialogCallback(
        private val wrapped: Window.Callback,
        private val window: Window,
        private val activity: ThemedActivity,
        private val close: () -> Unit,
    ) : Window.Callback by wrapped {
        private val keys = KeyboardNavigation(true)

        // Volume keys and keyboard navigation are handled before the wrapped
        // dialog callback sees the key.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // The key counts as consumed as soon as one handler takes it, tried in order: volume
            // key, keyboard navigation (with no media keys in dialogs), then the dialog's own
            // callback.
            if (!ViewerPlaybackSettings.volumeKey(
                    activity,
                    event
                ) && !keys.dispatch(
                    window.decorView,
                    window.currentFocus,
                    event,
                    { false },
                    close
                ) && !wrapped.dispatchKeyEvent(event)
            ) return false
            return true
        }
    }

    // Wraps the base context with the app's appearance settings.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppAppearance.wrap(newBase))
    }

    // Source of the QuickTap NFC pane for this activity.
    open fun quickTapSource(): Uri? = QuickTapNfc.paneSource(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackupReadOnly.track(this, true)
        AppAppearance.applyToActivity(this)
        appliedAppearance = AppAppearance.signature(this)
        // Recursive registration, so dialogs shown by child fragments get the keyboard callback
        // too.
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    val dialog = (f as? DialogFragment)?.dialog ?: return
                    val current = dialog.window?.callback ?: return
                    // onFragmentResumed runs on every resume of the dialog, so an already wrapped
                    // callback is kept as is rather than wrapped again.
                    if (current is KeyboardDialogCallback) return
                    dialog.window?.callback = KeyboardDialogCallback(
                        current,
                        dialog.window!!,
                        this@ThemedActivity,
                    ) {
                        // The close action is ignored for non-cancelable dialogs, so keyboard
                        // navigation cannot dismiss a dialog that the user could not cancel
                        // otherwise.
                        if ((f as DialogFragment).isCancelable) dialog.cancel()
                    }
                }
            },
            true,
        )
    }

    override fun onDestroy() {
        appUpdates.close()
        // Ends the tracking started in onCreate.
        BackupReadOnly.track(this, false)
        super.onDestroy()
    }

    // Pending profile switch notices are shown only once the appearance is current.
    override fun onPostResume() {
        super.onPostResume()
        if (appliedAppearance == AppAppearance.signature(this))
            ProfileSwitchNotice.showPending(this)
    }

    override fun onResume() {
        super.onResume()
        appUpdates.check()
        // Leave edit screens that are not allowed while a backup is active.
        if (BackupReadOnly.editScreen(javaClass.name) && !BackupReadOnly.allow(this)) {
            finish()
            // Returning here means a screen that is already finishing is never recreated.
            return
        }
        // Recreate when the appearance changed while away; skip while finishing.
        if (appliedAppearance != AppAppearance.signature(this) && !isFinishing) {
            recreate()
        }
    }
}
