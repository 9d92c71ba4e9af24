/*
 * Binds a controller layout whose FrameLayout root holds a volume button, a play-pause button,
 * position and duration texts, and a media3 DefaultTimeBar. inflate creates the tree from
 * R.layout.player_controller_layout and passes it to bind. bind looks up the five children in turn
 * and throws, naming the first id it cannot find, before building the binding.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class PlayerControllerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnVolumeControl;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final DefaultTimeBar exoProgress;

  /**
   * Refers to the same object as rootView, because bind assigns the root here instead of searching
   * for it.
   */
  @NonNull
  public final FrameLayout playerControlsBackground;

  private PlayerControllerLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnVolumeControl, @NonNull TextView exoDuration,
      @NonNull ImageButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull DefaultTimeBar exoProgress, @NonNull FrameLayout playerControlsBackground) {
    this.rootView = rootView;
    this.btnVolumeControl = btnVolumeControl;
    this.exoDuration = exoDuration;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.playerControlsBackground = playerControlsBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerControllerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerControllerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next line so that bind receives this layout's own FrameLayout root.
    // When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.player_controller_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerControllerLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    // Five lookups run in a fixed order. The labelled block is left early on the first null, with
    // id holding that view's id for the message below.
    missingId: {
      id = R.id.btnVolumeControl;
      ImageButton btnVolumeControl = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeControl == null) {
        break missingId;
      }

      // Field names are camel case while these ids use underscores; for example, exoDuration is
      // filled from R.id.exo_duration.
      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      // The root is not searched for but cast directly, so this field and getRoot return the same
      // view. A root that is not a FrameLayout fails here with ClassCastException.
      FrameLayout playerControlsBackground = (FrameLayout) rootView;

      return new PlayerControllerLayoutBinding((FrameLayout) rootView, btnVolumeControl,
          exoDuration, exoPlayPause, exoPosition, exoProgress, playerControlsBackground);
    }
    // For example, if exo_progress is absent, the four earlier lookups succeed, id is
    // R.id.exo_progress, and the message ends in that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
