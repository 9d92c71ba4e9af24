/*
 * Holds typed references to the views of the card_media_list layout, so callers reach its frame
 * root and twelve child views without repeated lookups. Either inflate overload builds the view
 * tree and hands its root to bind. bind resolves each child by id in a fixed order, then passes
 * them all to the private constructor. bind can also wrap a tree that was inflated elsewhere. Once
 * built, the references are final and never re-resolved, so they stay tied to the one tree that
 * bind received.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardMediaListBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  @NonNull
  public final ImageView iconFavorite;

  /**
   * Typed as a plain View, so only View methods such as visibility are available without a cast.
   */
  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  @NonNull
  public final ImageView play;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView txtDetails;

  @NonNull
  public final TextView txtLocation;

  @NonNull
  public final TextView txtName;

  /**
   * Private, so instances come only from bind, which has already proved every argument non-null;
   * the constructor itself does no checking.
   */
  private CardMediaListBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull ImageView iconFavorite,
      @NonNull View newBadge, @NonNull ImageView pinBadge, @NonNull ImageView play,
      @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull ImageView thumbnail, @NonNull TextView txtDetails,
      @NonNull TextView txtLocation, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.iconFavorite = iconFavorite;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.play = play;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
    this.txtDetails = txtDetails;
    this.txtLocation = txtLocation;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardMediaListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_* attributes get no parent to build layout parameters
    // from. Use the three-argument form when the card goes into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardMediaListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true LayoutInflater would return parent
    // instead of the card root, and bind needs the card root. The parent is still passed so the
    // root's layout parameters are built for that container.
    View root = inflater.inflate(R.layout.card_media_list, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a FrameLayout and that holds all twelve ids; the cast at the
   * end throws ClassCastException for any other root type.
   */
  @NonNull
  public static CardMediaListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order of these lookups decides which id is reported: if both thumbnail and txtName are
      // absent, the search stops at thumbnail.
      id = R.id.btnExpandMedia;
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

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

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.txtDetails;
      TextView txtDetails = ViewBindings.findChildViewById(rootView, id);
      if (txtDetails == null) {
        break missingId;
      }

      id = R.id.txtLocation;
      TextView txtLocation = ViewBindings.findChildViewById(rootView, id);
      if (txtLocation == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded, so every field is non-null.
      return new CardMediaListBinding((FrameLayout) rootView, btnExpandMedia, iconFavorite,
          newBadge, pinBadge, play, sdBadge, selectionCircle, selectionOverlay, thumbnail,
          txtDetails, txtLocation, txtName);
    }
    // getResourceName gives the id's full package:type/entry name, which goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
