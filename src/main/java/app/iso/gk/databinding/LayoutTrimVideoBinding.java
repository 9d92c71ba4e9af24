/*
 * Binds the trim video layout: a LinearLayout root holding four Compose hosts, a frame and two
 * text views. inflate loads the layout and calls bind. bind looks up all seven children by id, in
 * the same order as the fields, and builds the binding only if none is absent; the first absent id
 * is reported in the thrown exception. The Compose hosts are bound as plain views, so each draws
 * nothing until the caller sets its content.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class LayoutTrimVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComposeView cutoutTimes;

  @NonNull
  public final ComposeView toggleTrimMode;

  @NonNull
  public final ComposeView trimFilmstrip;

  /**
   * Found under its own id, separately from trimFilmstrip, so the frame and the Compose host
   * inside the layout can each be reached directly.
   */
  @NonNull
  public final FrameLayout trimFilmstripFrame;

  @NonNull
  public final ComposeView trimToolbar;

  @NonNull
  public final TextView txtEndTime;

  @NonNull
  public final TextView txtStartTime;

  private LayoutTrimVideoBinding(@NonNull LinearLayout rootView, @NonNull ComposeView cutoutTimes,
      @NonNull ComposeView toggleTrimMode, @NonNull ComposeView trimFilmstrip,
      @NonNull FrameLayout trimFilmstripFrame, @NonNull ComposeView trimToolbar,
      @NonNull TextView txtEndTime, @NonNull TextView txtStartTime) {
    this.rootView = rootView;
    this.cutoutTimes = cutoutTimes;
    this.toggleTrimMode = toggleTrimMode;
    this.trimFilmstrip = trimFilmstrip;
    this.trimFilmstripFrame = trimFilmstripFrame;
    this.trimToolbar = trimToolbar;
    this.txtEndTime = txtEndTime;
    this.txtStartTime = txtStartTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrimVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTrimVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand only if asked, so the binding's root is always this
    // layout's LinearLayout, never the parent; attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_trim_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrimVideoBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error.
    int id;
    missingId: {
      // Lookups follow the field order. If, say, trimToolbar is absent, the four lookups before it
      // succeed, id is R.id.trimToolbar at the break, and the two text views are never searched.
      id = R.id.cutoutTimes;
      ComposeView cutoutTimes = ViewBindings.findChildViewById(rootView, id);
      if (cutoutTimes == null) {
        break missingId;
      }

      id = R.id.toggleTrimMode;
      ComposeView toggleTrimMode = ViewBindings.findChildViewById(rootView, id);
      if (toggleTrimMode == null) {
        break missingId;
      }

      id = R.id.trimFilmstrip;
      ComposeView trimFilmstrip = ViewBindings.findChildViewById(rootView, id);
      if (trimFilmstrip == null) {
        break missingId;
      }

      id = R.id.trimFilmstripFrame;
      FrameLayout trimFilmstripFrame = ViewBindings.findChildViewById(rootView, id);
      if (trimFilmstripFrame == null) {
        break missingId;
      }

      id = R.id.trimToolbar;
      ComposeView trimToolbar = ViewBindings.findChildViewById(rootView, id);
      if (trimToolbar == null) {
        break missingId;
      }

      id = R.id.txtEndTime;
      TextView txtEndTime = ViewBindings.findChildViewById(rootView, id);
      if (txtEndTime == null) {
        break missingId;
      }

      id = R.id.txtStartTime;
      TextView txtStartTime = ViewBindings.findChildViewById(rootView, id);
      if (txtStartTime == null) {
        break missingId;
      }

      // Runs only after all seven views were found; the cast of the root to LinearLayout comes
      // last.
      return new LayoutTrimVideoBinding((LinearLayout) rootView, cutoutTimes, toggleTrimMode,
          trimFilmstrip, trimFilmstripFrame, trimToolbar, txtEndTime, txtStartTime);
    }
    // The numeric id becomes its resource name, so the error message shows the view's id name
    // rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
