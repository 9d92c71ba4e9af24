/*
 * Binds a layout made of a single FragmentContainerView, exposing it both as the root and as the
 * viewerLeftBrowserHost field.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;

public final class ViewerLeftBrowserContainerBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  /**
   * Same object as the root, so either reference reaches the same container.
   */
  @NonNull
  public final FragmentContainerView viewerLeftBrowserHost;

  private ViewerLeftBrowserContainerBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView viewerLeftBrowserHost) {
    this.rootView = rootView;
    this.viewerLeftBrowserHost = viewerLeftBrowserHost;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerLeftBrowserContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewerLeftBrowserContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView so that bind gets the container itself. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.viewer_left_browser_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerLeftBrowserContainerBinding bind(@NonNull View rootView) {
    // No child lookups happen. After this null check the root is cast twice to
    // FragmentContainerView, and a root of another class throws ClassCastException at the first
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FragmentContainerView viewerLeftBrowserHost = (FragmentContainerView) rootView;

    return new ViewerLeftBrowserContainerBinding((FragmentContainerView) rootView,
        viewerLeftBrowserHost);
  }
}
