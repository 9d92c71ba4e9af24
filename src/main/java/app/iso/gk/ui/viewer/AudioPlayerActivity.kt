/*
 * Plays a list of audio tracks through a Compose review screen hosted in a swipe-aware layout, and
 * lets the user step between tracks, seek and pause. onCreate resolves the track list, builds an
 * ExoPlayer whose listener copies play state, position and errors into Compose state, and then
 * loads the starting track. Every track change goes through selectTrack, whether it comes from the
 * screen's list, a swipe or a keyboard shortcut. While the activity is started, a main-thread
 * runnable polls the position. onStop pauses playback and stops polling, and onDestroy unregisters
 * the volume listener and releases the player.
 */
package app.iso.gk.ui.viewer

import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.IntentCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateGroupNavigation
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.KeyboardNavigation
import app.iso.gk.utils.ViewerPlaybackSettings
import app.obvoto.shared.screens.AudioReviewScreen

class AudioPlayerActivity : ThemedActivity() {
	/**
	 * The player is not initialized before onCreate builds it, or when onCreate finished early
	 * with no tracks, so the intent's URI is reported instead.
	 */
	override fun quickTapSource(): Uri? = if (::player.isInitialized) {
		player.currentMediaItem?.localConfiguration?.uri
	} else intent.data

	private companion object {
		const val PlaybackError = "Unable to play this audio. Check file access or try another version."
	}

	private val handler = Handler(Looper.getMainLooper())
	private lateinit var tracks: List<MediaItemObj>
	private lateinit var player: ExoPlayer
	private lateinit var mediaHeader: DocumentMediaHeader
	// Whether playback was wanted when onStop paused it, so a state save after onStop keeps it.
	private var stoppedWhilePlaying = false

	// Playback state shown by the Compose screen; position and duration are polled by [tick].
	private var selectedTrack by mutableStateOf(-1)
	private var positionMillis by mutableLongStateOf(0L)
	private var durationMillis by mutableLongStateOf(0L)
	private var playing by mutableStateOf(false)
	private var error by mutableStateOf<String?>(null)

	/**
	 * Reacts only to the "volume" key. It is registered once the player exists and removed in
	 * onDestroy.
	 */
	private val volumeListener =
		SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
			if (key == "volume" && ::player.isInitialized) {
				player.volume = ViewerPlaybackSettings.volume(this)
			}
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		tracks = resolveTracks()
		// Finishing here skips creating the player and header, which is why the lifecycle methods
		// check ::player.isInitialized.
		if (tracks.isEmpty()) return finish()
		mediaHeader = DocumentMediaHeader(this)
		player = DecoderResources.createPlayer(this).apply {
			// Passing true lets the player manage audio focus, and the noisy flag pauses playback
			// when the audio output becomes noisy, such as when headphones are unplugged.
			setAudioAttributes(AudioAttributes.DEFAULT, true)
			setHandleAudioBecomingNoisy(true)
			volume = ViewerPlaybackSettings.volume(this@AudioPlayerActivity)
			addListener(object : Player.Listener {
				override fun onIsPlayingChanged(isPlaying: Boolean) {
					playing = isPlaying
				}

				// Fires after each batch of player events, so position and duration also update on
				// seeks and state changes, not only on tick.
				override fun onEvents(player: Player, events: Player.Events) = refreshPosition()

				override fun onPlayerError(failure: PlaybackException) {
					error = PlaybackError
				}
			})
		}
		ViewerPlaybackSettings.prefs(this).registerOnSharedPreferenceChangeListener(volumeListener)

		// A fresh launch looks for the track whose id matches duplicateSelectedId. indexOfFirst
		// gives -1 when none matches, and coerceIn turns that into 0. A recreated activity
		// restores the saved index, position and play state instead.
		val initialIndex = if (savedInstanceState == null) {
			tracks.indexOfFirst { it.id == intent.getLongExtra("duplicateSelectedId", Long.MIN_VALUE) }
		} else savedInstanceState.getInt("track")
		selectTrack(
			initialIndex.coerceIn(tracks.indices),
			savedInstanceState?.getLong("position") ?: 0L,
			savedInstanceState?.getBoolean("playing") ?: true,
		)
		// Swiping wraps through the tracks via navigateTrack and is disabled when there is only
		// one track.
		val shell = MusicArtworkGestures.Region(this).apply {
			orientation = LinearLayout.VERTICAL
			navigate = ::navigateTrack
			canNavigate = { tracks.size > 1 }
		}
		// Pads the content clear of the system bars, with extra clearance at the bottom.
		ViewCompat.setOnApplyWindowInsetsListener(shell) { view, insets ->
			val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			// The extra bottom clearance is 16 dp in pixels. At density 2.75 that adds 44 px to
			// the bar inset.
			view.updatePadding(
				left = bars.left,
				top = bars.top,
				right = bars.right,
				bottom = bars.bottom + (16 * resources.displayMetrics.density).toInt(),
			)
			insets
		}
		// On-screen bounds of the header block and of the screen's lower block, filled in on layout.
		val topBounds = Rect()
		val bottomBounds = Rect()
		val titles = tracks.map { it.nameRaw ?: it.name }
		// Offered only when the activity was launched from a compare scan. The current group's ids
		// are captured once, and direction is passed straight through to move.
		val duplicateNavigation: ((Int) -> Unit)? =
			if (intent.hasExtra("compareScanId")) {
				val scanId = intent.getLongExtra("compareScanId", -1L)
				val currentIds = tracks.map { it.id }.toSet()
				val navigate: (Int) -> Unit = { direction ->
					DuplicateGroupNavigation.move(this, scanId, currentIds, direction)
				}
				navigate
			} else null
		val compose = ComposeView(this).apply {
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
			setContent {
				SharedActivityTheme(this@AudioPlayerActivity) {
					// onSeek writes positionMillis at once, so the slider shows the target before
					// the next tick or player event reports it.
					AudioReviewScreen(
						tracks = titles,
						selectedTrack = selectedTrack,
						positionMillis = positionMillis,
						durationMillis = durationMillis,
						playing = playing,
						error = error,
						onTrackSelected = { selectTrack(it) },
						onSeek = {
							player.seekTo(it)
							positionMillis = it
						},
						onTogglePlayback = ::togglePlayback,
						header = {
							Box(
								Modifier.onGloballyPositioned { coords ->
									val windowPos = coords.boundsInRoot()
									// boundsInRoot is relative to the ComposeView, so adding that
									// view's screen location gives screen coordinates. A header at
									// root top 0 inside a view at screen y 120 gets a top of 120.
									val shellPos = IntArray(2).also(this@apply::getLocationOnScreen)
									topBounds.set(
										windowPos.left.toInt() + shellPos[0],
										windowPos.top.toInt() + shellPos[1],
										windowPos.right.toInt() + shellPos[0],
										windowPos.bottom.toInt() + shellPos[1],
									)
								},
							) { mediaHeader.Content() }
						},
						seekModifier = Modifier.onGloballyPositioned { coords ->
							val windowPos = coords.boundsInRoot()
							// Converted the same way as the header. Only its top edge is read when
							// computing shell.bounds.
							val shellPos = IntArray(2).also(this@apply::getLocationOnScreen)
							bottomBounds.set(
								windowPos.left.toInt() + shellPos[0],
								windowPos.top.toInt() + shellPos[1],
								windowPos.right.toInt() + shellPos[0],
								windowPos.bottom.toInt() + shellPos[1],
							)
						},
						onGroup = duplicateNavigation,
					)
				}
			}
		}
		shell.addView(compose, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
		// The area between the header block and the lower block; empty until both are laid out.
		shell.bounds = {
			if (topBounds.isEmpty || bottomBounds.isEmpty) Rect() else Rect(
				topBounds.left,
				topBounds.bottom,
				topBounds.right,
				bottomBounds.top,
			)
		}
		setContentView(shell)
		// Keyboard shortcuts are attached to the root view.
		KeyboardNavigation.viewer(shell, ::navigateTrack, ::finish)
	}

	/**
	 * Tries three sources in order: the parcelled item list, the review group in the scan session
	 * that contains the selected id, and finally the intent's single URI.
	 */
	private fun resolveTracks(): List<MediaItemObj> {
		val streamed = IntentCompat
			.getParcelableArrayListExtra(intent, "duplicateItems", MediaItemObj::class.java)
			.orEmpty()
		if (streamed.isNotEmpty()) return streamed
		val selectedId = intent.getLongExtra("duplicateSelectedId", Long.MIN_VALUE)
		val fromSession = DuplicateScanSession.reviewGroups(
			intent.getLongExtra("compareScanId", -1),
		).firstOrNull { group -> group.any { it.media.id == selectedId } }?.map { it.media }
		if (fromSession != null) return fromSession
		val uri = intent.data ?: return emptyList()
		val name =
			runCatching {
				// If the query throws, returns no cursor or has no row, the name falls back to the
				// URI's last path segment, then to "Audio".
				contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
					?.use { cursor ->
						if (!cursor.moveToFirst()) null else cursor.getString(0)
					}
			}.getOrNull() ?: uri.lastPathSegment ?: "Audio"
		return listOf(MediaItemObj(uri = uri, name = name, mediaType = 2, mimeType = intent.type))
	}

	private fun selectTrack(index: Int, startMillis: Long = 0L, autoPlay: Boolean = true) {
		// Reselecting the current track does nothing, so it is not restarted. Because
		// selectedTrack starts at -1, the first call always loads a track.
		if (index == selectedTrack) return
		val track = tracks[index]
		selectedTrack = index
		mediaHeader.bind(track)
		error = null
		positionMillis = startMillis
		// Duration stays 0 until the new item reports one through onEvents or tick.
		durationMillis = 0L
		val uri = track.uri
		// Clearing the items stops the previous track from playing on under an error message, and
		// it makes togglePlayback a no-op.
		if (uri == null) {
			player.clearMediaItems()
			error = PlaybackError
			return
		}
		// The start position goes in with the item, so a restored position takes effect before
		// prepare begins loading.
		player.setMediaItem(MediaItem.fromUri(uri), startMillis)
		player.playWhenReady = autoPlay
		player.prepare()
	}

	private fun navigateTrack(direction: Int) {
		// floorMod wraps in both directions. With 3 tracks, going -1 from index 0 gives 2, and
		// going +1 from index 2 gives 0.
		selectTrack(Math.floorMod(selectedTrack + direction, tracks.size))
	}

	private fun togglePlayback() {
		if (player.currentMediaItem == null) return
		if (player.isPlaying) player.pause() else player.play()
	}

	private fun refreshPosition() {
		// Media3 reports an unknown duration as a negative constant, and coerceAtLeast(0) shows
		// that as 0.
		durationMillis = player.duration.coerceAtLeast(0)
		positionMillis = player.currentPosition.coerceAtLeast(0)
	}

	override fun onStart() {
		super.onStart()
		stoppedWhilePlaying = false
		// The first post runs tick right away, and tick then keeps rescheduling itself.
		if (::player.isInitialized) handler.post(tick)
	}

	override fun onStop() {
		handler.removeCallbacks(tick)
		if (::player.isInitialized) {
			stoppedWhilePlaying = player.playWhenReady
			player.pause()
		}
		super.onStop()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (!::player.isInitialized) return
		// These keys are read back in onCreate when the activity is recreated.
		outState.putLong("position", player.currentPosition)
		outState.putBoolean("playing", player.playWhenReady || stoppedWhilePlaying)
		outState.putInt("track", selectedTrack)
	}

	override fun onDestroy() {
		ViewerPlaybackSettings.prefs(this).unregisterOnSharedPreferenceChangeListener(volumeListener)
		handler.removeCallbacks(tick)
		// Releasing frees the decoder and audio resources held by the player.
		if (::player.isInitialized) player.release()
		super.onDestroy()
	}

	/**
	 * Runs on the main looper, so it writes Compose state on the main thread. It re-posts itself
	 * every 300 ms until onStop or onDestroy removes it.
	 */
	private val tick =
		object : Runnable {
			override fun run() {
				refreshPosition()
				handler.postDelayed(this, 300)
			}
		}
}
