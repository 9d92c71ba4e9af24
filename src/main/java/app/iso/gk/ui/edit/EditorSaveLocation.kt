/*
 * Holds the folder path chosen for saving edits, picked by launching MainActivity in source-picker
 * mode and reading the path it returns. The path is kept across activity recreation through saved
 * state, and reset sets it back to null. getDefaultLabel reads the folder from settings, or from
 * FileUtil when no folder is set there.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.SettingsSharedPrefs

class EditorSaveLocation(private val activity: AppCompatActivity) {

    /**
     * Callback from the latest choose call; it runs once when the picker returns, even on cancel,
     * and is then dropped.
     */
    private var changed: (() -> Unit)? = null
    private val picker =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // A successful result without the extra sets path to null.
                this.path = it.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
            }
            changed?.invoke()
            changed = null
        }
    var path: String? = null

    init {
        activity.savedStateRegistry.registerSavedStateProvider(
            "editor_save_location"
        ) { bundleOf("path" to path) }
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onCreate(owner: LifecycleOwner) {
                // Runs at creation; when nothing was saved, path becomes null.
                path = activity.savedStateRegistry
                    .consumeRestoredStateForKey("editor_save_location")
                    ?.getString("path")
            }
        })
    }

    fun getDefaultLabel(): String =
        SettingsSharedPrefs.getEditsSaveFolder(activity) ?: FileUtil.getEditedMediaRelativePath()

    /**
     * A second call before the picker returns replaces the callback, so only the latest one runs.
     */
    fun choose(update: () -> Unit) {
        changed = update
        picker.launch(
            Intent(activity, MainActivity::class.java)
                .putExtra("app.iso.gk.SOURCE_PICKER", true)
        )
    }

    fun reset() {
        path = null
    }
}
