/*
 * Shows the "for you" screen: a muted, looping video header above a vertical list of albums, fed
 * by a view model held on the application object. onViewCreated builds a first-screen snapshot,
 * which fills the adapter and toggles the empty layout, and then wires the observers, the player
 * view and the toolbar menu. The observers start loading, play each video the view model emits,
 * and pass item lists with the loading flag to the snapshot. The player pauses on pause and stop,
 * replays from the start on resume, and is released on destroy, when the view model's data is also
 * cleared.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import app.iso.gk.R
import app.iso.gk.adapter.ForYouParentAdapter
import app.iso.gk.databinding.FragmentForYouBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.foryou.StoriesActivity
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.setLayoutHeight
import app.iso.gk.viewmodel.LibraryViewModel
import dagger.hilt.android.AndroidEntryPoint

// Main Navigation
@AndroidEntryPoint(Fragment::class)
class ForYouFragment : Hilt_ForYouFragment() {

    private lateinit var binding: FragmentForYouBinding
    /**
     * Last video the view model emitted, kept so that onResume can replay it.
     */
    private var video: MediaItemObj? = null
    private var startup: FirstScreenSnapshot<Album>? = null

    /**
     * Built on first access, muted and repeating its one item; it lives until onDestroy, past the
     * view's own lifetime.
     */
    private val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(requireContext()).apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f
        }
    }
    private val viewModel: LibraryViewModel by lazy { (requireActivity().application as App).libraryViewModel }
    private val adapter: ForYouParentAdapter by lazy { ForYouParentAdapter(requireActivity()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentForYouBinding.inflate(inflater, container, false)

        binding.collapsingToolbar.setTitle(getString(R.string.for_you))

        binding.layoutNoData.apply {
            icon.setImageResource(R.drawable.ic_for_you)
            txtNoData.text = getString(R.string.no_library)

        }

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false )
            adapter = this@ForYouFragment.adapter
        }

        return binding.root

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startup = FirstScreenSnapshot(
            fragment = this,
            scope = "for_you",
            recycler = binding.recyclerView,
        ) { items ->
            adapter.submitList(items)
            binding.layoutNoData.root.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
        // Observers attach before the menu is inflated, so the items observer looks the stories
        // item up with a null-tolerant call.
        setObservers()
        setupPlayerView()
        inflateMenu()
        setMenuItemsListener()
    }

    private fun setMenuItemsListener() {

        binding.toolbar.setOnMenuItemClickListener { menuItem ->

            when(menuItem.itemId) {

                R.id.btnStories -> {

                    // The current list is handed to StoriesActivity through a static field on App,
                    // not through intent extras.
                    App.stories = adapter.currentList

                    val intent = Intent(requireContext(), StoriesActivity::class.java)
                    startActivity(intent)
                    // Returning true marks the click as handled, and any other id returns false.
                    true
                }

                else -> false
            }
        }

    }

    private fun inflateMenu() {


        binding.toolbar.inflateMenu(R.menu.for_you_menu)

    }

    private fun setupPlayerView() {

        binding.playerView.player = exoPlayer

    }
    private fun setObservers() {

        viewModel.loadForYouMediaItems()

        viewModel.video.observe(viewLifecycleOwner) { video ->

            video?.let {

                binding.collapsingToolbar.setLayoutHeight()
                binding.playerView.visibility = View.VISIBLE

                this@ForYouFragment.video = it
                playVideo()

            }


        }

        viewModel.forYouItems.observe(viewLifecycleOwner) { forYouItems ->

            val isEmpty = forYouItems.isEmpty()

            val storiesItem = binding.toolbar.menu.findItem(R.id.btnStories)
            storiesItem?.isVisible = !isEmpty

            // The empty layout shows only when the list is empty and the loading value is exactly
            // true; a false or null value hides it.
            binding.layoutNoData.root.visibility = if(isEmpty && viewModel.isLoadingForYouItemsMLD.value == true) View.VISIBLE else View.GONE
            // The loading argument is true unless the value is exactly false, so a null value
            // counts as still loading.
            startup?.submit(forYouItems, viewModel.isLoadingForYouItemsMLD.value != false)

        }

        viewModel.isLoadingForYouItemsMLD.observe(viewLifecycleOwner) {isLoading ->

            binding.progressBar.visibility = if(isLoading) View.VISIBLE else View.GONE
            // The list is made visible on every loading change, whatever the value.
            binding.recyclerView.visibility = View.VISIBLE

        }


    }


    override fun onResume() {
        super.onResume()
        // The viewer selection is restored before the video restarts.
        adapter.restoreViewerSelection()
        playVideo()
    }

    override fun onStop() {
        super.onStop()
        exoPlayer.pause()
    }

    override fun onPause() {
        super.onPause()
        exoPlayer.pause()
    }
    override fun onDestroy() {
        super.onDestroy()
        // The player is released here rather than when the view is destroyed, so one instance
        // serves every view this fragment creates.
        exoPlayer.release()
        viewModel.clearForYouData()
    }


    private fun playVideo() {

        video?.let { video ->

            val mediaItem = MediaItem.fromUri(video.uri!!)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.playWhenReady = true
            // Seeking to the first item at position zero makes each call, including the one on
            // resume, start the video over.
            exoPlayer.seekTo(0, 0L)
            exoPlayer.prepare()

        }


    }


}
