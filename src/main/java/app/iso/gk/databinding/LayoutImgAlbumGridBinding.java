/*
 * Binds layout_img_album_grid, a FrameLayout holding two ImageViews, play and thumbnail. Both
 * inflate overloads go through bind. bind checks play first and then thumbnail, returns a binding
 * only when both are found, and otherwise throws naming the missing one.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

/** Binding for layout_img_album_grid: one preview slot of an album cover, a thumbnail and its play mark. */
public final class LayoutImgAlbumGridBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView play;

  @NonNull
  public final ImageView thumbnail;

  private LayoutImgAlbumGridBinding(@NonNull FrameLayout rootView, @NonNull ImageView play,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.play = play;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutImgAlbumGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutImgAlbumGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true; the view is attached after inflation so
    // the returned root is the FrameLayout.
    View root = inflater.inflate(R.layout.layout_img_album_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutImgAlbumGridBinding bind(@NonNull View rootView) {
    int id;
    // id holds the id being checked when a lookup fails, so the NullPointerException built after
    // the block names that view; with both views missing, only play is reported.
    missingId: {
      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // The layout's root must be a FrameLayout; any other root type throws ClassCastException
      // here.
      return new LayoutImgAlbumGridBinding((FrameLayout) rootView, play, thumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
