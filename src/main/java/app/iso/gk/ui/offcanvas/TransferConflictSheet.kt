/*
 * Shows one non-cancelable dialog for the transfer question currently held in
 * TransferConflicts.pending, and sends the user's choice back through TransferConflicts.answer.
 * onCreateDialog chooses one form in a fixed order: a "Conflict resolved" message when nothing is
 * pending, then a mirror warning, then an interruption warning for active sync folders or a
 * duplicate scan, and otherwise the file-exists conflict with action buttons and two toggles.
 * Every form except the message observes pending and closes itself once pending no longer holds
 * the same request object. onStart afterwards restyles the window, but only for the mirror form.
 */
package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.TransferConflictPreferences
import app.iso.gk.utils.TransferConflicts
import app.obvoto.shared.controls.MessageDialogContent
import app.obvoto.shared.screens.MirrorDestinationWarning
import app.obvoto.shared.screens.TransferConflictActionButton
import app.obvoto.shared.screens.TransferConflictDetails
import app.obvoto.shared.screens.TransferConflictDialogBody
import app.obvoto.shared.screens.TransferConflictOption
import app.obvoto.shared.screens.TransferFileConflictAction
import app.obvoto.shared.screens.TransferFileConflictContent
import app.obvoto.shared.screens.TransferInterruptionAction
import app.obvoto.shared.screens.TransferInterruptionContent
import app.obvoto.shared.screens.TransferInterruptionWarning
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.DateFormat
import java.util.Date

class TransferConflictSheet : DialogFragment() {
    override fun onStart() {
        super.onStart()
        // Reads pending again rather than keeping the request from onCreateDialog; when nothing is
        // pending the window keeps the size and style it was created with.
        val request = TransferConflicts.pending.value ?: return
        // Only the mirror form is stretched to full screen; the other forms keep the alert-dialog
        // window they were built with.
        if (request.mirrorWarnings.isNullOrEmpty()) return
        dialog?.window?.let { window ->
            // Mirror warnings use an opaque full-screen window with dark system bars.
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
            // This runs after super.onStart(), which shows the dialog, so the MATCH_PARENT size
            // replaces the size the window got from its theme.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
            window.statusBarColor = android.graphics.Color.BLACK
            window.navigationBarColor = android.graphics.Color.BLACK
            // Setting both appearance flags to false asks for light icons, so they stay visible on
            // the black bars.
            WindowInsetsControllerCompat(window, window.decorView).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }

    /**
     * Wraps the Compose mirror warning in a plain full-theme Dialog. Both buttons only answer the
     * request, CANCEL or ACCEPT_MIRROR, and never dismiss directly; the pending observer below
     * closes the dialog once the answer changes pending.
     */
    private fun mirrorWarning(request: TransferConflicts.Request): Dialog {
        val context = requireContext()
        val content = ComposeView(context).apply {
            // Disposes the composition when the view leaves the window, so the content does not
            // outlive the dialog.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedAndroidTheme(this) {
                    MirrorDestinationWarning(
                        request.name,
                        request.targetPath,
                        request.mirrorWarnings,
                        request.copyOnly,
                        cancel = {
                            TransferConflicts.answer(
                                request,
                                TransferConflicts.Decision(
                                    TransferConflicts.Action.CANCEL
                                )
                            )
                        },
                        accept = {
                            TransferConflicts.answer(
                                request,
                                TransferConflicts.Decision(
                                    TransferConflicts.Action.ACCEPT_MIRROR
                                )
                            )
                        }
                    )
                }
            }
        }
        // The check uses reference inequality, so pending becoming null or holding any other
        // Request object, even an equal one, closes this dialog. dismissAllowingStateLoss avoids
        // an exception if the change arrives after the fragment's state was saved.
        TransferConflicts.pending.observe(this) { current ->
            if (current !== request) dismissAllowingStateLoss()
        }
        return Dialog(context, android.R.style.Theme_Material_NoActionBar).apply {
            setContentView(content)
        }
    }

    /**
     * Shared by the sync-folder and duplicate-scan forms. It differs from mirrorWarning only in
     * its content and in using a Material alert dialog, and it also relies on the pending observer
     * for closing.
     */
    private fun interruptionWarning(
        request: TransferConflicts.Request,
        warning: TransferInterruptionWarning
    ): Dialog {
        val context = requireContext()
        val content = ComposeView(context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedAndroidTheme(this) {
                    // Maps each of the three interruption choices one to one onto a decision with
                    // no apply-to-all flag, for example WAIT becomes WAIT_SCAN.
                    TransferInterruptionContent(warning) { action ->
                        TransferConflicts.answer(
                            request,
                            TransferConflicts.Decision(
                                when (action) {
                                    TransferInterruptionAction.CANCEL -> TransferConflicts.Action.CANCEL
                                    TransferInterruptionAction.CONTINUE -> {
                                        TransferConflicts.Action.CONTINUE_SCAN
                                    }
                                    TransferInterruptionAction.WAIT -> TransferConflicts.Action.WAIT_SCAN
                                }
                            )
                        )
                    }
                }
            }
        }
        TransferConflicts.pending.observe(this) { current ->
            if (current !== request) dismissAllowingStateLoss()
        }
        return MaterialAlertDialogBuilder(context).setView(content).create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot close any form, so the user must pick an action;
        // the message form closes only through its Close button.
        isCancelable = false
        val context = requireContext()
        val request = TransferConflicts.pending.value
        // With nothing pending there is no request to answer. No pending observer is attached
        // here, so this message stays until the user taps Close.
        if (request == null) {
            val content = ComposeView(context).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    SharedAndroidTheme(this) {
                        MessageDialogContent(
                            "Conflict resolved",
                            "",
                            "Close",
                            onPositive = ::dismiss
                        )
                    }
                }
            }
            return MaterialAlertDialogBuilder(context).setView(content).create()
        }
        // The checks run in precedence order. A request that has both mirror warnings and sync
        // folders shows only the mirror warning, and the file-conflict form appears only when all
        // three lists are empty.
        if (request.mirrorWarnings.isNotEmpty()) {
            return mirrorWarning(request)
        }
        if (request.syncFolders.isNotEmpty()) {
            // When unknownLocation is set, an explanatory sentence is passed as the external
            // destination; otherwise null is passed.
            val externalDestination = if (request.unknownLocation) {
                "Android has not provided this file’s location."
            } else {
                null
            }
            return interruptionWarning(
                request,
                TransferInterruptionWarning.activeSync(
                    request.operation,
                    request.syncFolders,
                    externalDestination
                )
            )
        }
        // The operation label comes from copyOnly: true gives "Copy" and false gives "Move".
        if (request.scanLabels.isNotEmpty()) {
            return interruptionWarning(
                request,
                TransferInterruptionWarning.duplicateScan(
                    if (request.copyOnly) "Copy" else "Move",
                    request.scanLabels
                )
            )
        }

        // Android widgets used only as references for text and button styling.
        val reference = TextView(context)
        // The SwitchMaterial is never shown. It only supplies the text colour, size and typeface
        // for the two toggle labels.
        val fixedTypeface = SwitchMaterial(context)
        val buttonReference = Button(context)
        // The button's colorButtonNormal attribute becomes the background of every action button,
        // with dark grey as the fallback when the attribute cannot be resolved.
        val checkedThumbColor = MaterialColors.getColor(
            buttonReference,
            R.attr.colorButtonNormal,
            android.graphics.Color.DKGRAY
        )
        // Both summaries are built once, when the dialog is created, and are not rebuilt on
        // recomposition.
        val source = conflictDetails(
            context,
            request.sourcePath,
            request.sourceSize,
            request.sourceDate
        )
        val target = conflictDetails(
            context,
            request.targetPath,
            request.targetSize,
            request.targetDate
        )
        val content = ComposeView(context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            // textSize is in pixels, so toSp with the current density turns it back into a font
            // size that matches the reference widget.
            setContent {
                // Text styles copy the reference widgets' colour, size and typeface.
                val textStyle = TextStyle(
                    color = Color(reference.currentTextColor),
                    fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface)
                )
                val switchTextStyle = TextStyle(
                    color = Color(fixedTypeface.currentTextColor),
                    fontSize = with(LocalDensity.current) { fixedTypeface.textSize.toSp() },
                    fontFamily = FontFamily(fixedTypeface.typeface)
                )
                // This style has no colour; the button text colour is passed separately as
                // foreground.
                val buttonTextStyle = TextStyle(
                    fontSize = with(LocalDensity.current) { buttonReference.textSize.toSp() },
                    fontFamily = FontFamily(buttonReference.typeface)
                )
                // Both toggles start off and keep their values across recompositions. Keying them
                // on request resets them to false if a different request object is composed.
                var applyToAll by remember(request) { mutableStateOf(false) }
                var rememberChoice by remember(request) { mutableStateOf(false) }
                SharedAndroidTheme(reference) {
                    TransferConflictDialogBody(
                        title = "${request.name} already exists",
                        message = "Choose how to handle this file.",
                        titleStyle = MaterialTheme.typography.headlineSmall,
                        padding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
                    ) {
                        // The option lambdas write the new value straight back into the state
                        // above, so answerConflict receives the toggle values as they stand when
                        // the button is tapped.
                        TransferFileConflictContent(
                            source = source,
                            target = target,
                            headingStyle = textStyle,
                            detailStyle = textStyle,
                            sideBySideOptions = true,
                            offerOverwriteIfNewer = true,
                            applyToAll = TransferConflictOption(
                                "Apply to all files",
                                applyToAll
                            ) { applyToAll = it },
                            remember = TransferConflictOption(
                                "Remember",
                                rememberChoice
                            ) { rememberChoice = it },
                            optionStyle = switchTextStyle,
                            note = {
                                BasicText(
                                    "Remember saves the selected action for this exact " +
                                        "filename in future moves and copies.",
                                    Modifier.fillMaxWidth(),
                                    style = textStyle
                                )
                            },
                            action = { action ->
                                TransferConflictActionButton(
                                    label = action.label,
                                    onClick = {
                                        answerConflict(
                                            request,
                                            context,
                                            this@TransferConflictSheet,
                                            action,
                                            applyToAll,
                                            rememberChoice
                                        )
                                    },
                                    background = Color(checkedThumbColor),
                                    foreground = Color(buttonReference.currentTextColor),
                                    textStyle = buttonTextStyle,
                                    elevation = ButtonDefaults.buttonElevation(),
                                    insets = PaddingValues(horizontal = 4.dp, vertical = 4.dp)
                                )
                            }
                        )
                    }
                }
            }
        }
        TransferConflicts.pending.observe(this) { current ->
            if (current !== request) dismissAllowingStateLoss()
        }
        return MaterialAlertDialogBuilder(context).setView(content).create()
    }

    /**
     * Builds the size, date and path shown for one side of the conflict. A date of 0 or less shows
     * "Date unavailable". A positive date is read as milliseconds since the epoch and formatted
     * with the default locale's date-time style, so 86400000 shows the second day of 1970 in UTC,
     * adjusted to the device time zone.
     */
    private fun conflictDetails(
        context: Context,
        path: String,
        size: Long,
        date: Long
    ): TransferConflictDetails =
        TransferConflictDetails(
            Formatter.formatFileSize(context, size),
            if (date > 0) {
                DateFormat.getDateTimeInstance().format(Date(date))
            } else {
                "Date unavailable"
            },
            path
        )

    /**
     * Translates the tapped button into a decision, may save it as a per-filename preference,
     * answers the request and closes the sheet.
     */
    private fun answerConflict(
        request: TransferConflicts.Request,
        context: Context,
        sheet: TransferConflictSheet,
        action: TransferFileConflictAction,
        applyToAll: Boolean,
        rememberChoice: Boolean
    ) {
        // The when covers every action, so adding a TransferFileConflictAction value breaks
        // compilation here until it is mapped.
        val decisionAction = when (action) {
            TransferFileConflictAction.OVERWRITE -> TransferConflicts.Action.OVERWRITE
            TransferFileConflictAction.NEWER -> TransferConflicts.Action.NEWER
            TransferFileConflictAction.RENAME -> TransferConflicts.Action.RENAME
            TransferFileConflictAction.SKIP -> TransferConflicts.Action.SKIP
            TransferFileConflictAction.CANCEL -> TransferConflicts.Action.CANCEL
        }
        // A choice is saved only when Remember is on, the action is not CANCEL and the request's
        // answer is not yet completed. A late tap on a request that has already been answered
        // therefore leaves any saved preference unchanged.
        if (rememberChoice && decisionAction != TransferConflicts.Action.CANCEL && !request.answer.isCompleted) {
            TransferConflictPreferences.remember(context, request.name, decisionAction)
        }
        // applyToAll goes only into this decision; the saved preference is keyed on the file name
        // alone and does not record it.
        TransferConflicts.answer(request, TransferConflicts.Decision(decisionAction, applyToAll))
        // Dismisses at once instead of waiting for the pending observer, which may then also fire
        // and call dismissAllowingStateLoss on the same fragment.
        sheet.dismiss()
    }

    companion object {
        const val TAG = "transfer-conflict"
    }
}
