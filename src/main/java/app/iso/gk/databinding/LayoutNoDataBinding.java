/*
 * Binds layout_no_data, an icon ImageView and a txtNoData TextView under a LinearLayout root.
 * Besides standalone inflation, FragmentForYouBinding calls bind on an included copy of this
 * layout. Changing these ids or the root type therefore also changes whether that binding can be
 * built.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

/** Binding for layout_no_data: the empty-state icon and message of the browser screens. */
public final class LayoutNoDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView txtNoData;

  private LayoutNoDataBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView txtNoData) {
    this.rootView = rootView;
    this.icon = icon;
    this.txtNoData = txtNoData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNoDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNoDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true; the returned root is this layout's
    // LinearLayout, not parent.
    View root = inflater.inflate(R.layout.layout_no_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNoDataBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the id under test, so a break leads to an exception naming it. icon is checked
    // before txtNoData, so with both missing only icon is reported.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.txtNoData;
      TextView txtNoData = ViewBindings.findChildViewById(rootView, id);
      if (txtNoData == null) {
        break missingId;
      }

      // The root must be a LinearLayout; when this layout is included elsewhere, the included view
      // must be that LinearLayout too.
      return new LayoutNoDataBinding((LinearLayout) rootView, icon, txtNoData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
