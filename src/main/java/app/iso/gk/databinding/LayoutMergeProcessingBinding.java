/*
 * Gives typed access to the progress bar and two text views of the merge processing layout.
 * inflate loads the layout resource and passes its root to bind. bind looks up the three children
 * in order and constructs the binding only when all are present; otherwise it throws with the name
 * of the first absent id. The root must be a LinearLayout, since bind casts it.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class LayoutMergeProcessingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressExport;

  @NonNull
  public final TextView txtPercent;

  @NonNull
  public final TextView txtStage;

  private LayoutMergeProcessingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator progressExport, @NonNull TextView txtPercent,
      @NonNull TextView txtStage) {
    this.rootView = rootView;
    this.progressExport = progressExport;
    this.txtPercent = txtPercent;
    this.txtStage = txtStage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMergeProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMergeProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater, so this returns the layout's own root; with
    // attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.layout_merge_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMergeProcessingBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error.
    int id;
    missingId: {
      // If progressExport is found but txtPercent is not, id holds R.id.txtPercent at the break
      // and txtStage is never searched.
      id = R.id.progressExport;
      LinearProgressIndicator progressExport = ViewBindings.findChildViewById(rootView, id);
      if (progressExport == null) {
        break missingId;
      }

      id = R.id.txtPercent;
      TextView txtPercent = ViewBindings.findChildViewById(rootView, id);
      if (txtPercent == null) {
        break missingId;
      }

      id = R.id.txtStage;
      TextView txtStage = ViewBindings.findChildViewById(rootView, id);
      if (txtStage == null) {
        break missingId;
      }

      // The root cast happens after all three lookups, so a root that is not a LinearLayout fails
      // with a ClassCastException only once every child was found.
      return new LayoutMergeProcessingBinding((LinearLayout) rootView, progressExport, txtPercent,
          txtStage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
