/*
 * Records microphone audio into an app-private .m4a file and saves it through the notes
 * repository, publishing progress to the UI as one StateFlow. start takes audio focus, builds and
 * starts a MediaRecorder on the IO dispatcher, and launches a ticker that updates the elapsed
 * time. stop releases the recorder, drops failed or empty clips and hands the rest to persist. The
 * recorder, clip, targetNote and profile fields change only inside the mutex, so start, stop and
 * saving run one at a time. A clip whose save failed stays in clip with no recorder; a later start
 * or stop saves it again.
 */
package app.iso.gk.notes

import android.annotation.SuppressLint
import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.utils.BackupReadOnly
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns one or zero microphone clips for its screen. A recording is written to
 * private storage before it is saved to the repository. The mutex makes pressing stop
 * repeatedly idempotent, while leaving the screen stops and saves exactly once.
 */
class VoiceRecorderModel(app: Application) : AndroidViewModel(app) {
    /**
     * busy is set while starting, stopping or saving, and start refuses to run while it is true;
     * elapsed is in milliseconds; saved is the id of the last clip the repository accepted.
     */
    data class State(
        val records: List<VoiceRecording> = emptyList(),
        val recording: Boolean = false,
        val busy: Boolean = false,
        val elapsed: Long = 0,
        val message: String = "Ready",
        val saved: String? = null,
        val attached: Boolean = false
    )

    private val repo = NotesRepository.get(app)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener {
            /**
             * Both a transient and a permanent focus loss stop and save the clip; the returned
             * Deferred is not awaited, so the stop runs later on the scope under the mutex.
             */
            if (it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || it == AudioManager.AUDIOFOCUS_LOSS) stop()
        }
        .build()
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    /**
     * Main.immediate keeps state writes on the main thread, and SupervisorJob stops one failed
     * child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private var profile = ""
    private var recorder: MediaRecorder? = null
    private var clip: VoiceRecording? = null
    private var targetNote: String? = null
    /**
     * Taken from elapsedRealtime, which is monotonic, so elapsed and duration are unaffected by
     * wall-clock changes.
     */
    private var started = 0L
    private var ticker: Job? = null

    /**
     * A load failure leaves the current list in place and changes only the message.
     */
    fun refresh(id: String) {
        scope.launch {
            runCatching { repo.recordings(id) }
                .onSuccess { mutable.value = mutable.value.copy(records = it) }
                .onFailure { message("Could not load recordings") }
        }
    }

    fun message(value: String) { mutable.value = mutable.value.copy(message = value) }

    @SuppressLint("MissingPermission")
    fun start(id: String, note: String?) {
        // These checks read state outside the mutex, so they only filter taps; the locked block
        // makes the final decision.
        if (!BackupReadOnly.allow(getApplication()) || mutable.value.busy || mutable.value.recording) return
        scope.launch {
            mutex.withLock {
                // A clip still waiting to be saved is saved again instead of starting a new
                // recording.
                if (clip != null) { persist(); return@withLock }
                mutable.value = mutable.value.copy(busy = true, message = "Starting…", saved = null)
                // When focus is refused, recorder and clip stay unset and nothing needs to be
                // undone.
                if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mutable.value = mutable.value.copy(busy = false, message = "Audio is busy. Try again.")
                    return@withLock
                }
                profile = id
                targetNote = note
                val graphId = UUID.randomUUID().toString()
                val createdAt = System.currentTimeMillis()
                val directory = File(getApplication<Application>().filesDir, "notes-recordings")
                val file = File(directory, "$graphId.m4a")
                try {
                    // The inner catch releases a half-configured recorder before rethrowing, so
                    // the outer catch only has to remove the file and give up focus.
                    val live = withContext(Dispatchers.IO) {
                        // check throws if the directory can neither be found nor created, which
                        // sends control to the outer catch.
                        check(directory.isDirectory || directory.mkdirs())
                        // From API 31 the recorder is built with a Context.
                        val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(getApplication()) else MediaRecorder()
                        try {
                            created.apply {
                                setAudioSource(MediaRecorder.AudioSource.MIC)
                                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                // Mono AAC at 44 100 Hz and 96 000 bit/s.
                                setAudioChannels(1)
                                setAudioSamplingRate(44100)
                                setAudioEncodingBitRate(96000)
                                setOutputFile(file.path)
                                prepare()
                                start()
                            }
                        } catch (failure: Exception) { created.release(); throw failure }
                    }
                    recorder = live
                    started = SystemClock.elapsedRealtime()
                    val title = "Voice " + SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(Date(createdAt)) + ".m4a"
                    clip = VoiceRecording(graphId, id, title, file.path, 0L, createdAt)
                    // A recorder error takes the same path as a manual stop.
                    live.setOnErrorListener { _, _, _ -> stop() }
                    mutable.value = mutable.value.copy(recording = true, busy = false, elapsed = 0, message = "Recording · leaving this screen stops and saves")
                    // Every 250 ms elapsed is recomputed from started, so ticks that run late do
                    // not add up to drift.
                    ticker = scope.launch { while (isActive) { delay(250); mutable.value = mutable.value.copy(elapsed = SystemClock.elapsedRealtime() - started) } }
                } catch (failure: Exception) {
                    // The partly written file is removed so that no orphan stays in
                    // notes-recordings.
                    withContext(Dispatchers.IO) { file.delete() }
                    recorder = null
                    clip = null
                    audio.abandonAudioFocusRequest(focus)
                    mutable.value = mutable.value.copy(busy = false, message = "Could not start recording. Check microphone access and available storage.")
                }
            }
        }
    }

    private suspend fun persist() {
        // Callers hold the mutex; without a pending clip this does nothing.
        val item = clip ?: return
        mutable.value = mutable.value.copy(busy = true, message = "Saving recording…")
        // On failure clip is kept, so retrying() becomes true and the audio can be saved later.
        runCatching { repo.saveRecording(item, targetNote) }
            .onSuccess { attached ->
                clip = null
                mutable.value = mutable.value.copy(
                    busy = false,
                    saved = item.id,
                    attached = attached,
                    message = if (targetNote != null && !attached) "Saved in Voice recorder; it could not be attached to this note" else "Recording saved"
                )
                // Reloads the list for the profile given to the last start.
                refresh(profile)
            }
            .onFailure { mutable.value = mutable.value.copy(busy = false, message = "Recording could not be saved. Tap Retry save; the audio is kept on this device.") }
    }

    /**
     * True only when a clip is waiting to be saved and no recorder is running.
     */
    fun retrying() = clip != null && recorder == null

    /** Stops the active recorder off the main thread, then saves the clip once the recorder is released. */
    fun stop(): Deferred<Unit> = scope.async {
        mutex.withLock {
            // With no recorder, stop acts as a save retry for a pending clip.
            val live = recorder ?: run {
                if (clip != null) persist()
                return@withLock
            }
            mutable.value = mutable.value.copy(recording = false, busy = true, message = "Stopping…")
            ticker?.cancel()
            ticker = null
            // Measured before the blocking stop; for example, started at 10 000 and now at 14 500
            // gives a duration of 4 500 ms.
            val duration = SystemClock.elapsedRealtime() - started
            // Cleared before the IO switch, so a stop queued by focus loss or an error finds no
            // recorder and only retries a save.
            recorder = null
            val completed = withContext(Dispatchers.IO) {
                // MediaRecorder.stop throws when no valid audio was captured; false marks the clip
                // as unusable, and finally always frees the recorder.
                try { live.stop(); true } catch (_: RuntimeException) { false }
                finally { runCatching { live.reset() }; runCatching { live.release() } }
            }
            audio.abandonAudioFocusRequest(focus)
            val kept = clip
            // A stop failure, a missing clip or an empty file discards the recording and deletes
            // its file.
            if (!completed || kept == null || File(kept.path).length() <= 0) {
                clip?.let { withContext(Dispatchers.IO) { File(it.path).delete() } }
                clip = null
                mutable.value = mutable.value.copy(busy = false, message = "Recording was too short or interrupted. Please try again.")
                return@withLock
            }
            // The clip was created with duration 0 and gets its real length only here.
            clip = clip?.copy(duration = duration)
            persist()
        }
    }

    /**
     * The list reload is launched, not awaited, so the Result covers only the repository delete.
     */
    suspend fun delete(item: VoiceRecording): Result<Unit> = runCatching {
        repo.deleteRecording(item.profile, item.id)
        refresh(item.profile)
    }

    override fun onCleared() {
        // The private scope is not tied to the ViewModel, so it outlives clearing until this block
        // finishes the stop and save and then cancels it.
        scope.launch { stop().await(); ticker?.cancel(); audio.abandonAudioFocusRequest(focus); scope.cancel() }
        super.onCleared()
    }
}
