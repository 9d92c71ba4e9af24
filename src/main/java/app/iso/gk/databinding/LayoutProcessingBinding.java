/*
 * Exposes the progress indicator, percentage text and stage text of the processing layout as final
 * fields. Either inflate overload loads the layout resource and delegates to bind. bind finds the
 * three views by id in a fixed order and passes them, with the root, to the private constructor.
 * An absent view ends the search and becomes an exception naming that view's id.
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

public final class LayoutProcessingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressExport;

  @NonNull
  public final TextView txtPercent;

  @NonNull
  public final TextView txtStage;

  private LayoutProcessingBinding(@NonNull LinearLayout rootView,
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
  public static LayoutProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from a container and stays
    // detached until the caller adds getRoot to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProcessingBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error.
    int id;
    missingId: {
      // id is set before each lookup, so the name in the exception is the first of progressExport,
      // txtPercent and txtStage that could not be found.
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

      return new LayoutProcessingBinding((LinearLayout) rootView, progressExport, txtPercent,
          txtStage);
    }
    // getResourceName gives the full package:type/entry name, which is appended to the message so
    // the failing view is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
