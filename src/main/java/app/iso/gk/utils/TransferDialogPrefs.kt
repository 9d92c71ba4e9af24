package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

import app.iso.gk.sync.SyncPreferences
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage

/** Stores which transfer and plugin dialogs the user wants to see. */
object TransferDialogPrefs {
    /**
     * All keys below are stored in this one private preferences file.
     */
    private const val PREFS = "transfer-dialogs"
    /** Shared skip flag for move and copy dialogs, used when no per-operation choice is saved. */
    private const val SKIP_DIALOGS = "skip-move-copy-dialogs"
    /** Skip flag for the delete progress dialog. */
    private const val SKIP_DELETION = "skip-duplicate-delete-progress"

    /** Notifies observers and the operation dock that a preference changed. */
    private fun changed(c: Context) {
        TransferCompletion.visibilityChanges.postValue(System.nanoTime())
        ActiveOperationDock.noticePreferencesChanged(c)
    }

    /** Retains true as the default whenever a preference has not been saved. */
    private fun enabled(context: Context, key: String): Boolean =
        !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)

    /** Persists the inverted skip flag for the given key. */
    private fun setEnabled(context: Context, key: String, enabled: Boolean) {
        // The key holds a skip flag, so the value is stored inverted. Passing enabled = false
        // writes true.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, !enabled).apply()
        changed(context)
    }

    /** Resolves an explicit stage choice first, then per-plugin defaults. */
    fun stage(c: Context, plugin: DialogPlugin, stage: DialogStage): Boolean {
        val preferences = prefs(c)
        val key = plugin.key(stage)
        // An explicitly saved stage choice always wins over the plugin defaults below. The true
        // default is never used because contains() was checked first.
        if (preferences.contains(key)) return preferences.getBoolean(key, true)
        // With nothing saved, the START stage is hidden for every plugin except SYNC and SHARE.
        if (stage == DialogStage.START && plugin !in setOf(DialogPlugin.SYNC, DialogPlugin.SHARE)) return false
        return when (plugin) {
            DialogPlugin.SYNC -> !SyncPreferences.hidden(c)
            DialogPlugin.SHARE -> pluginEnabled(c, "quickshare")
            DialogPlugin.ORGANIZE -> pluginEnabled(c, "organizer")
            // Move and copy each check their own explicit key first, then fall back to the shared
            // skip flag.
            DialogPlugin.MOVE -> moveEnabled(c); DialogPlugin.COPY -> copyEnabled(c)
            DialogPlugin.DELETE -> deletionEnabled(c)
            // Scan progress stays hidden by default even when duplicate-scan dialogs are enabled.
            DialogPlugin.SCAN -> duplicateEnabled(c) && stage != DialogStage.PROGRESS
            DialogPlugin.PHOTO_EDIT, DialogPlugin.VIDEO_EDIT -> stage != DialogStage.PROGRESS
            else -> true
        }
    }

    /** Saves one stage's visibility and refreshes the completion notices. */
    fun setStage(c: Context, plugin: DialogPlugin, stage: DialogStage, value: Boolean) {
        // Once written, this key takes precedence in stage() over every default for that plugin
        // and stage.
        prefs(c).edit().putBoolean(plugin.key(stage), value).apply()
        changed(c)
        DuplicateScanCompletion.refreshNoticeVisibility()
    }

    /** Reads the explicit move choice, falling back to the shared move/copy skip flag. */
    fun moveEnabled(context: Context): Boolean =
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("show-move"))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("show-move", true)
        else enabled(context, SKIP_DIALOGS)

    /** Reads the explicit copy choice, falling back to the shared move/copy skip flag. */
    fun copyEnabled(context: Context): Boolean =
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("show-copy"))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("show-copy", true)
        else enabled(context, SKIP_DIALOGS)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Persists the explicit move choice without changing the separate copy toggle. */
    fun setMoveEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("show-move", value).apply()
        changed(c)
    }

    /** Persists the explicit copy choice without changing the separate move toggle. */
    fun setCopyEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("show-copy", value).apply()
        changed(c)
    }

    /**
     * A true argument selects the copy setting and false selects move. This is separate from the
     * private String-keyed overload.
     */
    fun enabled(context: Context, copy: Boolean) = if (copy) copyEnabled(context) else moveEnabled(context)

    /** Returns whether duplicate-scan dialogs are shown. */
    fun duplicateEnabled(c: Context) = prefs(c).getBoolean("show-duplicate-scan", true)

    /** Saves the duplicate-scan choice and refreshes the notices and the dock. */
    fun setDuplicateEnabled(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("show-duplicate-scan", value).apply()
        // This notifies the dock directly rather than through changed(), so no visibilityChanges
        // value is posted.
        DuplicateScanCompletion.refreshNoticeVisibility(); ActiveOperationDock.noticePreferencesChanged(c)
    }

    /**
     * The key is built as "show-plugin-" plus the name, e.g. "organizer" gives
     * "show-plugin-organizer". It reads as shown when unsaved.
     */
    fun pluginEnabled(c: Context, plugin: String) = prefs(c).getBoolean("show-plugin-$plugin", true)
    fun setPluginEnabled(c: Context, plugin: String, value: Boolean) {
        prefs(c).edit().putBoolean("show-plugin-$plugin", value).apply()
        DuplicateScanCompletion.refreshNoticeVisibility(); ActiveOperationDock.noticePreferencesChanged(c)
    }

    /**
     * This is true only when both move and copy dialogs are shown.
     */
    fun enabled(context: Context) = moveEnabled(context) && copyEnabled(context)

    /** Sets the shared skip flag and both the move and copy choices. */
    fun setEnabled(context: Context, enabled: Boolean) {
        // The explicit keys must be written too, because once present they override the shared
        // flag. Each setter calls changed(), so observers are notified three times.
        setEnabled(context, SKIP_DIALOGS, enabled); setMoveEnabled(context, enabled); setCopyEnabled(context, enabled)
    }

    /**
     * When the key is absent, the deletion dialog counts as shown.
     */
    fun deletionEnabled(context: Context) = enabled(context, SKIP_DELETION)

    fun setDeletionEnabled(context: Context, enabled: Boolean) = setEnabled(context, SKIP_DELETION, enabled)
}
