/*
 * Binds the filters layout: its LinearLayout root is also exposed as the parent field, and its
 * single required child is the ComposeView with id photoFilterDrawer.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class LayoutFiltersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, but public, whereas rootView stays private behind getRoot.
   */
  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final ComposeView photoFilterDrawer;

  private LayoutFiltersBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout parent,
      @NonNull ComposeView photoFilterDrawer) {
    this.rootView = rootView;
    this.parent = parent;
    this.photoFilterDrawer = photoFilterDrawer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFiltersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; attachment happens through addView when asked,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFiltersBinding bind(@NonNull View rootView) {
    // The root itself is the parent, so no lookup is needed. This cast runs before any id check,
    // so a root that is not a LinearLayout fails with ClassCastException before a missing-view
    // error could be raised.
    LinearLayout parent = (LinearLayout) rootView;

    int id;
    missingId: {
      id = R.id.photoFilterDrawer;
      ComposeView photoFilterDrawer = ViewBindings.findChildViewById(rootView, id);
      if (photoFilterDrawer == null) {
        break missingId;
      }

      return new LayoutFiltersBinding((LinearLayout) rootView, parent, photoFilterDrawer);
    }
    // Reached only when photoFilterDrawer is absent, the one id this binding checks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
