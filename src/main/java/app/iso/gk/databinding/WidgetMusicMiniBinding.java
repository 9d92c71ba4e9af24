/*
 * Binds the widget_music_mini layout and exposes the same ten public views as the full music
 * binding: text for album, song, status and title, an artwork image, three playback image buttons
 * and a refresh button. Each inflate path finishes in bind. bind searches for nine children by ID
 * in a fixed order, throws naming the first one missing, and otherwise wraps them with the
 * LinearLayout root.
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

public final class WidgetMusicMiniBinding implements ViewBinding {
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
   * Holds the root LinearLayout itself, identical to what getRoot returns.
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
   * Private, so instances come only from bind, which passes only non-null, already-found views.
   */
  private WidgetMusicMiniBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetAlbum,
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
  public static WidgetMusicMiniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMusicMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false yields the widget_music_mini root itself, which bind needs to
    // search; parent only shapes its layout params.
    View root = inflater.inflate(R.layout.widget_music_mini, parent, false);
    // A null parent here with attachToParent true fails on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMusicMiniBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    // Each failed check breaks out of this block to the throw, with id still holding the failed
    // ID. For example, if only widgetSong is absent, the six earlier lookups and the root cast
    // pass, id is R.id.widgetSong, and widgetStatus and widgetTitle are never looked up.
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

      // This cast assigns no id. A root of another type throws ClassCastException here rather than
      // the missing-view exception.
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

      // Reached only when all nine lookups returned non-null views.
      return new WidgetMusicMiniBinding((LinearLayout) rootView, widgetAlbum, widgetArtwork,
          widgetNext, widgetPlay, widgetPrevious, widgetRefresh, widgetRoot, widgetSong,
          widgetStatus, widgetTitle);
    }
    // Converts the failing numeric ID into its resource name so the exception message identifies
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
