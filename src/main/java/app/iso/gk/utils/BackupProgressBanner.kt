/*
 * Keeps one banner view for a running backup or restore and redraws it from the state in
 * BackupRestoreModel.current each time render is called. begin, reveal and the banner's dismiss
 * action change a shared hidden flag. While that flag is set, render detaches the view instead of
 * drawing it. Each of these changes is followed by ActiveOperationDock.refresh. The view is held
 * only weakly, and render creates a new one whenever none is held.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.ui.BackupRestoreModel
import app.iso.gk.ui.SharedOperationProgressBar
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage

import java.lang.ref.WeakReference

object BackupProgressBanner {
    /**
     * A weak reference keeps this singleton from holding the view alive; once the view is
     * collected, the view property reads null and render builds a new banner.
     */
    private var viewReference = WeakReference<View>(null)

    private var view: View?
        get() = viewReference.get()
        set(value) { viewReference = WeakReference(value) }

    /**
     * True while the user has minimized the banner; render resets it to false whenever no
     * operation is running.
     */
    private var hidden = false

    val active: Boolean get() = BackupRestoreModel.current?.busy?.value == true
    val minimized: Boolean get() = active && hidden

    fun begin(context: Context, name: String) {
        // Picks the restore plugin when the name contains "restore" in any case, so "Restore from
        // file" gives RESTORE and any other name gives BACKUP.
        val plugin = if (name.contains("restore", ignoreCase = true)) DialogPlugin.RESTORE else DialogPlugin.BACKUP
        DuplicateScanCompletion.success(name, plugin.startedTitle())
        // The banner starts minimized when TransferDialogPrefs.stage returns false for the
        // progress stage.
        hidden = !TransferDialogPrefs.stage(context, plugin, DialogStage.PROGRESS)
        // Drops any old view so the next render builds a fresh banner with the new operation's
        // title.
        detach()
        ActiveOperationDock.refresh()
    }

    fun detach() {
        view?.let(BottomBannerStack::remove)
        view = null
    }

    fun reveal() {
        hidden = false
        ActiveOperationDock.refresh()
    }

    fun render(activity: Activity) {
        val viewModel = BackupRestoreModel.current ?: run {
            detach()
            hidden = false
            return
        }
        if (!active) {
            detach()
            hidden = false
            return
        }
        if (hidden) {
            detach()
            return
        }
        if (view == null) {
            val created = CompletionBannerView.create(
                context = activity,
                title = "${viewModel.activeOperationName} in progress",
                detail = "",
                actionLabel = "View",
                onAction = { activity.openBackup() },
                onDismiss = {
                    // Minimizes the banner until the operation is revealed again
                    hidden = true
                    detach()
                    ActiveOperationDock.refresh()
                },
                progress = true,
                featureIcon = android.R.drawable.ic_menu_save
            )
            // Tapping anywhere on the banner triggers its action button, which opens the backup
            // screen.
            created.setOnClickListener { created.findViewWithTag<View>("banner.action").performClick() }
            ActiveOperationDock.trackProgressPanel(created, "backup")
            BottomBannerStack.attach(activity, created, 12)
            view = created
        }
        // May be null, and then the detail line falls back to the model's status text and the
        // percent label is hidden.
        val progressValue = viewModel.operationProgress.value
        view?.findViewWithTag<TextView>("banner.folder")?.visibility = View.GONE
        view?.findViewWithTag<TextView>("banner.title")?.text = "${viewModel.activeOperationName} in progress"
        view?.findViewWithTag<TextView>("banner.detail")?.let {
            it.text = progressValue?.label() ?: viewModel.status.value.orEmpty()
            it.maxLines = 2
        }
        view?.findViewWithTag<SharedOperationProgressBar>("banner.progress")
            ?.update(progressValue?.takeUnless { it.indeterminate }?.value?.div(1000f))
        view?.findViewWithTag<TextView>("banner.percent")?.let {
            // The percent shows only for determinate progress; for example, a value of 999
            // displays as 99% because of integer division.
            it.visibility = if (progressValue?.indeterminate == false) View.VISIBLE else View.GONE
            it.text = "${(progressValue?.value ?: 0) / 10}%"
        }
    }

    /**
     * Reorder-to-front with single-top brings an existing BackupRestoreActivity forward rather
     * than stacking a second copy.
     */
    private fun Activity.openBackup() {
        startActivity(
            Intent(this, BackupRestoreActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
    }
}
