/*
 * Binds the widget_tool layout: a tool icon, an open button, and status and title text under a
 * LinearLayout root that is also exposed as widgetRoot. inflate delegates to bind, which checks
 * the four children in order and throws naming the first one missing.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class WidgetToolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  @NonNull
  public final ImageView widgetToolIcon;

  @NonNull
  public final Button widgetToolOpen;

  private WidgetToolBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout widgetRoot,
      @NonNull TextView widgetStatus, @NonNull TextView widgetTitle,
      @NonNull ImageView widgetToolIcon, @NonNull Button widgetToolOpen) {
    this.rootView = rootView;
    this.widgetRoot = widgetRoot;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
    this.widgetToolIcon = widgetToolIcon;
    this.widgetToolOpen = widgetToolOpen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetToolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the widget_tool root for bind to search, while
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.widget_tool, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetToolBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    missingId: {
      // The cast runs before any id is assigned, so a root of the wrong type throws
      // ClassCastException before any lookup. id is still definitely assigned wherever it is read,
      // since every break follows an assignment.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetStatus;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      // For example, if widgetStatus and widgetTitle are found but widgetToolIcon is not, the
      // break leaves id at R.id.widgetToolIcon, and widgetToolOpen is never searched.
      id = R.id.widgetToolIcon;
      ImageView widgetToolIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetToolIcon == null) {
        break missingId;
      }

      id = R.id.widgetToolOpen;
      Button widgetToolOpen = ViewBindings.findChildViewById(rootView, id);
      if (widgetToolOpen == null) {
        break missingId;
      }

      return new WidgetToolBinding((LinearLayout) rootView, widgetRoot, widgetStatus, widgetTitle,
          widgetToolIcon, widgetToolOpen);
    }
    // Turns the failing ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
