/*
 * Shows a details screen for one media item passed in the launching intent under "MediaKey". The
 * activity builds a Compose page of labelled rows from the item and, when the item has a non-empty
 * uri, adds a rounded thumbnail drawn by an ImageFilterView hosted in AndroidView. Resolution is
 * read in the background after the content is set, and writing it into Compose state makes the
 * page rebuild its rows so the resolution row changes from the unknown text to the real value.
 */
package app.iso.gk.ui.info

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.content.IntentCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.getSize
import app.iso.gk.utils.readMediaResolution
import app.iso.gk.utils.setThumbnail
import app.obvoto.shared.screens.MediaDetailField
import app.obvoto.shared.screens.MediaDetailsPage

import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsMediaActivity : ThemedActivity() {

    /**
     * Compose state read by fields() during composition; it stays null, shown as the unknown text,
     * until the background read assigns it.
     */
    private var resolution by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mediaItem = IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java)
        // A uri equal to Uri.EMPTY counts as no uri, so both the preview and the resolution read
        // are skipped.
        val thumbUri = mediaItem?.uri?.takeUnless { it == Uri.EMPTY }

        val rootView = ComposeView(this).apply {
            // Ties disposal of the composition to the lifecycle of the view tree the ComposeView
            // is attached to.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    MediaDetailsPage(
                        title = getString(R.string.details),
                        backLabel = "Back",
                        fields = fields(mediaItem),
                        onBack = { onBackPressedDispatcher.onBackPressed() },
                        backIcon = {
                            Icon(painterResource(id = R.drawable.ic_go_back), contentDescription = null, modifier = Modifier.size(24.dp))
                        },
                        preview = if (thumbUri != null && mediaItem != null) {
                            {
                                    // The preview slot receives the page's modifier and passes it
                                    // to AndroidView so the page controls the thumbnail's size and
                                    // placement.
                                    modifier ->
                                AndroidView(
                                    factory = remember(thumbUri , mediaItem) {
                                        { context ->
                                            ImageFilterView(context).apply {
                                                scaleType = ImageView.ScaleType.CENTER_CROP
                                                roundPercent = .4f
                                                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                                setThumbnail(thumbUri, true, signature = mediaItem.dateModified)
                                            }
                                        }
                                    }, modifier = modifier,
                                    onRelease = remember {
                                        {
                                            // Runs when Compose releases the view and clears any
                                            // Glide request held for it, so a load does not keep
                                            // targeting a discarded view.
                                            Glide.with(it.context.applicationContext).clear(it)
                                        }
                                    }
                                )
                            }
                        } else null,
                    )
                }
            }
        }

        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars; returning the insets unchanged leaves them available to child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { root, insets ->
            val systemBars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        setContentView(rootView)

        // Uses the same guard as the preview, so resolution is only read for an item with a usable
        // uri.
        if (mediaItem != null && thumbUri != null) {
            lifecycleScope.launch {
                // The read runs on the IO dispatcher and the result is assigned back inside
                // lifecycleScope, whose coroutine is cancelled when the activity is destroyed.
                resolution = withContext(Dispatchers.IO) {
                    readMediaResolution(thumbUri, mediaItem.isVideo)
                }
            }
        }
    }

    /**
     * Builds the rows in a fixed order, using the unknown text for any missing value; with a null
     * item this gives six rows, all unknown, and a video item gets a seventh row for duration.
     */
    private fun fields(mediaItem: MediaItemObj?): List<MediaDetailField> {
        val unknown = getString(R.string.unknown)

        return buildList {
            add(
                MediaDetailField(
                    label = getString(R.string.name),
                    value = mediaItem?.name ?: unknown,
                )
            )
            add(
                MediaDetailField(
                    label = getString(R.string.folder),
                    value = mediaItem?.folderName?.let { ".../$it" } ?: unknown,
                )
            )
            add(
                MediaDetailField(
                    label = getString(R.string.type),
                    value = mediaItem?.mimeType?.takeIf { it.isNotBlank() } ?: unknown,
                )
            )
            // Duration is added only for video items; the smart cast from this check lets
            // mediaItem.duration be read without a null check.
            if (mediaItem?.isVideo == true) {
                add(
                    MediaDetailField(
                        label = getString(R.string.duration),
                        value = getDuration(mediaItem.duration),
                    )
                )
            }
            add(
                MediaDetailField(
                    label = getString(R.string.date),
                    value = mediaItem?.dayMonthYear ?: unknown,
                )
            )
            // Reads the resolution state, so this row is recomputed once the background read
            // finishes.
            add(
                MediaDetailField(
                    label = getString(R.string.resolution),
                    value = resolution ?: unknown,
                )
            )
            add(
                MediaDetailField(
                    label = getString(R.string.size),
                    value = mediaItem?.let { getSize(it.size, this@DetailsMediaActivity) } ?: unknown,
                )
            )
        }
    }
}
