/*
 * Gives typed access to the views of the card_gallery_pager layout: a zoomable image, a media
 * player container and video controls under a FrameLayout root. The inflate overloads inflate the
 * layout and pass its root to bind, or callers can bind an existing root directly. bind finds each
 * of the six children by id in order and throws a NullPointerException naming the first one
 * missing. The returned object keeps final references to them.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.otaliastudios.zoom.ZoomImageView;

@SuppressWarnings("all")
public final class CardGalleryPagerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final TextView btnPlayVideo;

  @NonNull
  public final ImageButton btnVolume;

  @NonNull
  public final RelativeLayout layoutControlsVideo;

  @NonNull
  public final FrameLayout mediaPlayer;

  /**
   * thumbnail is a ZoomImageView from the otaliastudios zoom library rather than a plain
   * ImageView, so zoom and pan calls are available on it.
   */
  @NonNull
  public final ZoomImageView thumbnail;

  private CardGalleryPagerBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnPlay,
      @NonNull TextView btnPlayVideo, @NonNull ImageButton btnVolume,
      @NonNull RelativeLayout layoutControlsVideo, @NonNull FrameLayout mediaPlayer,
      @NonNull ZoomImageView thumbnail) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnPlayVideo = btnPlayVideo;
    this.btnVolume = btnVolume;
    this.layoutControlsVideo = layoutControlsVideo;
    this.mediaPlayer = mediaPlayer;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardGalleryPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardGalleryPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams while attachToRoot is false, so inflate returns this
    // layout's root, which bind searches. A true attachToParent with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.card_gallery_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardGalleryPagerBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    // Each null lookup breaks out with id left on the missing view. Reaching the return inside the
    // block means all six were found.
    missingId: {
      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnPlayVideo;
      TextView btnPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVideo == null) {
        break missingId;
      }

      id = R.id.btnVolume;
      ImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnVolume == null) {
        break missingId;
      }

      id = R.id.layoutControlsVideo;
      RelativeLayout layoutControlsVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutControlsVideo == null) {
        break missingId;
      }

      id = R.id.mediaPlayer;
      FrameLayout mediaPlayer = ViewBindings.findChildViewById(rootView, id);
      if (mediaPlayer == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      // If the view under this id is not a ZoomImageView, the assignment fails with
      // ClassCastException rather than the missing-view error.
      ZoomImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all children are found.
      return new CardGalleryPagerBinding((FrameLayout) rootView, btnPlay, btnPlayVideo, btnVolume,
          layoutControlsVideo, mediaPlayer, thumbnail);
    }
    // Reached only through a break. getResourceName turns the int id into a name such as
    // app.iso.gk:id/btnVolume for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
