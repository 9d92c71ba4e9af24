/*
 * Shows the stories from App.stories as pages in a view pager and moves back or forward on
 * page-view callbacks. The shared list is cleared once the activity really finishes.
 */
package app.iso.gk.ui.foryou

import android.os.Bundle
import app.iso.gk.adapter.StoryPagerAdapter
import app.iso.gk.databinding.ActivityStoriesBinding
import app.iso.gk.main.App
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.PageViewListener

class StoriesActivity : ThemedActivity(), PageViewListener {
    private val binding by lazy { ActivityStoriesBinding.inflate(layoutInflater) }
    /**
     * The adapter works on a copy of the list taken at first access.
     */
    private val adapter by lazy { StoryPagerAdapter(supportFragmentManager, App.stories.toMutableList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViewPager()
    }

    private fun setupViewPager() {
        binding.viewPager.adapter = adapter
    }

    override fun onPreviousPageView() = binding.viewPager.backPage()

    override fun onNextPageView() = binding.viewPager.haveNextPage { finish() }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change keeps the list so the recreated activity can rebuild its pages.
        if (!isChangingConfigurations) App.stories = arrayListOf()
    }
}
