/*
 * Runs Google Play immediate in-app updates for one activity. check() asks Play for update info,
 * onUpdateInfo has UpdatePolicy decide between no, optional and required updates, keeps the info
 * as pending and loads highlights, and showPending decides whether the prompt may appear right
 * now. A five-second loop retries showPending while the activity is resumed, so a prompt blocked
 * by busy work or another dialog appears later. Pressing update fetches fresh info before starting
 * the Play flow, and the flow's result triggers a new check. The checking, launching and
 * launchGeneration fields stop overlapping queries and stale callbacks, and dismissals are kept in
 * shared preferences.
 */
package app.iso.gk.release

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateDeleteQueue
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.TransferProgress
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Play in-app update coordination scoped to the owning Activity. */
class PlayUpdateController(private val activity: AppCompatActivity) {
  private val manager by lazy { AppUpdateManagerFactory.create(activity) }
  val availableUpdate = MutableLiveData(false)
  private val preferences by lazy { activity.getSharedPreferences("app_update_prompt", Context.MODE_PRIVATE) }
  /**
   * Registered at construction because registerForActivityResult must run before the activity is
   * started. Clearing lastCheck skips the one-minute throttle, so a cancelled or finished flow is
   * rechecked at once and a required update prompts again.
   */
  private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
    launching = false
    lastCheck = 0
    check()
  }
  private var pending: AppUpdateInfo? = null
  private var dialog: UpdatePromptDialog? = null
  private var required = false
  private var userRequested = false
  /**
   * Each update click increments this and its Play callbacks compare against the captured value,
   * so close() or a newer click makes older responses no-ops.
   */
  private var launchGeneration = 0L
  internal var pendingNotes: List<String> = emptyList()
  /**
   * Version code the user last dismissed; together with dismissedAt it snoozes the prompt for that
   * version for one day.
   */
  private var dismissedVersion = 0
  private var checking = false
  private var launching = false
  private var lastCheck = 0L

  init {
    activity.lifecycleScope.launch {
      activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // repeatOnLifecycle cancels this loop on pause and restarts it on resume, so polling only
        // happens while resumed.
        while (true) { delay(5000); showPending() }
      }
    }
  }

  /**
   * True while any backup, sync, transfer, duplicate deletion or duplicate scan is running; both
   * prompting and launching wait for it to clear.
   */
  private fun busy() = BackupReadOnly.editScreen(activity::class.java.name) || BackupReadOnly.active ||
    SyncActivity.current.active ||
    (TransferProgress.state.value?.done == false) || DuplicateDeleteQueue.isBusy() ||
    DuplicateScanSession.runningRequests().isNotEmpty()

  /**
   * Only Play Store installs qualify; any exception from the package manager counts as not
   * eligible.
   */
  private fun eligible() = runCatching {
    (if (Build.VERSION.SDK_INT >= 30) activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
    else @Suppress("DEPRECATION") activity.packageManager.getInstallerPackageName(activity.packageName)) == "com.android.vending"
  }.getOrDefault(false)

  fun check() {
    showPending()
    // Throttled to one query per minute on the monotonic clock; lastCheck 0 means no prior check.
    // A call 30 seconds after the last one returns here.
    if (!eligible() || checking || launching || dialog?.isShowing == true || (lastCheck != 0L && SystemClock.elapsedRealtime() - lastCheck < TimeUnit.MINUTES.toMillis(1))) return
    // Reloaded each time so a dismissal saved by another controller instance is seen.
    dismissedVersion = preferences.getInt("dismissedVersion", 0)
    checking = true
    lastCheck = SystemClock.elapsedRealtime()
    manager.appUpdateInfo.addOnSuccessListener { onUpdateInfo(it) }
      .addOnFailureListener { checking = false; Log.w("ObvoToUpdate", "Play update check unavailable", it); showPending() }
  }

  private fun onUpdateInfo(info: AppUpdateInfo) {
    checking = false
    if (activity.isFinishing || activity.isDestroyed) return
    // An in-progress developer-triggered update counts as available, so an interrupted immediate
    // update is offered again.
    val available = info.updateAvailability() in listOf(UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
    val decision = UpdatePolicy.decide(79, info.availableVersionCode(), available,
      info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE), info.updatePriority(), true)
    // No update: clear all prompt state and close any open dialog.
    if (decision == UpdatePolicy.Decision.NONE) {
      pending = null
      availableUpdate.value = false
      userRequested = false
      dialog?.dismiss()
      dialog = null
      return
    }
    required = decision == UpdatePolicy.Decision.REQUIRED
    pending = info
    availableUpdate.value = true
    // Fetch the update highlights on IO, then refresh the prompt.
    activity.lifecycleScope.launch {
      // The loop may show the prompt before this finishes, in which case it carries the previous
      // notes list.
      pendingNotes = withContext(Dispatchers.IO) { UpdateHighlights.fetch(info.availableVersionCode()) }
      showPending()
    }
  }

  /**
   * userRequested lets UpdatePolicy.shouldPrompt override the one-day dismissal snooze.
   */
  fun reopenAvailableUpdate() { if (pending != null && availableUpdate.value == true) { userRequested = true; showPending() } }

  fun showPending() {
    val info = pending
    // Snoozed when the same version was dismissed under 24 hours ago; a new version code ends the
    // snooze. The prompt also waits for focus, a resumed state and no other visible
    // DialogFragment.
    if (info == null || !UpdatePolicy.shouldPrompt(required, userRequested, activity is MainActivity,
        dismissedVersion == info.availableVersionCode() && System.currentTimeMillis() - preferences.getLong("dismissedAt", 0L) < TimeUnit.DAYS.toMillis(1)) ||
      busy() || launching || dialog?.isShowing == true || activity.isFinishing || activity.isDestroyed ||
      !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !activity.hasWindowFocus() ||
      activity.supportFragmentManager.fragments.any { it is DialogFragment && it.dialog?.isShowing == true }) return
    dialog = UpdatePrompt.show(activity, required, pendingNotes, onUpdate = { onUpdateClicked(it) }) { onDismissed(info) }
  }

  private fun onUpdateClicked(current: UpdatePromptDialog) {
    if (busy()) {
      Toast.makeText(activity, "Finish active transfers or backup before updating.", Toast.LENGTH_LONG).show()
      return
    }
    // Setting launching blocks new checks and prompts until retry, failure, close or the flow
    // result clears it.
    launching = true
    val generation = ++launchGeneration
    current.updateEnabled = false
    // Info is fetched again because the pending copy may be stale.
    manager.appUpdateInfo.addOnSuccessListener { info ->
      if (generation != launchGeneration) return@addOnSuccessListener
      if (activity.isFinishing || activity.isDestroyed) {
        launching = false
        return@addOnSuccessListener
      }
      // Conditions changed while waiting, so the button is re-enabled without launching.
      if (busy() || dialog !== current || !current.isShowing || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || current.window?.decorView?.hasWindowFocus() != true) return@addOnSuccessListener retry(current)
      when {
        info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
          launching = false
          pending = null
          availableUpdate.value = false
          userRequested = false
          current.dismiss()
        }
        info.updateAvailability() in listOf(UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) &&
          info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> {
          // A thrown exception is treated the same as a false return, meaning the flow did not
          // open.
          val opened = runCatching { manager.startUpdateFlowForResult(info, launcher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()) }.getOrDefault(false)
          if (opened) { current.dismiss(); dialog = null } else failed(current)
        }
        else -> retry(current)
      }
    }.addOnFailureListener { if (generation == launchGeneration) failed(current) }
  }

  /**
   * Persists the version and time so the snooze survives restarts.
   */
  private fun onDismissed(info: AppUpdateInfo) { dismissedVersion = info.availableVersionCode(); preferences.edit().putInt("dismissedVersion", dismissedVersion).putLong("dismissedAt", System.currentTimeMillis()).apply(); userRequested = false; dialog = null }

  private fun retry(current: UpdatePromptDialog) { launching = false; current.updateEnabled = true }

  private fun failed(current: UpdatePromptDialog) {
    retry(current)
    if (!activity.isFinishing && !activity.isDestroyed && current.isShowing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
      Toast.makeText(activity, "Google Play could not start the update. Check your connection and try again.", Toast.LENGTH_LONG).show()
  }

  /**
   * Bumping the generation discards in-flight launch callbacks.
   */
  fun close() { launchGeneration++; launching = false; dialog?.dismiss(); dialog = null; pending = null }
}
