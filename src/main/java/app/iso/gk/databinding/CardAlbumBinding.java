/*
 * Holds typed references to the views of the card_album layout so callers can reach them without
 * repeated lookups. Both inflate overloads end in bind, and a caller that already has an inflated
 * root can call bind directly. bind finds each required child by id and wraps the four included
 * layout1 to layout4 views in LayoutImgAlbumGridBinding objects. Only then does it call the
 * private constructor, so every directly looked-up view in a returned instance is non-null. If any
 * view is missing, binding stops with a NullPointerException that names the resource.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.card.MaterialCardView;

@SuppressWarnings("all")
public final class CardAlbumBinding implements ViewBinding {
  /**
   * The top-level LinearLayout of the layout. bind casts the root it is given to this type, and
   * getRoot hands it back unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView albumCover;

  @NonNull
  public final LinearLayout albumInfoPanel;

  @NonNull
  public final GridLayout albumPreviewGrid;

  @NonNull
  public final ImageButton btnExpandMedia;

  @NonNull
  public final ImageView favoriteBadge;

  @NonNull
  public final ImageView iconPhotoCount;

  @NonNull
  public final ImageView iconVideoCount;

  /**
   * layout1 to layout4 hold bindings for included sub-layouts rather than raw views. bind builds
   * each one from the view it finds under the matching id.
   */
  @NonNull
  public final LayoutImgAlbumGridBinding layout1;

  @NonNull
  public final LayoutImgAlbumGridBinding layout2;

  @NonNull
  public final LayoutImgAlbumGridBinding layout3;

  @NonNull
  public final LayoutImgAlbumGridBinding layout4;

  @NonNull
  public final LinearLayout layoutAlbumCounts;

  @NonNull
  public final ImageButton musicAlbumPlay;

  /**
   * newBadge is typed as a plain View, so callers get only View members on it unless they cast.
   */
  @NonNull
  public final View newBadge;

  @NonNull
  public final ImageView pinBadge;

  @NonNull
  public final ImageView sdBadge;

  @NonNull
  public final ImageView selectionCircle;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtNrItems;

  @NonNull
  public final TextView txtPhotoCount;

  @NonNull
  public final TextView txtVideoCount;

  /**
   * The constructor is private, so instances come only from bind, after each looked-up argument
   * has been null-checked. It stores each reference as given.
   */
  private CardAlbumBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView albumCover,
      @NonNull LinearLayout albumInfoPanel, @NonNull GridLayout albumPreviewGrid,
      @NonNull ImageButton btnExpandMedia, @NonNull ImageView favoriteBadge,
      @NonNull ImageView iconPhotoCount, @NonNull ImageView iconVideoCount,
      @NonNull LayoutImgAlbumGridBinding layout1, @NonNull LayoutImgAlbumGridBinding layout2,
      @NonNull LayoutImgAlbumGridBinding layout3, @NonNull LayoutImgAlbumGridBinding layout4,
      @NonNull LinearLayout layoutAlbumCounts, @NonNull ImageButton musicAlbumPlay,
      @NonNull View newBadge, @NonNull ImageView pinBadge, @NonNull ImageView sdBadge,
      @NonNull ImageView selectionCircle, @NonNull TextView txtName, @NonNull TextView txtNrItems,
      @NonNull TextView txtPhotoCount, @NonNull TextView txtVideoCount) {
    this.rootView = rootView;
    this.albumCover = albumCover;
    this.albumInfoPanel = albumInfoPanel;
    this.albumPreviewGrid = albumPreviewGrid;
    this.btnExpandMedia = btnExpandMedia;
    this.favoriteBadge = favoriteBadge;
    this.iconPhotoCount = iconPhotoCount;
    this.iconVideoCount = iconVideoCount;
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.layout3 = layout3;
    this.layout4 = layout4;
    this.layoutAlbumCounts = layoutAlbumCounts;
    this.musicAlbumPlay = musicAlbumPlay;
    this.newBadge = newBadge;
    this.pinBadge = pinBadge;
    this.sdBadge = sdBadge;
    this.selectionCircle = selectionCircle;
    this.txtName = txtName;
    this.txtNrItems = txtNrItems;
    this.txtPhotoCount = txtPhotoCount;
    this.txtVideoCount = txtVideoCount;
  }

  /**
   * Returns the same LinearLayout that was passed to bind. The return type is narrower than the
   * View the ViewBinding interface declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes have no container to build
    // LayoutParams from, and nothing is attached. The caller must add getRoot to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build LayoutParams for the root from its layout_
    // attributes. attachToRoot stays false so that inflate returns the card root rather than the
    // parent, because the root is what bind must search.
    View root = inflater.inflate(R.layout.card_album, parent, false);
    // Attaching is done here by hand instead. If attachToParent is true and parent is null,
    // addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing view throws even though the root has already been
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static CardAlbumBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    // Each lookup that returns null breaks out of this labeled block with id still holding that
    // view's id. The block ends in a return, so the code after it runs only on a break. Lookups
    // run in field order, so the first missing id in that order is the one reported.
    missingId: {
      id = R.id.albumCover;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when no view has the id. The result is assigned to the declared type, so a view of another
      // class under this id fails with ClassCastException.
      MaterialCardView albumCover = ViewBindings.findChildViewById(rootView, id);
      if (albumCover == null) {
        break missingId;
      }

      id = R.id.albumInfoPanel;
      LinearLayout albumInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (albumInfoPanel == null) {
        break missingId;
      }

      id = R.id.albumPreviewGrid;
      GridLayout albumPreviewGrid = ViewBindings.findChildViewById(rootView, id);
      if (albumPreviewGrid == null) {
        break missingId;
      }

      id = R.id.btnExpandMedia;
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

      id = R.id.layout1;
      View layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }
      // The included layout's root is wrapped by LayoutImgAlbumGridBinding.bind straight after it
      // is found, ready for the constructor. layout2 to layout4 repeat this step.
      LayoutImgAlbumGridBinding binding_layout1 = LayoutImgAlbumGridBinding.bind(layout1);

      id = R.id.layout2;
      View layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }
      LayoutImgAlbumGridBinding binding_layout2 = LayoutImgAlbumGridBinding.bind(layout2);

      id = R.id.layout3;
      View layout3 = ViewBindings.findChildViewById(rootView, id);
      if (layout3 == null) {
        break missingId;
      }
      LayoutImgAlbumGridBinding binding_layout3 = LayoutImgAlbumGridBinding.bind(layout3);

      id = R.id.layout4;
      View layout4 = ViewBindings.findChildViewById(rootView, id);
      if (layout4 == null) {
        break missingId;
      }
      LayoutImgAlbumGridBinding binding_layout4 = LayoutImgAlbumGridBinding.bind(layout4);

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

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtNrItems;
      TextView txtNrItems = ViewBindings.findChildViewById(rootView, id);
      if (txtNrItems == null) {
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

      // The root cast runs only after all children are found, so a root that is not a LinearLayout
      // throws ClassCastException instead of the missing-view error.
      return new CardAlbumBinding((LinearLayout) rootView, albumCover, albumInfoPanel,
          albumPreviewGrid, btnExpandMedia, favoriteBadge, iconPhotoCount, iconVideoCount,
          binding_layout1, binding_layout2, binding_layout3, binding_layout4, layoutAlbumCounts,
          musicAlbumPlay, newBadge, pinBadge, sdBadge, selectionCircle, txtName, txtNrItems,
          txtPhotoCount, txtVideoCount);
    }
    // getResourceName turns the numeric id into a package:type/name string, for example
    // app.iso.gk:id/txtName, so the message names the view instead of giving a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view raises the same exception type, so only the message tells which view was
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
