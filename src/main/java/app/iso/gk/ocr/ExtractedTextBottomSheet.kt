/*
 * Shows recognised text in a Material bottom sheet whose body is a shared Compose screen. The
 * companion's show packs the text and its word and character counts into the fragment arguments.
 * onCreateView reads them back, resolves theme colours with light or dark fallbacks, formats the
 * labels, and passes everything, with close, share and copy callbacks, to ExtractedTextContent
 * inside a ComposeView. onStart then opens the sheet fully. Each of the three actions dismisses
 * the sheet.
 */
package app.iso.gk.ocr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.ExtractedTextColors
import app.obvoto.shared.screens.ExtractedTextContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors

/**
 * Dialog fragment that takes all its input from its arguments bundle, so the framework can
 * recreate it with an empty constructor.
 */
class ExtractedTextBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val ctx = inflater.context
        val text = arguments?.getString(ARG_TEXT).orEmpty()
        // The counting fallback runs only when there is no arguments bundle at all; when a bundle
        // exists, getInt returns the stored count or 0 for a missing key.
        val words = arguments?.getInt(ARG_WORDS) ?: text.trim().split(Regex("\\s+")).size
        val chars = arguments?.getInt(ARG_CHARS) ?: text.length
        // Dark mode is read from the night bits of uiMode, not from the theme, and it picks each
        // colour's fallback below.
        val isDark = (ctx.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        // Each getColor call uses the theme attribute when the theme defines it and the hard-coded
        // fallback otherwise.
        val onSurface = MaterialColors.getColor(
            ctx, R.attr.colorOnSurface, if (isDark) -0x1 else -0xE5E3E0,
        )
        val onSurfaceVariant = MaterialColors.getColor(
            ctx, R.attr.colorOnSurfaceVariant, if (isDark) -0x3C392E else -0xBCB8B0,
        )
        val surfaceContainerHigh = MaterialColors.getColor(
            ctx, R.attr.colorSurfaceContainerHigh, if (isDark) -0xD7D5D2 else -0x0F100C,
        )
        val outlineVariant = MaterialColors.getColor(
            ctx, R.attr.colorOutlineVariant, if (isDark) 0x33FFFFFF else 0x1A000000,
        )
        val primary = MaterialColors.getColor(ctx, R.attr.colorPrimary, -0xD68601)
        val onPrimary = MaterialColors.getColor(ctx, R.attr.colorOnPrimary, -0x1)

        val titleStr = getString(R.string.ocr_extracted_text_title)
        val statsStr = getString(R.string.ocr_stats_format, words, chars)
        val closeStr = getString(R.string.close)
        val copyAllStr = getString(R.string.copy_all)
        val shareTitle = getString(R.string.share)

        val colors = ExtractedTextColors(
            Color(onSurface),
            Color(onSurfaceVariant),
            Color(surfaceContainerHigh),
            Color(outlineVariant),
            Color(primary),
            Color(onPrimary),
            if (isDark) Color(0x4DFFFFFF) else Color(0x4D000000),
        )

        // The composition is disposed when the fragment's view lifecycle is destroyed, so it does
        // not outlive a recreated view.
        return ComposeView(ctx).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                SharedAndroidTheme(this@apply) {
                    // The height is read inside the composition, so it follows configuration
                    // changes; on an 800dp-tall screen the text area gets 0.45 × 800 = 360dp.
                    val screenHeightDp = LocalConfiguration.current.screenHeightDp
                    ExtractedTextContent(
                        titleStr,
                        statsStr,
                        text,
                        (screenHeightDp * 0.45f).dp,
                        colors,
                        closeStr,
                        shareTitle,
                        copyAllStr,
                        { dismiss() },
                        { shareText(ctx, shareTitle, text) },
                        {
                            // The copy action puts the plain text on the clipboard, labelled with
                            // the sheet title, then shows a toast and closes the sheet; with no
                            // clipboard service it skips the copy but still shows the toast.
                            val cm = ctx.getSystemService(ClipboardManager::class.java)
                            cm?.setPrimaryClip(
                                ClipData.newPlainText(
                                    getString(R.string.ocr_extracted_text_title), text,
                                ),
                            )
                            Toast.makeText(ctx, R.string.ocr_copied_toast, Toast.LENGTH_SHORT).show()
                            dismiss()
                        },
                        { mod ->
                            OcrIcon(R.drawable.ic_extract_text, colors.primary, mod)
                        },
                        { mod ->
                            OcrIcon(R.drawable.ic_close, colors.secondaryText, mod)
                        },
                        Modifier.nestedScroll(rememberNestedScrollInteropConnection()),
                    )
                }
            }
        }
    }

    /**
     * Draws a decorative icon with no content description, with every pixel tinted to the given
     * colour.
     */
    @Composable
    private fun OcrIcon(resId: Int, tint: Color, modifier: Modifier) {
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = modifier,
            colorFilter = ColorFilter.tint(tint),
        )
    }

    /**
     * The sheet is dismissed before the chooser opens, so the system share UI does not appear on
     * top of a still-open sheet.
     */
    private fun shareText(ctx: Context, chooserTitle: String, text: String) {
        dismiss()
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        ctx.startActivity(Intent.createChooser(sendIntent, chooserTitle))
    }

    /**
     * The dialog's behaviour exists only once the dialog is created, so this is set in onStart;
     * skipCollapsed makes a swipe down hide the sheet directly instead of stopping at a peek
     * height.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        private const val TAG = "ExtractedTextBottomSheet"
        private const val ARG_TEXT = "text"
        private const val ARG_WORDS = "words"
        private const val ARG_CHARS = "chars"

        fun show(manager: FragmentManager, text: String, words: Int, chars: Int) {
            // Showing is a no-op after the manager has saved its state, where committing would
            // throw, and also while a sheet with this tag is already attached, so repeated taps
            // open only one sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ExtractedTextBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_TEXT, text)
                    putInt(ARG_WORDS, words)
                    putInt(ARG_CHARS, chars)
                }
            }.show(manager, TAG)
        }
    }
}
