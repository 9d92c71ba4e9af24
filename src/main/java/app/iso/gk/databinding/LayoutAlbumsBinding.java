/*
 * Binds the albums screen layout. It inflates R.layout.layout_albums or takes a root that is
 * already inflated, finds each of its twenty-four required children by id, and exposes them as
 * public final fields beside the root CoordinatorLayout. Both inflate overloads end in bind, and
 * bind is the only caller of the private constructor, so every instance holds a non-null reference
 * in each field. A missing id stops binding with a NullPointerException that names that resource.
 * The empty-state area is wrapped in its own nested LayoutNoDataBinding rather than held as a bare
 * view.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.MediaFastScrollView;
import app.iso.gk.ui.custom.RecyclerViewScale;
import app.iso.gk.utils.BackAwareSearchView;
import app.iso.gk.utils.GalleryHeaderLayout;
import app.iso.gk.utils.HeaderActionsRow;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class LayoutAlbumsBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, whose return type is narrowed to CoordinatorLayout
   * so callers can use coordinator-specific APIs without a cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageButton btnCancelMove;

  @NonNull
  public final ImageButton btnCreateAlbum;

  @NonNull
  public final ImageButton btnHeaderLibrary;

  @NonNull
  public final MaterialButton btnMediaAccess;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final ImageButton btnSystemFolderPicker;

  @NonNull
  public final GalleryHeaderLayout collapsingToolbar;

  @NonNull
  public final BackAwareSearchView headerSearchView;

  @NonNull
  public final ImageView imgHeaderMusic;

  @NonNull
  public final LinearLayout layoutHeaderMediaCounts;

  @NonNull
  public final LinearLayout layoutHeaderMusic;

  @NonNull
  public final LinearLayout layoutHeaderPhotos;

  @NonNull
  public final HeaderActionsRow layoutHeaderSearch;

  @NonNull
  public final LinearLayout layoutHeaderVideos;

  /**
   * Unlike the other fields this holds a nested binding built from the included view, not the view
   * itself, so the included layout's children are reached through it.
   */
  @NonNull
  public final LayoutNoDataBinding layoutNoData;

  @NonNull
  public final MediaFastScrollView mediaFastScroll;

  @NonNull
  public final RecyclerViewScale recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtHeaderMusicCount;

  @NonNull
  public final TextView txtHeaderPhotoCount;

  @NonNull
  public final TextView txtHeaderVideoCount;

  /**
   * Private so that instances only come from bind, which has already null-checked every argument;
   * the constructor only stores references and does no validation of its own.
   */
  private LayoutAlbumsBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull ImageButton btnCancelMove, @NonNull ImageButton btnCreateAlbum,
      @NonNull ImageButton btnHeaderLibrary, @NonNull MaterialButton btnMediaAccess,
      @NonNull ImageButton btnMenu, @NonNull ImageButton btnSearch,
      @NonNull ImageButton btnSystemFolderPicker, @NonNull GalleryHeaderLayout collapsingToolbar,
      @NonNull BackAwareSearchView headerSearchView, @NonNull ImageView imgHeaderMusic,
      @NonNull LinearLayout layoutHeaderMediaCounts, @NonNull LinearLayout layoutHeaderMusic,
      @NonNull LinearLayout layoutHeaderPhotos, @NonNull HeaderActionsRow layoutHeaderSearch,
      @NonNull LinearLayout layoutHeaderVideos, @NonNull LayoutNoDataBinding layoutNoData,
      @NonNull MediaFastScrollView mediaFastScroll, @NonNull RecyclerViewScale recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar,
      @NonNull TextView txtHeaderMusicCount, @NonNull TextView txtHeaderPhotoCount,
      @NonNull TextView txtHeaderVideoCount) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnCancelMove = btnCancelMove;
    this.btnCreateAlbum = btnCreateAlbum;
    this.btnHeaderLibrary = btnHeaderLibrary;
    this.btnMediaAccess = btnMediaAccess;
    this.btnMenu = btnMenu;
    this.btnSearch = btnSearch;
    this.btnSystemFolderPicker = btnSystemFolderPicker;
    this.collapsingToolbar = collapsingToolbar;
    this.headerSearchView = headerSearchView;
    this.imgHeaderMusic = imgHeaderMusic;
    this.layoutHeaderMediaCounts = layoutHeaderMediaCounts;
    this.layoutHeaderMusic = layoutHeaderMusic;
    this.layoutHeaderPhotos = layoutHeaderPhotos;
    this.layoutHeaderSearch = layoutHeaderSearch;
    this.layoutHeaderVideos = layoutHeaderVideos;
    this.layoutNoData = layoutNoData;
    this.mediaFastScroll = mediaFastScroll;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.txtHeaderMusicCount = txtHeaderMusicCount;
    this.txtHeaderPhotoCount = txtHeaderPhotoCount;
    this.txtHeaderVideoCount = txtHeaderVideoCount;
  }

  /**
   * Fulfils ViewBinding.getRoot with a covariant CoordinatorLayout return type instead of plain
   * View.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is left
   * unattached for the caller to place.
   */
  @NonNull
  public static LayoutAlbumsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach, so parent only supplies layout params; attachment, when
   * asked for, is a separate addView, which means attachToParent true with a null parent throws.
   * Either path hands the root to bind, so a missing view fails here as well.
   */
  @NonNull
  public static LayoutAlbumsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_albums, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks and collects the children of an existing root. The labeled block missingId lets any
   * failed lookup jump straight to the error code below while id still holds the failing id; only
   * a run where every lookup succeeds reaches the return.
   */
  @NonNull
  public static LayoutAlbumsBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it names exactly the view that was not found; for
    // example, if the first six lookups succeed and btnSearch is absent, id is R.id.btnSearch when
    // the error is built.
    int id;
    missingId: {
      id = R.id.appBar;
      // findChildViewById searches the descendants of rootView. The checks run in field order, so
      // when several ids are absent only the first one is reported.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnCancelMove;
      ImageButton btnCancelMove = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelMove == null) {
        break missingId;
      }

      id = R.id.btnCreateAlbum;
      ImageButton btnCreateAlbum = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateAlbum == null) {
        break missingId;
      }

      id = R.id.btnHeaderLibrary;
      ImageButton btnHeaderLibrary = ViewBindings.findChildViewById(rootView, id);
      if (btnHeaderLibrary == null) {
        break missingId;
      }

      id = R.id.btnMediaAccess;
      MaterialButton btnMediaAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnMediaAccess == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSystemFolderPicker;
      ImageButton btnSystemFolderPicker = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemFolderPicker == null) {
        break missingId;
      }

      id = R.id.collapsingToolbar;
      GalleryHeaderLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.headerSearchView;
      BackAwareSearchView headerSearchView = ViewBindings.findChildViewById(rootView, id);
      if (headerSearchView == null) {
        break missingId;
      }

      id = R.id.imgHeaderMusic;
      ImageView imgHeaderMusic = ViewBindings.findChildViewById(rootView, id);
      if (imgHeaderMusic == null) {
        break missingId;
      }

      id = R.id.layoutHeaderMediaCounts;
      LinearLayout layoutHeaderMediaCounts = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderMediaCounts == null) {
        break missingId;
      }

      id = R.id.layoutHeaderMusic;
      LinearLayout layoutHeaderMusic = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderMusic == null) {
        break missingId;
      }

      id = R.id.layoutHeaderPhotos;
      LinearLayout layoutHeaderPhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderPhotos == null) {
        break missingId;
      }

      id = R.id.layoutHeaderSearch;
      HeaderActionsRow layoutHeaderSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderSearch == null) {
        break missingId;
      }

      id = R.id.layoutHeaderVideos;
      LinearLayout layoutHeaderVideos = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderVideos == null) {
        break missingId;
      }

      id = R.id.layoutNoData;
      // Looked up as a plain View because it is the root of an included layout; a null result
      // still breaks out here like any other missing view.
      View layoutNoData = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoData == null) {
        break missingId;
      }
      // Hands the included layout's children to LayoutNoDataBinding.bind; any failure there
      // surfaces before the remaining lookups below run.
      LayoutNoDataBinding binding_layoutNoData = LayoutNoDataBinding.bind(layoutNoData);

      id = R.id.mediaFastScroll;
      MediaFastScrollView mediaFastScroll = ViewBindings.findChildViewById(rootView, id);
      if (mediaFastScroll == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerViewScale recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtHeaderMusicCount;
      TextView txtHeaderMusicCount = ViewBindings.findChildViewById(rootView, id);
      if (txtHeaderMusicCount == null) {
        break missingId;
      }

      id = R.id.txtHeaderPhotoCount;
      TextView txtHeaderPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (txtHeaderPhotoCount == null) {
        break missingId;
      }

      id = R.id.txtHeaderVideoCount;
      TextView txtHeaderVideoCount = ViewBindings.findChildViewById(rootView, id);
      if (txtHeaderVideoCount == null) {
        break missingId;
      }

      // The cast requires the root to be a CoordinatorLayout; a root of another type fails here
      // with a ClassCastException, and only after all twenty-four lookups have passed.
      return new LayoutAlbumsBinding((CoordinatorLayout) rootView, appBar, btnCancelMove,
          btnCreateAlbum, btnHeaderLibrary, btnMediaAccess, btnMenu, btnSearch,
          btnSystemFolderPicker, collapsingToolbar, headerSearchView, imgHeaderMusic,
          layoutHeaderMediaCounts, layoutHeaderMusic, layoutHeaderPhotos, layoutHeaderSearch,
          layoutHeaderVideos, binding_layoutNoData, mediaFastScroll, recyclerView, swipeRefresh,
          toolbar, txtHeaderMusicCount, txtHeaderPhotoCount, txtHeaderVideoCount);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name, so the message shows which view is absent rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps the @NonNull contract of bind and of every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
