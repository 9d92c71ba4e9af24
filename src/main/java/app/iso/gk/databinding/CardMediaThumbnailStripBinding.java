/*
 * Wraps the card_media_thumbnail_strip layout, a frame root with four required children: favorite,
 * play, selectionOverlay and thumbnail. inflate builds the tree detached, adds it to the parent
 * when asked, and hands the root to bind. bind resolves each child by id before calling the
 * private constructor.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardMediaThumbnailStripBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView favorite;

  @NonNull
  public final ImageView play;

  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  private CardMediaThumbnailStripBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView favorite, @NonNull ImageView play, @NonNull View selectionOverlay,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.favorite = favorite;
    this.play = play;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardMediaThumbnailStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardMediaThumbnailStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root rather than parent. Attaching is done by
    // addView just below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.card_media_thumbnail_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardMediaThumbnailStripBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run favorite, play, selectionOverlay, thumbnail, so with both play and thumbnail
    // absent the message names play.
    missingId: {
      id = R.id.favorite;
      ImageView favorite = ViewBindings.findChildViewById(rootView, id);
      if (favorite == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.selectionOverlay;
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // Assumes a FrameLayout root; any other root type throws ClassCastException here, after all
      // four children were found.
      return new CardMediaThumbnailStripBinding((FrameLayout) rootView, favorite, play,
          selectionOverlay, thumbnail);
    }
    // Turns the id of the failed lookup into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
