/*
 * Hides app content behind a full-window cover and sends the user to AppUnlockActivity whenever
 * the app lock or the active profile's security requires it, driven only by activity lifecycle
 * callbacks registered in install. Starting and pausing an activity add the cover; resuming either
 * keeps it and launches the unlock screen once, or removes it and may offer the setup dialog on
 * MainActivity. setAuthenticated, reached from the unlock flow, marks the session unlocked and
 * clears the pending launch. When the last started activity stops, outside a configuration change,
 * the session locks again, so all state lives in this object's fields.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.iso.gk.R
import app.iso.gk.ui.AppLockSetupDialog
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.widgets.WidgetUpdates
import com.google.android.material.color.MaterialColors
import java.io.File
import java.util.WeakHashMap

// App-wide lock: covers activities while locked and opens the unlock screen.
// Only the enable/disable decision and whether setup was offered are stored.
object AppLock : Application.ActivityLifecycleCallbacks {
    /**
     * Both the read in enabled and the write in setAuthenticated pass through this guard, so both
     * are subject to its rules.
     */
    private val persistence = SecurityPreferenceWriteGuard()

    /**
     * Counts activities between onStart and onStop, for example two started and one stopped leaves
     * 1 and keeps the session unlocked.
     */
    private var started = 0
    /**
     * True while an unlock screen launch is pending, so repeated resumes start only one
     * AppUnlockActivity.
     */
    private var opening = false
    /**
     * Stops a second setup offer from being posted before the first posted block runs.
     */
    private var offering = false
    private var unlocked = false
    /**
     * Weak keys let a discarded activity drop out, and onActivityDestroyed also removes its entry.
     */
    private val covers = WeakHashMap<Activity, View>()

    fun enabled(c: Context) = persistence.enabled(
        c.getSharedPreferences("app_security", Context.MODE_PRIVATE)
            .getBoolean("enabled", false),
    )

    /**
     * Access needs the lock to be off or this session unlocked, and in both cases the active
     * profile must not demand its own unlock.
     */
    fun canAccess(c: Context): Boolean =
        (!enabled(c) || unlocked) && !ProfileSecurity.requiresActive(c)

    /**
     * "enable" and "disable" persist the choice first, and any other mode only unlocks; false
     * comes back only when that write fails.
     */
    fun setAuthenticated(c: Context, mode: String): Boolean {
        if (mode == "enable" || mode == "disable") {
            unlocked = false
            // A synchronous commit() gives a result to test, and setting "offered" keeps the setup
            // dialog from being offered again.
            val committed = persistence.commit {
                c.getSharedPreferences("app_security", Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", mode == "enable")
                    .putBoolean("offered", true).commit()
            }
            // Leaves the session locked and allows the next resume to relaunch the unlock screen.
            if (!committed) { opening = false; return false }
        }
            if (mode == "enable" || mode == "disable") WidgetUpdates.allChanged(c)
            val active = GalleryProfiles.active(c).id
            val recording = ProfileSecurity.device(c, active)
            if (recording) ProfileSecurity.grant(c, active)
            unlocked = true
            opening = false
            // Only the flag is cleared here; the covers themselves come off in onActivityResumed
            // through uncover.
            covers.keys.toList().forEach { it.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
            return true
    }

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
        // Clear cached thumbnails from the external cache dirs at launch.
        Thread {
            // Runs off the main thread, and null entries, which the platform returns for
            // unavailable volumes, are skipped.
            app.externalCacheDirs.filterNotNull().forEach { File(it, "obvoto_thumbnails").deleteRecursively() }
        }.start()
    }

    private fun cover(activity: Activity) {
        if (activity is AppUnlockActivity) return
        val guarded = enabled(activity) || ProfileSecurity.activeEnabled(activity)
        // Does nothing when no lock applies or the activity already has a cover, so covers never
        // stack.
        if (!guarded || covers[activity] != null) return
        val cover = TextView(ContextThemeWrapper(activity, R.style.AppTheme)).apply {
            text = if (ProfileSecurity.requiresActive(activity)) "Profile locked" else "obvoTo locked"; textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
            setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurface))
            // Clickable and focusable so touches and focus stop at the cover instead of reaching
            // the hidden views.
            isClickable = true
            isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val root = activity.window.decorView as ViewGroup
        root.addView(cover, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The content view is hidden as well as overlaid, and uncover makes it visible again.
        activity.findViewById<View?>(android.R.id.content)?.visibility = View.INVISIBLE
        covers[activity] = cover
    }

    private fun uncover(activity: Activity) {
        // Returns early for an activity that was never covered.
        val cover = covers.remove(activity) ?: return
        (cover.parent as? ViewGroup)?.removeView(cover)
        activity.findViewById<View?>(android.R.id.content)?.visibility = View.VISIBLE
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onActivityStarted(activity: Activity) {
        // Counted before the check so onActivityStopped sees every started activity.
        started++
        if ((enabled(activity) && !unlocked) || ProfileSecurity.requiresActive(activity)) cover(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The unlock screen resuming means the pending launch arrived, so it is neither covered
        // nor relaunched.
        if (activity is AppUnlockActivity) { opening = false; return }
        if (enabled(activity) && !unlocked) {
            cover(activity)
            if (!opening) {
                opening = true
                activity.startActivity(Intent(activity, AppUnlockActivity::class.java))
            }
        } else if (ProfileSecurity.requiresActive(activity)) {
            cover(activity)
            if (!opening) {
                opening = true
                // These extras tell the unlock screen to unlock the active profile rather than the
                // whole app.
                activity.startActivity(Intent(activity, AppUnlockActivity::class.java)
                    .putExtra("profile", GalleryProfiles.active(activity).id).putExtra("profileGuard", true))
            }
        } else {
            uncover(activity)
            // The setup offer is made only on MainActivity and only while the app lock is off.
            if (activity !is MainActivity || enabled(activity)) return
            if (offering || activity.getSharedPreferences("app_security", Context.MODE_PRIVATE)
                    .getBoolean("offered", false)) return
            offering = true
            // Posted so it runs after the resume finishes, and it checks again that the activity
            // is still alive.
            activity.window.decorView.post {
                if (activity.isFinishing || activity.isDestroyed) { offering = false; return@post }
                offering = false
                val fm = activity.supportFragmentManager
                // Skips showing after state is saved, which the fragment manager rejects, and
                // skips a dialog already shown under this tag.
                if (!fm.isStateSaved && fm.findFragmentByTag("app-lock-setup") == null) {
                    AppLockSetupDialog().show(fm, "app-lock-setup")
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Covers every guarded activity on pause even when unlocked; the next resume removes the
        // cover if access is allowed.
        cover(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so extra stop callbacks cannot drive the count negative.
        started = (started - 1).coerceAtLeast(0)
        // A stop caused by rotation or another configuration change does not lock the session.
        if (started == 0 && !activity.isChangingConfigurations) {
            unlocked = false
            opening = false
            ProfileSecurity.clearSession()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) { covers.remove(activity) }
}
