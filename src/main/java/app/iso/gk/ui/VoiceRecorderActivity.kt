/*
 * Drives a VoiceRecorderModel from one screen. onCreate checks the profile, sets up the Compose
 * layout and renders each model state into the body while the screen is started. The body's
 * record, play, attach and delete buttons call back into this activity. Recording asks for the
 * microphone permission first, and playback uses the single MediaPlayer held in player, which is
 * released before a new clip plays and when the screen stops.
 */
package app.iso.gk.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.notes.VoiceRecorderModel
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.screens.VoiceRecorderLayout
import kotlinx.coroutines.launch

/**
 * Records voice clips for the active profile (or "profile"); with the extra "note" each saved clip
 * is attached to that note. Leaving the screen stops and saves a running recording.
 */
class VoiceRecorderActivity : ThemedActivity() {
    private val model: VoiceRecorderModel by viewModels()
    private val profile by lazy { intent.getStringExtra("profile") ?: GalleryProfiles.active(this).id }
    private val note by lazy { intent.getStringExtra("note") }
    private val owner by lazy { SharedNotebookMessage(this, GalleryProfiles.active(this).name, true) }
    private val body by lazy { SharedVoiceRecorderBody(this, note != null, ::record, ::play, ::attach, ::delete) }
    private var player: MediaPlayer? = null
    /**
     * Runs when the prompt launched by record returns; a grant starts the recording that record
     * could not start.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start(profile, note) else model.message("Allow the microphone to record")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes unless the profile is authorized and is also the active one, so an intent naming
        // another profile gets no screen.
        if (!ProfileSecurity.authorized(this, profile) || GalleryProfiles.active(this).id != profile) return finish()
        setContent {
            VoiceRecorderLayout(
                header = { SharedToolPageHeader(this, "Voice recorder", ::finish) { ToolSyncUi.show(this, "voice") } },
                profile = { owner.RenderContent() },
                content = { body.RenderContent(it) },
                modifier = sharedPageBackground(this),
            )
        }
        model.refresh(profile)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection pauses when the screen stops and resumes when it starts again.
                model.state.collect { body.render(it, model.retrying(), isFinishing) }
            }
        }
    }

    private fun record() {
        val state = model.state.value
        when {
            // The button toggles. A running or retrying recording is stopped; otherwise recording
            // starts at once with the permission, or after the prompt's callback grants it.
            state.recording || model.retrying() -> model.stop()
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> model.start(profile, note)
            else -> microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun play(id: String) {
        val item = model.state.value.records.firstOrNull { it.id == id } ?: return
        // Only one clip plays at a time, so the previous player is released first. On any failure
        // the new player is released and player stays null.
        player?.release()
        val created = MediaPlayer()
        player = runCatching { created.apply { setDataSource(item.path); prepare(); start() } }
            .onFailure { created.release(); model.message("Could not play ${item.name}") }.getOrNull()
    }

    private fun attach(id: String) {
        val item = model.state.value.records.firstOrNull { it.id == id } ?: return
        // Without a note extra there is nothing to attach to.
        val target = note ?: return
        lifecycleScope.launch {
            runCatching { NotesRepository.get(this@VoiceRecorderActivity).attach(profile, target, listOf(item.attachment())) }
                .onSuccess { model.message("Attached ${item.name}") }
                .onFailure { model.message("Could not attach ${item.name}") }
        }
    }

    private fun delete(id: String) {
        val item = model.state.value.records.firstOrNull { it.id == id } ?: return
        showSharedConfirmation(this, "Delete recording?", item.name, "Delete") {
            // The model deletes only after the confirmation; a failed result shows a message.
            lifecycleScope.launch { model.delete(item).onFailure { model.message("Could not delete ${item.name}") } }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends the clip and saves it.
        if (model.state.value.recording) model.stop()
        // Releasing on stop also ends playback when the screen is left.
        player?.release()
        player = null
    }
}
