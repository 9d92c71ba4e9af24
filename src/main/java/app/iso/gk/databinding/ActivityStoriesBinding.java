/*
 * Wraps the stories layout, whose only bound view is its own root, a StoryViewPager. inflate
 * builds the layout and passes it to bind, which casts the root, so viewPager and getRoot return
 * the same object.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;
import app.iso.gk.ui.custom.stories.StoryViewPager;

public final class ActivityStoriesBinding implements ViewBinding {
  @NonNull
  private final StoryViewPager rootView;

  @NonNull
  public final StoryViewPager viewPager;

  private ActivityStoriesBinding(@NonNull StoryViewPager rootView,
      @NonNull StoryViewPager viewPager) {
    this.rootView = rootView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public StoryViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that the parent only shapes the layout parameters; when
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_stories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStoriesBinding bind(@NonNull View rootView) {
    // There are no id lookups that would fail first, so a null root is rejected by name here,
    // before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child search: the pager is the root, and a root of any other type throws
    // ClassCastException here.
    StoryViewPager viewPager = (StoryViewPager) rootView;

    return new ActivityStoriesBinding((StoryViewPager) rootView, viewPager);
  }
}
