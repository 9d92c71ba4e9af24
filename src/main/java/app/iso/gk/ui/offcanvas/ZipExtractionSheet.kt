/*
 * Shows a bottom sheet that collects zip extraction options for a media item and passes them to
 * ZipExtractionModel. show() packs the source URI, name and parent folder into fragment arguments,
 * and onCreateView reads them back, initializes the model and renders ZipExtractionContent from
 * the model's ui state. A folder picker returns its chosen location to the model, and the sheet
 * cannot be cancelled while the state reports busy.
 */
package app.iso.gk.ui.offcanvas

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.ZipExtractionContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

/** Bottom sheet for extracting a zip archive from a media item. */
class ZipExtractionSheet : BottomSheetDialogFragment() {

	private val model: ZipExtractionModel by viewModels()
	/**
	 * Registered as a field because result launchers must be registered before the fragment is
	 * created; a null uri, when the picker is dismissed, leaves the model unchanged.
	 */
	private val picker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
		if (uri != null) model.chooseLocation(uri)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
	): View {
		val arguments = requireArguments()
		// A missing source argument throws here; show() always supplies it.
		val source = Uri.parse(requireNotNull(arguments.getString(ARG_SOURCE)))
		val parent = arguments.getString(ARG_PARENT)
		model.initialize(arguments.getString(ARG_NAME).orEmpty(), parent)
		return ComposeView(inflater.context).apply {
			// The composition is disposed when the view lifecycle is destroyed, not on detach, so
			// it follows view recreation.
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
			ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
				val bars = insets.getInsets(
					WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
				)
				// Converts 24dp to pixels, for example 66px at density 2.75.
				val breathing = (24 * resources.displayMetrics.density).toInt()
				// Bottom padding includes the keyboard height, so the content stays above the
				// keyboard; the top is left unpadded.
				view.setPadding(bars.left, 0, bars.right, bars.bottom + breathing)
				insets
			}
			setContent {
				val state by model.ui.collectAsState()
				// Runs again on each change of busy, so back presses and outside taps cannot
				// dismiss the sheet during extraction.
				LaunchedEffect(state.busy) { isCancelable = !state.busy }
				SharedAndroidTheme(this@apply) {
					// onExtract updates isCancelable right after run, without waiting for
					// recomposition; picking and cancelling do nothing while busy.
					ZipExtractionContent(
						state = state,
						onModeChange = model::selectMode,
						onNameChange = model::setFolderName,
						onChooseLocation = {
							if (!model.ui.value.busy) picker.launch(model.tree)
						},
						onExtract = {
							model.run(source, parent)
							isCancelable = !model.ui.value.busy
						},
						onClose = {
							if (!model.ui.value.busy) dismiss()
						},
						closeIcon = zipExtractionCloseIcon,
						modifier = Modifier.nestedScroll(rememberNestedScrollInteropConnection()),
					)
				}
			}
		}
	}

	/**
	 * Opens fully expanded rather than at peek height, then asks for insets again so the padding
	 * is computed against the dialog window.
	 */
	override fun onStart() {
		super.onStart()
		(dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
		view?.let { ViewCompat.requestApplyInsets(it) }
	}

	companion object {
		private const val TAG = "extract-zip"
		private const val ARG_SOURCE = "source"
		private const val ARG_PARENT = "parent"
		private const val ARG_NAME = "name"

		fun show(manager: FragmentManager, item: MediaItemObj) {
			// Items without a uri open nothing.
			val uri = item.uri ?: return
			// Skips showing after state is saved, since committing then would throw, and when a
			// sheet with this tag already exists, so repeated taps open only one.
			if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
			ZipExtractionSheet().apply {
				arguments = Bundle().apply {
					putString(ARG_SOURCE, uri.toString())
					putString(ARG_NAME, item.nameRaw ?: item.name)
					putString(
						ARG_PARENT,
						item.folderPath
							?: when (uri.scheme) {
								ContentResolver.SCHEME_FILE -> uri.path?.let { File(it).parent }
								else -> null
							},
					)
				}
			}.show(manager, TAG)
		}
	}
}
