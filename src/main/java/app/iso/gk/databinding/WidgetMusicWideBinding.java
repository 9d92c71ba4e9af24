/*
 * Binds the widget_music_wide layout to typed fields for album, song, status and title text, the
 * artwork image, previous, play and next image buttons, and a refresh button. inflate creates the
 * tree and hands it to bind. bind checks nine child IDs one at a time and gives up at the first
 * gap. When all are present, bind builds the binding, with the LinearLayout root stored both as
 * rootView and as widgetRoot.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class WidgetMusicWideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetAlbum;

  @NonNull
  public final ImageView widgetArtwork;

  @NonNull
  public final ImageButton widgetNext;

  @NonNull
  public final ImageButton widgetPlay;

  @NonNull
  public final ImageButton widgetPrevious;

  @NonNull
  public final Button widgetRefresh;

  /**
   * Not looked up; bind stores the cast root here, so it always equals rootView.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetSong;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  /**
   * Argument order must match the call in bind, since several parameters share a type and a swap
   * would still compile.
   */
  private WidgetMusicWideBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetAlbum,
      @NonNull ImageView widgetArtwork, @NonNull ImageButton widgetNext,
      @NonNull ImageButton widgetPlay, @NonNull ImageButton widgetPrevious,
      @NonNull Button widgetRefresh, @NonNull LinearLayout widgetRoot, @NonNull TextView widgetSong,
      @NonNull TextView widgetStatus, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetAlbum = widgetAlbum;
    this.widgetArtwork = widgetArtwork;
    this.widgetNext = widgetNext;
    this.widgetPlay = widgetPlay;
    this.widgetPrevious = widgetPrevious;
    this.widgetRefresh = widgetRefresh;
    this.widgetRoot = widgetRoot;
    this.widgetSong = widgetSong;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMusicWideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMusicWideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout root here, because attach is false. Attaching is left to the
    // explicit addView below.
    View root = inflater.inflate(R.layout.widget_music_wide, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMusicWideBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    // Lookups run in this fixed order, and the first null breaks to the throw with id naming it.
    // For example, with widgetAlbum, widgetArtwork, widgetNext, widgetPlay and widgetPrevious
    // found but widgetRefresh missing, id is R.id.widgetRefresh, and the root cast and later
    // lookups never run.
    missingId: {
      id = R.id.widgetAlbum;
      TextView widgetAlbum = ViewBindings.findChildViewById(rootView, id);
      if (widgetAlbum == null) {
        break missingId;
      }

      id = R.id.widgetArtwork;
      ImageView widgetArtwork = ViewBindings.findChildViewById(rootView, id);
      if (widgetArtwork == null) {
        break missingId;
      }

      id = R.id.widgetNext;
      ImageButton widgetNext = ViewBindings.findChildViewById(rootView, id);
      if (widgetNext == null) {
        break missingId;
      }

      id = R.id.widgetPlay;
      ImageButton widgetPlay = ViewBindings.findChildViewById(rootView, id);
      if (widgetPlay == null) {
        break missingId;
      }

      id = R.id.widgetPrevious;
      ImageButton widgetPrevious = ViewBindings.findChildViewById(rootView, id);
      if (widgetPrevious == null) {
        break missingId;
      }

      id = R.id.widgetRefresh;
      Button widgetRefresh = ViewBindings.findChildViewById(rootView, id);
      if (widgetRefresh == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so id keeps R.id.widgetRefresh. A root of the
      // wrong type throws ClassCastException, not the missing-view message.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widgetSong;
      TextView widgetSong = ViewBindings.findChildViewById(rootView, id);
      if (widgetSong == null) {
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

      // Runs only when all nine children were found.
      return new WidgetMusicWideBinding((LinearLayout) rootView, widgetAlbum, widgetArtwork,
          widgetNext, widgetPlay, widgetPrevious, widgetRefresh, widgetRoot, widgetSong,
          widgetStatus, widgetTitle);
    }
    // Reports only the first missing view, named through its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
