/*
 * Shows a dialog with the GPS coordinates stored in an image's or video's metadata, and a button
 * that opens them in a map app. On Android 10 and later, onStart first asks for media-location
 * access, remembering across recreation whether it already asked, and loads only once access is
 * granted. load runs read on the lifecycle scope. read resolves a MediaStore URI that requires the
 * original file, then reads EXIF for images; for videos it tries the platform retriever and then
 * falls back to ffprobe. Each result replaces the Compose state location, which redraws the
 * message and the map action.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.edit.TextCompositionExport
import app.iso.gk.utils.MediaCoordinates
import app.obvoto.shared.controls.MessageDialogContent

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MediaLocationDialog : DialogFragment() {
    /**
     * Compose snapshot state, so assigning it from the permission callback or the load coroutine
     * recomposes the dialog. The default value is the "reading" placeholder, which onStart
     * compares against to tell whether a real message has already been set.
     */
    private var location by mutableStateOf(LocationInfo())
    private var loadJob: Job? = null
    /**
     * Set once the permission prompt has been launched. It is saved in onSaveInstanceState and
     * restored in onCreate, so recreating the dialog, for example on rotation, does not prompt
     * again.
     */
    private var requested = false

    private data class LocationInfo(
        val message: String = "Reading location metadata…",
        val mapUri: Uri? = null,
    )

    /**
     * Registered as a field initializer so the registration exists before the fragment starts. A
     * denial replaces the message and clears any map URI.
     */
    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) load()
            else location = LocationInfo(
                "Location metadata access wasn't granted. Allow it in app permissions to read saved locations."
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requested = savedInstanceState?.getBoolean(KEY_REQUESTED) == true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val compose = ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this@apply) {
                    val info = location
                    // onSecondary is passed only when a map URI exists; remember keyed by uri
                    // rebuilds the click lambda whenever the coordinates change.
                    MessageDialogContent(
                        title = "Saved location",
                        message = info.message,
                        positiveLabel = getString(android.R.string.ok),
                        onPositive = remember { ::dismiss },
                        secondaryLabel = "Open in Maps",
                        onSecondary = info.mapUri?.let { uri -> remember(uri) { { openMaps(uri) } } },
                    )
                }
            }
        }
        // The ComposeView is the dialog's entire content, so title and buttons all come from
        // MessageDialogContent.
        return AlertDialog.Builder(requireContext()).setView(compose).create()
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_MEDIA_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The first start launches the prompt. Later starts without access either keep a
            // non-placeholder message or replace the placeholder with a notice, and no load is
            // started.
            when {
                !requested -> {
                    requested = true
                    permission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
                }
                // Keep a message that is already shown, e.g. the denial notice.
                location.mapUri == null && location != LocationInfo() -> Unit
                else -> location = LocationInfo(
                    "Location metadata access is needed to read saved locations."
                )
            }
            return
        }
        // Reached below Android 10, where no runtime access is needed, or once access has been
        // granted.
        load()
    }

    private fun load() {
        // Stops onStart and the permission callback from running two reads at once; a finished job
        // allows a fresh read on the next start.
        if (loadJob?.isActive == true) return
        loadJob = lifecycleScope.launch {
            // Coordinates are formatted to six decimals in Locale.US so the decimal separator is
            // always a dot. For example, 48.85837 and 2.294481 become
            // geo:48.858370,2.294481?q=48.858370,2.294481.
            location = try {
                read(
                    requireContext(),
                    requireArguments().getString(ARG_URI)!!.toUri(),
                    requireArguments().getBoolean(ARG_VIDEO),
                )?.let { coordinates ->
                    val latitude = "%.6f".format(Locale.US, coordinates.latitude)
                    val longitude = "%.6f".format(Locale.US, coordinates.longitude)
                    LocationInfo(
                        "Latitude: $latitude\nLongitude: $longitude\n\nLocation recorded in this file's metadata.",
                        "geo:$latitude,$longitude?q=$latitude,$longitude".toUri(),
                    )
                } ?: LocationInfo("No location saved in this file.")
            } catch (exception: Exception) {
                // Cancellation is rethrown so a cancelled read never shows up as the failure
                // message.
                if (exception is CancellationException) throw exception
                LocationInfo("Unable to read this file's location metadata.")
            }
        }
    }

    private fun openMaps(uri: Uri) {
        try {
            // If no app handles the geo URI, this throws ActivityNotFoundException, which is
            // turned into a toast.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "No map app is installed", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_REQUESTED, requested)
    }

    companion object {
        private const val ARG_URI = "uri"
        private const val ARG_VIDEO = "video"
        private const val KEY_REQUESTED = "requested"
        private const val TAG = "media_location"

        fun show(manager: FragmentManager, uri: Uri, video: Boolean) {
            // Returns if a dialog with this tag is already attached, so repeated taps do not stack
            // dialogs.
            if (manager.findFragmentByTag(TAG) != null) return
            MediaLocationDialog().apply {
                arguments = Bundle().apply {
                    // The URI is stored as a string and rebuilt with toUri in load, so it survives
                    // fragment recreation.
                    putString(ARG_URI, uri.toString())
                    putBoolean(ARG_VIDEO, video)
                }
            }.show(manager, TAG)
        }

        /**
         * Runs on the IO dispatcher and returns null when the file has no usable location.
         */
        suspend fun read(context: Context, uri: Uri, video: Boolean): MediaCoordinates? =
            withContext(Dispatchers.IO) {
                val readable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    uri.scheme == "content"
                ) {
                    // MediaStore URIs are used as they are; other content URIs are mapped through
                    // getMediaUri, and a failure gives null. setRequireOriginal asks for the
                    // unredacted file. Without a MediaStore URI, the URI passed in is read
                    // directly.
                    val mediaUri =
                        uri.takeIf { it.authority == MediaStore.AUTHORITY }
                            ?: runCatching { MediaStore.getMediaUri(context, uri) }.getOrNull()
                    mediaUri?.let(MediaStore::setRequireOriginal) ?: uri
                } else uri
                // ExifInterface.latLong gives [latitude, longitude], which MediaCoordinates.valid
                // checks. If openInputStream returns null, the result is null.
                if (!video) context.contentResolver.openInputStream(readable)?.use { input ->
                    ExifInterface(input).latLong?.let { MediaCoordinates.valid(it[0], it[1]) }
                } else {
                    val retriever = MediaMetadataRetriever()
                    // A RuntimeException from setDataSource or extraction yields null, which falls
                    // through to ffprobe; finally releases the retriever on every path.
                    val frameworkLocation = try {
                        retriever.setDataSource(context, readable)
                        MediaCoordinates.parse(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                        )
                    } catch (_: RuntimeException) {
                        null
                    } finally {
                        retriever.release()
                    }
                    // Fall back to ffprobe when the framework finds no location tag.
                    frameworkLocation ?: probeVideo(context, readable)
                }
            }

        private suspend fun probeVideo(context: Context, uri: Uri): MediaCoordinates? {
            // File URIs are passed as a plain path; other URIs are converted to FFmpegKit's SAF
            // read parameter and quoted by TextCompositionExport.q.
            val target = if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path!!
            else FFmpegKitConfig.getSafParameterForRead(context, uri)
            // Bridges the asynchronous ffprobe callback into a suspend call. The log callback is
            // empty, and 5_000 is passed as the wait timeout in milliseconds.
            return suspendCancellableCoroutine { continuation ->
                val session = FFprobeKit.getMediaInformationFromCommandAsync(
                    "-v error -show_entries format_tags=location,location-eng," +
                        "com.apple.quicktime.location.ISO6709 -of json ${TextCompositionExport.q(target)}",
                    { completed ->
                        val tags = completed.mediaInformation?.tags
                        // The three tags are tried in this order, and the first one that
                        // MediaCoordinates.parse accepts wins; missing tags give null.
                        val coordinates = listOf(
                            "location",
                            "location-eng",
                            "com.apple.quicktime.location.ISO6709",
                        ).firstNotNullOfOrNull { name ->
                            MediaCoordinates.parse(tags?.optString(name))
                        }
                        // Resumes only while the continuation is active, so a completion that
                        // arrives after cancellation is ignored.
                        if (continuation.isActive) continuation.resume(coordinates)
                    },
                    { },
                    5_000,
                )
                // Cancelling the coroutine, for example when the dialog's lifecycle ends, also
                // cancels the running ffprobe session.
                continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
            }
        }
    }
}
