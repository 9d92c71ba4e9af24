/*
 * Binds the widget_music layout to typed fields: album, song, status and title text, an artwork
 * image, previous, play and next image buttons, and a refresh button. Both inflate overloads end
 * in bind. bind resolves nine children by ID, stops at the first one absent, and only then
 * constructs the binding. widgetRoot and rootView are the same LinearLayout. The mini and wide
 * bindings share this field set and lookup order and differ only in the layout they inflate.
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

public final class WidgetMusicBinding implements ViewBinding {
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

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetSong;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  /**
   * Parameters follow field order, with widgetRoot between widgetRefresh and widgetSong, matching
   * the argument list that bind passes.
   */
  private WidgetMusicBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetAlbum,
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
  public static WidgetMusicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent for layout params but not attached, so root is the
    // widget_music root, not the parent.
    View root = inflater.inflate(R.layout.widget_music, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMusicBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    // A break from any check below skips the return and reaches the throw with id set to the ID
    // that just failed. For example, with widgetAlbum, widgetArtwork and widgetNext present but
    // widgetPlay absent, the exception names widgetPlay, and widgetPrevious onward are never
    // searched.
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

      // There is no lookup and no id assignment here. A root that is not a LinearLayout throws
      // ClassCastException at this point, once the first six lookups have passed.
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

      return new WidgetMusicBinding((LinearLayout) rootView, widgetAlbum, widgetArtwork, widgetNext,
          widgetPlay, widgetPrevious, widgetRefresh, widgetRoot, widgetSong, widgetStatus,
          widgetTitle);
    }
    // getResourceName turns the numeric id left by the failed lookup into the resource name used
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
