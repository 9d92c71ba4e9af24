/*
 * Hosts a Compose form for editing the music tags of one song or a batch of songs, with
 * MusicTagsViewModel holding the data. onCreate works out which items to edit, restores edits and
 * the cover from saved state, and then initializes the model. The model's LiveData values are
 * copied into Compose state fields so the form recomposes, and user edits go back to the model.
 * The model also drives the consent prompt and the final result. A picked cover updates both the
 * model and the ImageView that the form embeds.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.IntentCompat
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicTagEditSession
import app.iso.gk.utils.MusicTags
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.MusicTagsContent
import app.iso.gk.viewmodel.MusicTagsViewModel
import com.bumptech.glide.Glide

class MusicTagsActivity : ThemedActivity() {
    private lateinit var artwork: ImageView
    private val model: MusicTagsViewModel by viewModels()
    /**
     * Registered when the activity is constructed, as the Activity Result API requires. Any result
     * code other than RESULT_OK, including a cancel, is reported to the model as a refusal.
     */
    private val permission =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            model.permissionResult(it.resultCode == RESULT_OK)
        }
    /** Observed mutable state so the Compose form recomposes when the VM data arrives. */
    private var fieldValues: Map<String, String> by mutableStateOf(emptyMap())
    /**
     * These mirror the model's busy, loaded, message and progress LiveData, which the observers in
     * onCreate assign.
     */
    private var formBusy by mutableStateOf(false)
    private var formLoaded by mutableStateOf(false)
    private var formMessage by mutableStateOf("")
    private var formProgress by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a MediaKey item there is nothing to edit, so the activity finishes before the
        // model is touched.
        val item =
            IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java)
                ?: run {
                    finish()
                    return
                }
        // Only keys from MusicTags.fields that have a saved "tag:<key>" string come back. Because
        // onSaveInstanceState writes only edited keys, this map holds the user's pending edits,
        // not every tag.
        val restored =
            MusicTags.fields.keys
                .mapNotNull { key ->
                    savedInstanceState?.getString("tag:$key")?.let { key to it }
                }.toMap()
        val extra = intent.getBooleanExtra("albumEdit", false)
        // The model's own list comes first, so after a configuration change the retained items are
        // reused and the session is not read again.
        val albumItems =
            when {
                model.items.isNotEmpty() -> model.items
                intent.hasExtra("tagSession") ->
                    MusicTagEditSession.take(intent.getStringExtra("tagSession").orEmpty())
                else -> listOf(item)
            }
        // A session lookup that yields null or an empty list ends the screen with a toast.
        if (albumItems.isNullOrEmpty()) {
            Toast
                .makeText(this, "Album edit interrupted. Reopen the album to continue.", Toast.LENGTH_LONG)
                .show()
            finish()
            return
        }
        val coverRestored = savedInstanceState?.getString("cover")?.let(Uri::parse)
        model.initialize(albumItems, extra, restored, coverRestored)
        artwork = ImageView(this).apply {
            contentDescription = "Song cover"; scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // Shows the item's own artwork first; a cover the model already holds (restored or picked)
        // then replaces it.
        MusicArtwork.showMedia(artwork, item, 512)
        model.cover?.let { Glide.with(artwork).load(it).override(512, 512).centerCrop().into(artwork) }
        val album = extra
        // True if at least one item passes MusicTags.supported. Only when none do does the format
        // message below appear.
        val supported = albumItems.any(MusicTags::supported)
        val albumEdit = album
        val sourceFields = MusicTags.fields
        // Album mode keeps just four keys, so a field such as a title is hidden, and the album
        // field is relabelled.
        val filteredFields = if (albumEdit) {
            val allow = setOf("album", "album_artist", "date", "genre")
            sourceFields.filterKeys { it in allow }
        } else sourceFields
        val editableFields = filteredFields.map { (key, label) ->
            key to if (albumEdit && key == "album") "Album name" else label
        }
        // For 3 items this reads "3 songs · …". A single item shows nameRaw, or name when nameRaw
        // is null.
        val formTarget = if (albumItems.size > 1)
            "${albumItems.size} songs · Showing the first song’s tags. Only changed fields apply to all."
        else
            item.nameRaw ?: item.name
        val formTitle = if (albumEdit) "Edit album information" else "Edit ID3 tags"
        val compose = ComposeView(this)
        compose.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        compose.setContent {
            SharedActivityTheme(this) {
                // After each edit, onChange copies the model's values back into fieldValues so the
                // field shows the change. Close is ignored while busy. focusCover applies only on
                // first creation, not after a restore.
                MusicTagsContent(
                    title = formTitle,
                    description = formTarget,
                    fields = editableFields,
                    values = fieldValues,
                    busy = formBusy,
                    loaded = formLoaded,
                    supported = supported,
                    saving = model.saving,
                    progress = formProgress,
                    total = albumItems.size,
                    message = formMessage,
                    onChange = { key: String, value: String -> model.change(key, value) ; fieldValues = model.values.toMap() },
                    onChooseCover = { pickCover() },
                    onSave = { model.save() },
                    close = {
                        HeaderAction(label = "Close", onClick = { if (!formBusy) finish() }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    },
                    artwork = {
                        AndroidView(factory = { artwork }, modifier = Modifier.fillMaxSize())
                    },
                    focusCover = savedInstanceState == null &&
                        intent.getBooleanExtra("focusCover", false)
                )
            }
        }
        setContentView(compose)
        if (!supported) formMessage = "Tag editing supports MP3, M4A and FLAC files."
        // fieldValues is replaced from the model only once loading reports true.
        model.loaded.observe(this) { loaded ->
            formLoaded = loaded
            if (loaded) fieldValues = model.values.toMap()
        }
        model.busy.observe(this) { formBusy = it }
        model.message.observe(this) { formMessage = it.orEmpty() }
        model.progress.observe(this) { formProgress = it }
        // getContentIfNotHandled lets each consent request launch once, even when the observer
        // attaches again after recreation. A launch failure counts as a refusal.
        model.consent.observe(this) { event ->
            event?.getContentIfNotHandled()?.let {
                try {
                    permission.launch(IntentSenderRequest.Builder(it).build())
                } catch (_: Exception) {
                    model.permissionResult(false)
                }
            }
        }
        // The result carries the original item plus every key and value in model.values as string
        // extras.
        model.finished.observe(this) {
            if (!it) return@observe
            setResult(RESULT_OK, Intent().putExtra("MediaKey", item).apply {
                model.values.forEach { (key, value) -> putExtra(key, value) }
            })
            finish()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A null busy value counts as not busy, so back closes the screen.
                if (model.busy.value != true) finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // A picker fragment recreated by the fragment manager has no onPicked lambda, so it is
        // attached again here.
        val picker = supportFragmentManager
            .findFragmentByTag("song-cover-picker") as? EditorMediaPicker
        picker?.onPicked = { acceptCover(it) }
    }

    private fun acceptCover(uris: List<Uri>) {
        // Only the first URI is used; an empty list changes nothing.
        uris.firstOrNull()?.let { uri ->
            model.cover = uri
            Glide.with(artwork).load(uri).override(512, 512).centerCrop().into(artwork)
        }
    }

    private fun pickCover() {
        // An open picker under this tag blocks a second dialog.
        if (supportFragmentManager.findFragmentByTag("song-cover-picker") != null) return
        val picker = EditorMediaPicker.create(1)
        picker.onPicked = { acceptCover(it) }
        picker.show(supportFragmentManager, "song-cover-picker")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only edited keys are saved, matching how onCreate restores them; a null cover is saved
        // as null and reads back as no cover.
        model.edited.forEach { outState.putString("tag:$it", model.values[it]) }
        outState.putString("cover", model.cover?.toString())
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * cover sets the focusCover extra that the form reads on first creation.
         */
        fun intent(c: Context, item: MediaItemObj, cover: Boolean = false): Intent =
            Intent(c, MusicTagsActivity::class.java).putExtra("MediaKey", item)
                .putExtra("focusCover", cover)
        fun album(c: Context, items: List<MediaItemObj>): Intent = batch(c, items, true)
        fun songs(c: Context, items: List<MediaItemObj>): Intent = batch(c, items, false)
        /**
         * items must not be empty, because the first one becomes the MediaKey item. The full list
         * goes into MusicTagEditSession, and only its key travels in the intent.
         */
        private fun batch(c: Context, items: List<MediaItemObj>, album: Boolean) =
            intent(c, items.first())
                .putExtra("albumEdit", album)
                .putExtra("tagSession", MusicTagEditSession.put(items))
    }
}
