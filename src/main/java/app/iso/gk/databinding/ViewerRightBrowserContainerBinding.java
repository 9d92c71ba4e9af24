/*
 * Wraps a layout whose root is itself a FragmentContainerView, so viewerBrowserHost and the root
 * are one object and no child lookups happen. Both inflate overloads end in bind, which only
 * checks for null and casts.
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

public final class ViewerRightBrowserContainerBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView viewerBrowserHost;

  private ViewerRightBrowserContainerBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView viewerBrowserHost) {
    this.rootView = rootView;
    this.viewerBrowserHost = viewerBrowserHost;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerRightBrowserContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewerRightBrowserContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is passed attach false, so it returns the layout's own root rather than the
    // parent, while a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.viewer_right_browser_container, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerRightBrowserContainerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a FragmentContainerView.
    FragmentContainerView viewerBrowserHost = (FragmentContainerView) rootView;

    return new ViewerRightBrowserContainerBinding((FragmentContainerView) rootView,
        viewerBrowserHost);
  }
}
