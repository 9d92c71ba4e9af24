/*
 * Shows a searchable list of music tracks and starts the player for a tapped track or for one
 * audio file picked in the system document picker. onCreate builds the views in code and restores
 * the search text. It then loads at once, or first asks for audio read access; a grant also
 * triggers the load. load fills all off the main thread, then filter passes all and query to the
 * search helper, whose callback replaces visible and redraws the list. The adapter reads visible,
 * so a tap queues exactly the rows on screen.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.BackAwareSearchView
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.installPersistentSearchBack
import app.iso.gk.utils.isGranted
import com.google.android.material.appbar.MaterialToolbar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicLibraryActivity : ThemedActivity() {
    /**
     * all holds every loaded track, visible is the filtered subset the adapter draws, and query is
     * kept across recreation through onSaveInstanceState.
     */
    private lateinit var list: RecyclerView; private lateinit var status: TextView; private var all = emptyList<MediaItemObj>(); private var visible = emptyList<MediaItemObj>(); private var query = ""; private val searchHelper by lazy { MediaSearchHelper.forMedia(lifecycleScope) }
    /**
     * A denial only changes the status text; the open-file button still works without this
     * permission.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (ok) { load(); (application as App).libraryViewModel.refreshMediaItems(false) } else status.text = "Allow music access or use Open audio file." }
    /**
     * Any failure to take the persistable grant is ignored, and the player still gets a read grant
     * through the intent flag.
     */
    private val open = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }; startActivity(Intent(this, MusicPlayerActivity::class.java).setDataAndType(it, "audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } }
    private val adapter = object : RecyclerView.Adapter<Row>() {
        override fun getItemCount() = visible.size; override fun onCreateViewHolder(parent: ViewGroup, type: Int) = Row(TextView(parent.context).apply { textSize = 17f; setPadding(dp(16), dp(16), dp(16), dp(16)); isClickable = true; isFocusable = true })
        // MusicQueue gets the current filtered list, so queueIndex points into what the user sees:
        // tapping the third of 5 search hits sends index 2.
        override fun onBindViewHolder(holder: Row, index: Int) { val item = visible[index]; holder.title.text = "♫  ${item.nameRaw}\n${item.folderName ?: ""}"; holder.title.setOnClickListener { MusicQueue.items = visible; startActivity(Intent(this@MusicLibraryActivity, MusicPlayerActivity::class.java).putExtra("queueIndex", index).putExtra("MediaKey", item)) } } }
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved); query = saved?.getString("query") ?: ""
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; isFocusableInTouchMode = true }
        root.addView(MaterialToolbar(this).apply { title = "Music"; setNavigationIcon(R.drawable.ic_go_back); setNavigationOnClickListener { finish() } })
        root.addView(Button(this).apply { text = "Open audio file"; setOnClickListener { open.launch(arrayOf("audio/*")) } })
        val search = BackAwareSearchView(this).apply { isIconified = false; queryHint = "Search music" }; root.addView(search)
        status = TextView(this); root.addView(status)
        list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@MusicLibraryActivity); adapter = this@MusicLibraryActivity.adapter; itemAnimator = null }
        // Height 0 with weight 1 gives the list all the space left below the toolbar, button,
        // search box and status line.
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets -> insets.getInsets(WindowInsetsCompat.Type.systemBars()).let { view.updatePadding(left = it.left, top = it.top, right = it.right, bottom = it.bottom) }; insets }
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener { override fun onQueryTextChange(newText: String?): Boolean { query = newText.orEmpty(); filter(); return true }; override fun onQueryTextSubmit(text: String?) = false })
        // The restored query is set without submitting. Clearing focus, focusing the root and
        // hiding the soft input keep the keyboard closed on entry.
        search.setQuery(query, false); search.clearFocus(); installPersistentSearchBack(this, onBackPressedDispatcher, search); root.requestFocus(); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // On API 33 and later, audio access uses READ_MEDIA_AUDIO; older versions use
        // READ_EXTERNAL_STORAGE.
        val audioPermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        if (isGranted(audioPermission, this)) load() else permission.launch(audioPermission)
    }
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("query", query); super.onSaveInstanceState(outState) }
    /**
     * Cancellation is rethrown so it is not reported as a load failure. Any other exception only
     * sets the status and leaves all unchanged.
     */
    private fun load() = lifecycleScope.launch { status.text = "Loading music…"; try { all = withContext(Dispatchers.IO) { MusicCatalog.load(this@MusicLibraryActivity) }; filter() } catch (c: CancellationException) { throw c } catch (_: Exception) { status.text = "Could not load music. Check audio access, or open a file." } }
    private fun filter() = searchHelper.search(all, query) { visible = it; adapter.notifyDataSetChanged(); status.text = "${it.size} tracks" }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt(); private class Row(val title: TextView) : RecyclerView.ViewHolder(title)
}
