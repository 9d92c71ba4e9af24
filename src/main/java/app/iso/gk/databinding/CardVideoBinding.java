/*
 * Holds typed references into the card_video layout, whose root is a SquareMediaLayout with a
 * thumbnail, play button, duration text, badges and selection views. inflate creates the tree and
 * passes the root to bind. bind looks up ten children by id and throws on the first one missing;
 * otherwise it builds the binding. As in the photo card, the root is stored both as rootView and
 * as the public card field.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.SquareMediaLayout;

public final class CardVideoBinding implements ViewBinding {
  @NonNull
  private final SquareMediaLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  /**
   * The root itself, obtained by a cast in bind rather than by id lookup.
   */
  @NonNull
  public final SquareMediaLayout card;

  @NonNull
  public final ImageView iconFavorite;

  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  /**
   * Typed as ImageButton here, while the list card types the same id as ImageView.
   * findChildViewById's result is cast to the variable type, so a plain ImageView under this id
   * would fail with ClassCastException.
   */
  @NonNull
  public final ImageButton play;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView txtDuration;

  private CardVideoBinding(@NonNull SquareMediaLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull SquareMediaLayout card,
      @NonNull ImageView iconFavorite, @NonNull View newBadge, @NonNull ImageView pinBadge,
      @NonNull ImageButton play, @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull ImageView thumbnail, @NonNull TextView txtDuration) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.card = card;
    this.iconFavorite = iconFavorite;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.play = play;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
    this.txtDuration = txtDuration;
  }

  @Override
  @NonNull
  public SquareMediaLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the card root, which bind needs; attaching is done by addView
    // below and requires a non-null parent.
    View root = inflater.inflate(R.layout.card_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      // Cast placed after the first lookup: a missing btnExpandMedia is reported first, otherwise
      // a root of another type throws ClassCastException here.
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

      // Checked fifth, so if both play and txtDuration are missing the error names play.
      id = R.id.play;
      ImageButton play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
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

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.txtDuration;
      TextView txtDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtDuration == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; rootView and card receive the same object.
      return new CardVideoBinding((SquareMediaLayout) rootView, btnExpandMedia, card, iconFavorite,
          newBadge, pinBadge, play, sdBadge, selectionCircle, selectionOverlay, thumbnail,
          txtDuration);
    }
    // id holds the first failed lookup, and its resource name forms the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
