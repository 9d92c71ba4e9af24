/*
 * Adds two Compose views to a grouped menu's column: first the sync settings controls, then the
 * navigation entries that open sync sub-screens. The controls keep one snapshot of stored
 * settings, built by readSyncSettings, in remembered state. Each control callback writes through
 * saveSettings, or directly through DeviceSync for the master switch, then refreshes the affected
 * part of the snapshot from storage or shows the returned error. While SyncActivity reports
 * activity, the schedule and defaults controls are disabled. The retry delay is kept separately as
 * a count of 15-second steps.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncFolderEdits
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPush
import app.iso.gk.sync.SyncRetry
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.showMessage
import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.screens.SyncSettingsBody
import app.obvoto.shared.screens.SyncSettingsDestination
import app.obvoto.shared.screens.SyncSettingsNavigation
import app.obvoto.shared.screens.SyncSettingsValues

/**
 * Builds the snapshot that the controls show, reading every field from storage so callers can
 * re-run it after a write to resync the UI; when "pushEnabled" is absent from the settings JSON,
 * private notifications count as on.
 */
private fun readSyncSettings(ui: GroupedMenuUi): SyncSettingsValues {
    val settings = DeviceSync.settings(ui.context)
    return SyncSettingsValues(
            enabled = DeviceSync.enabled(ui.context),
            whenAppOpens = SyncSchedule.whenAppOpens(ui.context),
            intervalHours = SyncSchedule.hours(ui.context),
            defaults = SyncOptionsJson.read(settings.optJSONObject("syncDefaults")),
            privateNotifications = settings.optBoolean("pushEnabled",
                    true)
    )
}

/**
 * The controls view is added to the column before the navigation view, so it appears above it;
 * both get fresh view ids.
 */
fun GroupedMenuUi.addSyncSettings(
        onProRequired: () -> Unit,
        onOpen: (SyncSettingsDestination) -> Unit
) {
    val controls = ComposeView(context).apply {
        id = View.generateViewId()
        // The composition, with all its remembered state, is dropped when the view detaches, which
        // is why every result callback checks attachment before touching state.
        setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        setContent {
            // Read once when the composition starts; afterwards only the callbacks below replace
            // it, so it does not follow storage changes made elsewhere.
            val values = remember {
                mutableStateOf(
                        readSyncSettings(this@addSyncSettings)
                )
            }
            // True while sync work is running; the schedule and defaults controls are disabled for
            // that time.
            val activity by SyncActivity.active.collectAsState()
            val editKey = remember { mutableIntStateOf(0) }
            val retryStep = remember {
                mutableIntStateOf(
                        SyncRetry.seconds(context).let {
                            // Integer division rounds down to whole 15-second steps, so a stored
                            // 100 seconds becomes step 6 and is shown as 90 seconds.
                            it / 15
                        }
                )
            }
            // Counts defaults edits so a late result from an older save can tell it has been
            // superseded.
            val saveVersion = remember { mutableIntStateOf(0) }
            SharedAndroidTheme(column) {
                val headingStyle = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.primary
                )
                // Bumping editKey discards SyncSettingsBody's internal state and rebuilds it from
                // values, so fields that still hold rejected input reset.
                key(editKey.intValue) {
                    SyncSettingsBody(
                            values = values.value,
                            onEnabled = { enabled ->
                                if (DeviceSync.folderAccessAllowed) {
                                    // This path bypasses saveSettings, so it checks attachment
                                    // itself; the whole snapshot is re-read whether or not an
                                    // error came back.
                                    DeviceSync.setEnabled(context, enabled) { error ->
                                        if (isAttachedToWindow) {
                                            values.value =
                                                    readSyncSettings(
                                                            this@addSyncSettings
                                                    )
                                            error?.let(context::showMessage)
                                        }
                                    }
                                } else {
                                    // The master switch is gated on folderAccessAllowed, while the
                                    // private notifications toggle below checks accessAllowed
                                    // instead.
                                    onProRequired()
                                }
                            },
                            onAppOpen = { whenAppOpens ->
                                saveSettings(this@apply, set = {
                                    SyncSchedule.setWhenAppOpens(
                                            context,
                                            whenAppOpens
                                    )
                                }) { error ->
                                    values.value =
                                            readSyncSettings(
                                                    this@addSyncSettings
                                            )
                                    // The whole snapshot is re-read on success and on failure, so
                                    // the toggle always ends on the stored value.
                                    error?.let(context::showMessage)
                                }
                            },
                            onIntervalStep = { delta ->
                                saveSettings(this@apply, set = {
                                    SyncSchedule.setHours(
                                            context,
                                            (SyncSchedule.hours(context) + delta)
                                                    .coerceIn(0, 24)
                                    )
                                }) { error ->
                                    if (error == null) {
                                        // The new hours are computed from the stored value, not
                                        // the shown one, then clamped to 0..24; stored 23 with
                                        // delta +2 saves 24, stored 0 with delta -1 stays 0. Only
                                        // intervalHours is refreshed here.
                                        values.value =
                                                values.value.copy(
                                                        intervalHours = SyncSchedule.hours(
                                                                context
                                                        )
                                                )
                                    } else {
                                        // The shown interval was not changed before the save, so
                                        // on failure it already matches the last value read.
                                        context.showMessage(error)
                                    }
                                }
                            },
                            onDefaults = { next ->
                                val version = saveVersion.intValue + 1
                                saveVersion.intValue = version
                                values.value = values.value.copy(defaults = next)
                                saveSettings(this@apply, set = {
                                    DeviceSync.configure(context) {
                                        // Defaults go in through DeviceSync.configure, and pairing
                                        // is notified and refreshed after that, inside the same
                                        // submitted change, so they see the saved defaults.
                                        SyncFolderEdits.saveDefaults(
                                                it,
                                                next
                                        )
                                    }
                                    SyncPairing
                                            .notifyChanged()
                                    SyncPairing.refresh(
                                            context
                                    )
                                }) { error ->
                                    // Only the latest failed edit restores the stored defaults
                                    // and rebuilds the body so its controls drop the rejected values.
                                    if (version == saveVersion.intValue &&
                                            error != null
                                    ) {
                                        // Only the defaults field is restored from storage; the
                                        // other fields keep their current values.
                                        values.value =
                                                values.value.copy(
                                                        defaults = readSyncSettings(
                                                                this@addSyncSettings
                                                        ).defaults
                                                )
                                        editKey.intValue += 1
                                        context.showMessage(error)
                                    }
                                }
                            },
                            onPrivateNotifications = change@{ fileNamesVisible ->
                                if (!DeviceSync.accessAllowed) {
                                    // Without access, the toggle's value is left unchanged and no
                                    // write is submitted.
                                    onProRequired()
                                    return@change
                                }
                                // Stores the flag first, then starts sync when it is on or stops
                                // push when it is off.
                                saveSettings(this@apply, set = {
                                    DeviceSync.store.update { settings ->
                                        settings.put(
                                                "pushEnabled",
                                                fileNamesVisible
                                        )
                                    }
                                    if (fileNamesVisible) {
                                        // Called with the flag just stored, so the started sync
                                        // sees the new setting.
                                        DeviceSync.start(
                                                context
                                        )
                                    } else {
                                        SyncPush.stop()
                                    }
                                }) { error ->
                                    values.value =
                                            values.value.copy(
                                                    privateNotifications = readSyncSettings(
                                                            this@addSyncSettings
                                                    ).privateNotifications
                                            )
                                    // Only privateNotifications is re-read, on success and on
                                    // failure, so the toggle ends on the stored flag.
                                    error?.let(context::showMessage)
                                }
                            },
                            scheduleEnabled = !activity,
                            defaultsEnabled = !activity,
                            headingStyle = headingStyle
                    ) {
                        val text = MaterialTheme.typography.bodyLarge
                                .copy(color = MaterialTheme.colorScheme.onSurface)
                        // Under a minute the label shows plain seconds; otherwise minutes and
                        // leftover seconds, so step 5 gives 75 seconds and "1m 15s", and step 4
                        // gives "1m 0s".
                        val seconds = retryStep.intValue * 15
                        Text(
                                "Connection retries",
                                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                                style = headingStyle
                        )
                        // The step range 1..240 matches the clamp in onStep, which covers 15
                        // seconds up to 3600 seconds.
                        IntervalStepper(
                                label = if (seconds < 60) {
                                    "Retry after $seconds seconds"
                                } else {
                                    "Retry after ${seconds / 60}m ${seconds % 60}s"
                                },
                                value = retryStep.intValue,
                                min = 1,
                                max = 240,
                                enabled = true,
                                decreaseDescription = "Decrease connection retry " +
                                        "delay",
                                increaseDescription = "Increase connection retry " +
                                        "delay",
                                labelStyle = text,
                                buttonStyle = text.copy(
                                        color = MaterialTheme.colorScheme.onSecondary
                                ),
                                buttonColor = MaterialTheme.colorScheme.secondary,
                                onStep = { delta ->
                                    saveSettings(this@apply, set = {
                                        SyncRetry.set(
                                                context,
                                                (SyncRetry.seconds(
                                                        context
                                                ) / 15 + delta)
                                                        .coerceIn(1, 240) * 15
                                        )
                                    }) { error ->
                                        retryStep.intValue =
                                                SyncRetry.seconds(
                                                        context
                                                ) / 15
                                        // The step is computed from stored seconds plus delta,
                                        // clamped, then stored back as seconds; stored 100 with
                                        // delta +1 gives 6 + 1 = 7 steps, saving 105. The shown
                                        // step is re-read from storage whether or not the save
                                        // failed.
                                        error?.let(context::showMessage)
                                    }
                                }
                        )
                        // Static help text placed under the stepper inside the same body slot.
                        Text(
                                "After a connection drops, automatic retries wait " +
                                        "this long. Refresh retries immediately.",
                                modifier = Modifier.padding(vertical = 8.dp),
                                style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
    // Both views take the column's full width and only the height their content needs.
    column.addView(controls, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    // Separate ComposeView so the navigation entries do not share the controls' remembered state
    // or key-based rebuilds.
    val items = ComposeView(context).apply {
        id = View.generateViewId()
        setViewCompositionStrategy(
                ViewCompositionStrategy
                        .DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        // SyncPush.authorized is evaluated during composition and decides whether the server is
        // shown as verified.
        setContent {
            SharedAndroidTheme(column) {
                SyncSettingsNavigation(
                        serverVerified = SyncPush.authorized(
                                context
                        ),
                        onOpen = onOpen
                )
            }
        }
    }
    column.addView(items, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
}

/**
 * This runs every settings write through SyncControlEdits with refresh = false. Results for
 * a detached view are dropped, so callbacks never touch a disposed composition.
 */
private fun saveSettings(
        view: ComposeView,
        set: () -> Unit,
        then: (String?) -> Unit
) {
    // The view itself is captured, not just its context, so attachment is checked when the result
    // arrives rather than when the edit is submitted; set is handed over unchanged as the change
    // to run.
    SyncControlEdits.submit(
            c = view.context,
            done = { error ->
                if (view.isAttachedToWindow) then(error)
            },
            refresh = false,
            change = set
    )
}
