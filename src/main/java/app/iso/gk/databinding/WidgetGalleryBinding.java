/*
 * Inflates or binds the widget_gallery layout and holds typed references to its three image and
 * name pairs, their three row containers, a refresh button and the status and title text. Both
 * inflate overloads always delegate to bind. bind looks up each required child by ID in a fixed
 * order and builds the binding only when every one is found. widgetRoot is the LinearLayout root
 * itself rather than a looked-up child.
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

public final class WidgetGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetImage0;

  @NonNull
  public final ImageView widgetImage1;

  @NonNull
  public final ImageView widgetImage2;

  @NonNull
  public final TextView widgetName0;

  @NonNull
  public final TextView widgetName1;

  @NonNull
  public final TextView widgetName2;

  @NonNull
  public final Button widgetRefresh;

  /**
   * Same object as rootView, because bind casts the root instead of searching for it.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final LinearLayout widgetRow0;

  @NonNull
  public final LinearLayout widgetRow1;

  @NonNull
  public final LinearLayout widgetRow2;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  /**
   * Only bind calls this, and only after every lookup succeeded, so no field is ever null.
   */
  private WidgetGalleryBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetImage0,
      @NonNull ImageView widgetImage1, @NonNull ImageView widgetImage2,
      @NonNull TextView widgetName0, @NonNull TextView widgetName1, @NonNull TextView widgetName2,
      @NonNull Button widgetRefresh, @NonNull LinearLayout widgetRoot,
      @NonNull LinearLayout widgetRow0, @NonNull LinearLayout widgetRow1,
      @NonNull LinearLayout widgetRow2, @NonNull TextView widgetStatus,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetImage0 = widgetImage0;
    this.widgetImage1 = widgetImage1;
    this.widgetImage2 = widgetImage2;
    this.widgetName0 = widgetName0;
    this.widgetName1 = widgetName1;
    this.widgetName2 = widgetName2;
    this.widgetRefresh = widgetRefresh;
    this.widgetRoot = widgetRoot;
    this.widgetRow0 = widgetRow0;
    this.widgetRow1 = widgetRow1;
    this.widgetRow2 = widgetRow2;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root that bind expects, not the parent;
    // the parent only contributes layout params here.
    View root = inflater.inflate(R.layout.widget_gallery, parent, false);
    // When attaching, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetGalleryBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    // The labeled block lets any failed check break straight to the throw below and skip the
    // return. For example, if widgetImage0 and widgetImage1 are found but widgetImage2 is not, id
    // still holds R.id.widgetImage2, so the message names that view.
    missingId: {
      id = R.id.widgetImage0;
      // findChildViewById yields null rather than throwing when the ID is absent, which is what
      // sends each check below to the error path.
      ImageView widgetImage0 = ViewBindings.findChildViewById(rootView, id);
      if (widgetImage0 == null) {
        break missingId;
      }

      id = R.id.widgetImage1;
      ImageView widgetImage1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetImage1 == null) {
        break missingId;
      }

      id = R.id.widgetImage2;
      ImageView widgetImage2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetImage2 == null) {
        break missingId;
      }

      id = R.id.widgetName0;
      TextView widgetName0 = ViewBindings.findChildViewById(rootView, id);
      if (widgetName0 == null) {
        break missingId;
      }

      id = R.id.widgetName1;
      TextView widgetName1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetName1 == null) {
        break missingId;
      }

      id = R.id.widgetName2;
      TextView widgetName2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetName2 == null) {
        break missingId;
      }

      id = R.id.widgetRefresh;
      Button widgetRefresh = ViewBindings.findChildViewById(rootView, id);
      if (widgetRefresh == null) {
        break missingId;
      }

      // This line casts the root rather than looking it up, so id is not updated. A root that is
      // not a LinearLayout fails with ClassCastException instead of the missing-view message, and
      // only after the seven earlier lookups have succeeded.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetRow0;
      LinearLayout widgetRow0 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRow0 == null) {
        break missingId;
      }

      id = R.id.widgetRow1;
      LinearLayout widgetRow1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRow1 == null) {
        break missingId;
      }

      id = R.id.widgetRow2;
      LinearLayout widgetRow2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetRow2 == null) {
        break missingId;
      }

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

      // The root goes in twice, once as rootView and once as widgetRoot.
      return new WidgetGalleryBinding((LinearLayout) rootView, widgetImage0, widgetImage1,
          widgetImage2, widgetName0, widgetName1, widgetName2, widgetRefresh, widgetRoot,
          widgetRow0, widgetRow1, widgetRow2, widgetStatus, widgetTitle);
    }
    // Only the first missing view in lookup order is reported, because later IDs are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
