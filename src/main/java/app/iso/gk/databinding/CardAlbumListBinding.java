/*
 * Gives typed access to the views of the card_album_list layout, a FrameLayout-rooted row with
 * counts, badges, selection marks and music row buttons. Callers get an instance either from
 * inflate, which inflates the layout and forwards its root to bind, or by calling bind on a root
 * they inflated themselves. bind looks up each child by id in a fixed order and builds the
 * instance only once all lookups succeed. All fields are final and set once, so a binding always
 * refers to the one view tree it was created from.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

@SuppressWarnings("all")
public final class CardAlbumListBinding implements ViewBinding {
  /**
   * The FrameLayout at the top of the layout. The public fields are all descendants found beneath
   * it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnExpandMedia;

  @NonNull
  public final ImageView favoriteBadge;

  @NonNull
  public final ImageView iconPhotoCount;

  @NonNull
  public final ImageView iconVideoCount;

  @NonNull
  public final LinearLayout layoutAlbumCounts;

  @NonNull
  public final ImageButton musicAlbumPlay;

  /**
   * musicRowActions is the LinearLayout container, and musicTrackFavorite, musicTrackMore and
   * musicTrackPin are separate fields. Callers can therefore toggle the whole group or single
   * buttons.
   */
  @NonNull
  public final LinearLayout musicRowActions;

  @NonNull
  public final ImageButton musicTrackFavorite;

  @NonNull
  public final ImageButton musicTrackMore;

  @NonNull
  public final ImageButton musicTrackPin;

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

  /**
   * selectionOverlay and newBadge are kept as plain View, so only View members are usable on them
   * without a cast.
   */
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

  @NonNull
  public final TextView txtPhotoCount;

  @NonNull
  public final TextView txtVideoCount;

  /**
   * The constructor is private, so only bind can create a binding, and it does so only after every
   * lookup returned non-null. Arguments are stored in the order received.
   */
  private CardAlbumListBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnExpandMedia, @NonNull ImageView favoriteBadge,
      @NonNull ImageView iconPhotoCount, @NonNull ImageView iconVideoCount,
      @NonNull LinearLayout layoutAlbumCounts, @NonNull ImageButton musicAlbumPlay,
      @NonNull LinearLayout musicRowActions, @NonNull ImageButton musicTrackFavorite,
      @NonNull ImageButton musicTrackMore, @NonNull ImageButton musicTrackPin,
      @NonNull View newBadge, @NonNull ImageView pinBadge, @NonNull ImageView play,
      @NonNull ImageView sdBadge, @NonNull ImageView selectionCircle,
      @NonNull View selectionOverlay, @NonNull ImageView thumbnail, @NonNull TextView txtDetails,
      @NonNull TextView txtLocation, @NonNull TextView txtName, @NonNull TextView txtPhotoCount,
      @NonNull TextView txtVideoCount) {
    this.rootView = rootView;
    this.btnExpandMedia = btnExpandMedia;
    this.favoriteBadge = favoriteBadge;
    this.iconPhotoCount = iconPhotoCount;
    this.iconVideoCount = iconVideoCount;
    this.layoutAlbumCounts = layoutAlbumCounts;
    this.musicAlbumPlay = musicAlbumPlay;
    this.musicRowActions = musicRowActions;
    this.musicTrackFavorite = musicTrackFavorite;
    this.musicTrackMore = musicTrackMore;
    this.musicTrackPin = musicTrackPin;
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
    this.txtPhotoCount = txtPhotoCount;
    this.txtVideoCount = txtVideoCount;
  }

  /**
   * Returns the FrameLayout given to bind. It is the same object each time, never a new view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardAlbumListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not turned into LayoutParams and the
    // view is left detached. The caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardAlbumListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams for the root while attachToRoot is false. This makes
    // inflate return the row root itself rather than the parent, which bind needs in order to
    // search the right tree.
    View root = inflater.inflate(R.layout.card_album_list, parent, false);
    // Manual attach: if attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws with the root already inside the
    // parent.
    return bind(root);
  }

  @NonNull
  public static CardAlbumListBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    // Any null lookup breaks out of the labeled block, leaving id set to the view that was not
    // found. The return at the end of the block means the code below it only runs after such a
    // break. btnExpandMedia is checked first and txtVideoCount last, so when several views are
    // missing the earliest in this order is named.
    missingId: {
      id = R.id.btnExpandMedia;
      // findChildViewById searches below the root and returns null if no descendant has the id. A
      // view of an unexpected class under the id fails with ClassCastException on assignment.
      ImageButton btnExpandMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMedia == null) {
        break missingId;
      }

      id = R.id.favoriteBadge;
      ImageView favoriteBadge = ViewBindings.findChildViewById(rootView, id);
      if (favoriteBadge == null) {
        break missingId;
      }

      id = R.id.iconPhotoCount;
      ImageView iconPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (iconPhotoCount == null) {
        break missingId;
      }

      id = R.id.iconVideoCount;
      ImageView iconVideoCount = ViewBindings.findChildViewById(rootView, id);
      if (iconVideoCount == null) {
        break missingId;
      }

      id = R.id.layoutAlbumCounts;
      LinearLayout layoutAlbumCounts = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlbumCounts == null) {
        break missingId;
      }

      id = R.id.musicAlbumPlay;
      ImageButton musicAlbumPlay = ViewBindings.findChildViewById(rootView, id);
      if (musicAlbumPlay == null) {
        break missingId;
      }

      id = R.id.musicRowActions;
      LinearLayout musicRowActions = ViewBindings.findChildViewById(rootView, id);
      if (musicRowActions == null) {
        break missingId;
      }

      id = R.id.musicTrackFavorite;
      ImageButton musicTrackFavorite = ViewBindings.findChildViewById(rootView, id);
      if (musicTrackFavorite == null) {
        break missingId;
      }

      id = R.id.musicTrackMore;
      ImageButton musicTrackMore = ViewBindings.findChildViewById(rootView, id);
      if (musicTrackMore == null) {
        break missingId;
      }

      id = R.id.musicTrackPin;
      ImageButton musicTrackPin = ViewBindings.findChildViewById(rootView, id);
      if (musicTrackPin == null) {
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

      id = R.id.txtPhotoCount;
      TextView txtPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPhotoCount == null) {
        break missingId;
      }

      id = R.id.txtVideoCount;
      TextView txtVideoCount = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoCount == null) {
        break missingId;
      }

      // The FrameLayout cast comes after all lookups, so a root of another ViewGroup type with all
      // children present throws ClassCastException here.
      return new CardAlbumListBinding((FrameLayout) rootView, btnExpandMedia, favoriteBadge,
          iconPhotoCount, iconVideoCount, layoutAlbumCounts, musicAlbumPlay, musicRowActions,
          musicTrackFavorite, musicTrackMore, musicTrackPin, newBadge, pinBadge, play, sdBadge,
          selectionCircle, selectionOverlay, thumbnail, txtDetails, txtLocation, txtName,
          txtPhotoCount, txtVideoCount);
    }
    // getResourceName maps the int id to a package:type/name string, for example
    // app.iso.gk:id/thumbnail, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
