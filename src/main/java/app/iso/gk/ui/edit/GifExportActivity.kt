/*
 * Shows the progress of turning one media item into a GIF, then offers a preview and saving once
 * it is ready. onCreate adds save, preview and cancel views around the inflated progress layout.
 * It hands EditorBackgroundWork three readers of the model's state and observes that state to
 * drive every view. Only after the observer is in place does it read the "MediaKey" extra and call
 * model.start. The companion's open builds that extra from a file path.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.activity.viewModels
import androidx.lifecycle.LifecycleOwner

import app.iso.gk.databinding.LayoutProcessingBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.utils.EditorBackgroundWork

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

import java.io.File

class GifExportActivity : ThemedActivity() {
    private lateinit var binding: LayoutProcessingBinding
    private lateinit var background: EditorBackgroundWork
    private val model: GifExportModel by viewModels()
    private val saveLocation = EditorSaveLocation(this)
    private var ad: EditorProgressAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutProcessingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The lambdas read the live state on each call, so before any state exists they give not
        // busy, "Creating GIF…" and a null percent.
        background = EditorBackgroundWork(
            this,
            { model.state.value?.busy == true },
            { model.state.value?.message ?: "Creating GIF…" },
            { model.state.value?.percent },
        )
        val root = binding.root
        val save = MaterialButton(this).apply {
            text = "Save"
            visibility = View.GONE
            // Saving passes the path saveLocation holds at the moment of the click.
            setOnClickListener { EditorSaveOptions.show(this@GifExportActivity, {}, { model.save(saveLocation.path) }, saveLocation, false) }
        }
        // Index 0 for save and 1 for preview puts both above the layout's own children, while
        // close is appended last.
        root.addView(save, 0)
        val preview = ImageView(this).apply {
            visibility = View.GONE
            adjustViewBounds = true
            maxHeight = (resources.displayMetrics.heightPixels * 0.45f).toInt()
        }
        root.addView(preview, 1)
        val close = MaterialButton(this).apply {
            text = "Cancel"
            setOnClickListener {
                // While work is busy this button cancels it instead of closing the screen.
                if (model.state.value?.busy == true) model.cancel() else finish()
            }
        }
        root.addView(close)
        background.addButton(root)
        ad = EditorProgressAd(this, root, AdPlacement.VIDEO_EDITOR)
        // The background work owns the lifecycle of the progress observer
        model.state.observe(background as LifecycleOwner) { state ->
            binding.txtStage.text = state.message
            binding.txtPercent.text = "${state.percent}%"
            binding.progressExport.progress = state.percent
            save.visibility = if (state.ready && !state.busy) View.VISIBLE else View.GONE
            preview.visibility = if (state.ready && !state.busy) View.VISIBLE else View.GONE
            // The GIF is loaded again on every emission that is ready and not busy.
            if (state.ready && !state.busy) Glide.with(this).asGif().load(model.prepared).into(preview)
            if (!state.busy) {
                ad?.close()
                ad = null
                close.text = "Close"
                // A uri counts as saved, and no uri while not ready counts as failure; ready
                // without a uri changes nothing here.
                when {
                    state.uri != null -> {
                        background.saved()
                        setResult(RESULT_OK, Intent().setData(state.uri))
                    }

                    !state.ready -> background.failure()
                }
                // The background button is found only by its exact label, so a different label
                // leaves it visible.
                for (i in 0 until root.childCount) {
                    val view = root.getChildAt(i)
                    if (view is Button && view.text == "Continue in background") view.visibility = View.GONE
                }
            }
        }
        // Without the extra the activity finishes and the model never starts.
        val item = intent.getParcelableExtra<MediaItemObj>("MediaKey") ?: return finish()
        // Trim start defaults to 0 and trim end to -1 when their extras are absent.
        model.start(
            item,
            intent.getLongExtra("trim_start_ms", 0L),
            intent.getLongExtra("trim_end_ms", -1L),
        )
    }

    override fun onDestroy() {
        // This releases an ad still shown if the screen closes while busy.
        ad?.close()
        super.onDestroy()
    }

    companion object {
        /**
         * The item id is the path's hashCode, so equal paths give equal ids.
         */
        fun open(context: Context, path: String, name: String? = null) {
            val file = File(path)
            context.startActivity(
                Intent(context, GifExportActivity::class.java)
                    .putExtra("MediaKey", MediaItemObj(path.hashCode().toLong(), Uri.fromFile(file), name ?: file.name, null, null, 0L, 3)),
            )
        }
    }
}
