/*
 * Shows a bottom sheet describing one folder: the menu header and shared section come from
 * GroupedMenuUi, and a Compose view is appended whose text starts as a placeholder. A coroutine
 * tied to the view lifecycle walks the folder on the IO dispatcher, feeding each file into
 * AlbumInventory and counting subfolders and unreadable folders. It then asks MediaStore for the
 * newest indexed entry under that folder. The combined text is written into a mutable state that
 * the composable reads, so the sheet redraws when it arrives. The companion's open method stores
 * the path and name as arguments, which the later lifecycle methods read back.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.AlbumInventory
import app.obvoto.shared.screens.AlbumDetailsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import java.text.DateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumDetailsSheet : BottomSheetDialogFragment() {
    /**
     * onViewCreated casts the returned view to NestedScrollView and its first child to
     * LinearLayout, so the view returned here must keep that shape.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        GroupedMenuUi(requireContext()).apply {
            header("Album details") { dismiss() }
            sharedSection(requireArguments().getString("name").orEmpty())
        }.scroll

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.let {
            it.skipCollapsed = true
            it.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext().applicationContext
        val content = (view as NestedScrollView).getChildAt(0) as LinearLayout
        val details = mutableStateOf("Reading folder details…")
        // This TextView is never shown; it only supplies the theme's default text colour and
        // typeface so the Compose text matches the View-based rows.
        val sampleText = TextView(requireContext())
        val materialTextStyle = TextStyle(
            color = Color(sampleText.currentTextColor),
            fontSize = 16.sp,
            fontFamily = FontFamily(sampleText.typeface),
        )
        content.addView(ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    AlbumDetailsContent(
                        details.value,
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp, bottom = 24.dp),
                        materialTextStyle,
                    )
                }
            }
        })

        val folderPath = requireArguments().getString("path").orEmpty()
        // The view lifecycle scope cancels the walk when the view is destroyed, so details is not
        // written after the sheet's view is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                details.value = withContext(Dispatchers.IO) {
                    // Canonicalising the root first lets the link check below compare paths that
                    // share one resolved prefix. A missing or non-directory path makes require
                    // throw, and the catch block shows its message.
                    val root = File(folderPath).canonicalFile
                    require(root.isDirectory) { "This folder is unavailable" }
                    val canonicalRoot = root.path
                    val inventory = AlbumInventory()
                    var unreadable = 0L
                    var subfolderCount = 0L
                    // The explicit stack gives a depth-first walk without recursion; removeLast
                    // pops the most recently added folder.
                    val pending = ArrayDeque<File>().apply { add(root) }
                    while (pending.isNotEmpty()) {
                        // ensureActive throws CancellationException once the scope is cancelled,
                        // so large trees stop promptly; it is checked per folder and per child.
                        ensureActive()
                        val currentFolder = pending.removeLast()
                        val children = currentFolder.listFiles()
                        // listFiles returns null for a folder that cannot be listed; such folders
                        // are counted and skipped, which is why the final text can warn that
                        // totals are partial.
                        if (children == null) {
                            unreadable++
                            continue
                        }
                        for (child in children) {
                            ensureActive()
                            // Skip symbolic links and other entries that resolve elsewhere.
                            if (child.canonicalPath != child.absolutePath) continue
                            when {
                                child.isDirectory -> {
                                    subfolderCount++
                                    pending.add(child)
                                }

                                child.isFile -> {
                                    // Lowercasing maps "JPG" and "jpg" to one type; an unknown or
                                    // missing extension leaves mimeTypeValue empty.
                                    val extension = child.extension.lowercase(Locale.ROOT)
                                    val mimeTypeValue =
                                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
                                    // With root /sdcard/Pics and file /sdcard/Pics/2/a.jpg, the
                                    // relative path is "2/a.jpg".
                                    val relativePath = child.relativeTo(root).path
                                    inventory.add(relativePath, child.length(), child.lastModified().toDouble(), mimeTypeValue)
                                }
                            }
                        }
                    }
                    // Backslash is escaped first so the escapes added for % and _ are not doubled.
                    // For example, /sdcard/My_Pics becomes /sdcard/My\_Pics/%, which matches only
                    // entries below that folder and not /sdcard/MyXPics.
                    val likeFolder = root.path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"
                    // Any query failure becomes null and is shown as "Unavailable"; sorting by
                    // DATE_ADDED descending makes the first row the newest entry.
                    val lastAndroidScan = runCatching {
                        context.contentResolver.query(
                            MediaStore.Files.getContentUri("external"),
                            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED),
                            "${MediaStore.MediaColumns.DATA} LIKE ? ESCAPE '\\'", arrayOf(likeFolder),
                            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
                        )?.use { cursor ->
                            if (!cursor.moveToFirst()) return@use null
                            "${cursor.getString(0)} · ${cursor.getLong(1).seconds().formatDate()}"
                        }
                    }.getOrNull()
                    inventory.describe(
                        canonicalRoot,
                        subfolderCount,
                        Formatter.formatFileSize(context, inventory.bytes),
                        "Not provided by Android",
                        root.lastModified().formatDate(),
                        inventory.modified.toLong().formatDate(),
                    ) +
                            "\nLast added to Android’s media index\n${lastAndroidScan ?: "Unavailable"}" +
                            if (unreadable > 0) "\n\n$unreadable folders could not be read; totals are partial." else ""
                }
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow the
                // generic catch would swallow cancellation and write an error message.
                throw e
            } catch (e: Exception) {
                // The path is shown as given, unresolved, because canonicalisation may itself be
                // what failed.
                details.value = "Path\n${folderPath}\n\n${e.message ?: "Could not read folder details"}"
            }
        }
    }

    companion object {
        fun open(fragment: Fragment, path: String, name: String) {
            // A sheet already showing under this tag blocks a new one, even for a different
            // folder, so repeated taps open only one sheet.
            if (fragment.parentFragmentManager.findFragmentByTag("album-details") != null) return
            AlbumDetailsSheet().apply {
                arguments = Bundle().apply {
                    putString("path", path)
                    putString("name", name)
                }
            }.show(fragment.parentFragmentManager, "album-details")
        }
    }
}

/** Converts a MediaStore timestamp in seconds to milliseconds. */
private fun Long.seconds(): Long = this * 1000L

/**
 * File.lastModified returns 0 when the time is unknown, so zero or negative values print
 * "Unavailable"; other values use the default locale and time zone.
 */
private fun Long.formatDate(): String = if (this <= 0L) {
    "Unavailable"
} else {
    DateFormat.getDateTimeInstance().format(Date(this))
}
