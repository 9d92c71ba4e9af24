/*
 * Holds typed references into the card_photo layout. Its root is a SquareMediaLayout that also
 * carries a thumbnail, badges, selection views and a song block with name and duration text.
 * inflate produces the tree and passes its root to bind. bind looks up eleven children by id,
 * stops at the first absent one, and otherwise constructs the binding. The root appears twice, as
 * rootView behind getRoot and as the public card field, both the same object.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.SquareMediaLayout;

public final class CardPhotoBinding implements ViewBinding {
  @NonNull
  private final SquareMediaLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  /**
   * Same object as rootView; bind fills it by casting the root, not by an id lookup, so it can
   * never be reported missing.
   */
  @NonNull
  public final SquareMediaLayout card;

  @NonNull
  public final ImageView iconFavorite;

  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final LinearLayout songDetails;

  @NonNull
  public final TextView songDuration;

  @NonNull
  public final TextView songName;

  @NonNull
  public final ImageView thumbnail;

  /**
   * Private, so the only way in is through bind, which guarantees all thirteen arguments are
   * non-null.
   */
  private CardPhotoBinding(@NonNull SquareMediaLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull SquareMediaLayout card,
      @NonNull ImageView iconFavorite, @NonNull View newBadge, @NonNull ImageView pinBadge,
      @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull LinearLayout songDetails,
      @NonNull TextView songDuration, @NonNull TextView songName,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.card = card;
    this.iconFavorite = iconFavorite;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.selectionOverlay = selectionOverlay;
    this.songDetails = songDetails;
    this.songDuration = songDuration;
    this.songName = songName;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public SquareMediaLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the SquareMediaLayout root instead of parent; attaching
    // happens separately below and needs a non-null parent.
    View root = inflater.inflate(R.layout.card_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardPhotoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      // Runs after the first lookup. If btnExpandMedia is missing, the missing-view error is
      // thrown before this cast; otherwise a root that is not a SquareMediaLayout throws
      // ClassCastException here.
      SquareMediaLayout card = (SquareMediaLayout) rootView;

      id = R.id.iconFavorite;
      ImageView iconFavorite = ViewBindings.findChildViewById(rootView, id);
      if (iconFavorite == null) {
        break missingId;
      }

      id = R.id.newBadge;
      View newBadge = ViewBindings.findChildViewById(rootView, id);
      if (newBadge == null) {
        break missingId;
      }

      id = R.id.pinBadge;
      ImageView pinBadge = ViewBindings.findChildViewById(rootView, id);
      if (pinBadge == null) {
        break missingId;
      }

      id = R.id.sdBadge;
      ImageView sdBadge = ViewBindings.findChildViewById(rootView, id);
      if (sdBadge == null) {
        break missingId;
      }

      id = R.id.selectionCircle;
      ImageView selectionCircle = ViewBindings.findChildViewById(rootView, id);
      if (selectionCircle == null) {
        break missingId;
      }

      id = R.id.selectionOverlay;
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      // songDetails, songDuration and songName are each required on their own, so a tree with
      // songDetails but no songName still fails, naming songName.
      id = R.id.songDetails;
      LinearLayout songDetails = ViewBindings.findChildViewById(rootView, id);
      if (songDetails == null) {
        break missingId;
      }

      id = R.id.songDuration;
      TextView songDuration = ViewBindings.findChildViewById(rootView, id);
      if (songDuration == null) {
        break missingId;
      }

      id = R.id.songName;
      TextView songName = ViewBindings.findChildViewById(rootView, id);
      if (songName == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      // The root is cast again for rootView; it is the same object already stored in card.
      return new CardPhotoBinding((SquareMediaLayout) rootView, btnExpandMedia, card, iconFavorite,
          newBadge, pinBadge, sdBadge, selectionCircle, selectionOverlay, songDetails, songDuration,
          songName, thumbnail);
    }
    // The message carries the resource name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
