/*
 * Binds the views of the library screen layout to typed fields so callers can reach them without
 * repeated lookups. Either inflate overload loads the layout and hands its root to bind. bind
 * finds each required child by id in a fixed order, builds the nested no-data binding, and passes
 * everything to the private constructor. If a view is missing, the search stops and an exception
 * names that view. The object holds only final references, so it reflects the view tree as found
 * at bind time and never refreshes them.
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

public final class LayoutLibraryBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageButton btnEmptyRecycleBin;

  @NonNull
  public final MaterialButton btnMediaAccess;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final GalleryHeaderLayout collapsingToolbar;

  /**
   * headerSearchView and searchView are two distinct search views found under separate ids; both
   * are required, so both are non-null once bind succeeds.
   */
  @NonNull
  public final BackAwareSearchView headerSearchView;

  @NonNull
  public final ImageView imgHeaderMusic;

  @NonNull
  public final ImageView imgHeaderPhoto;

  @NonNull
  public final ImageView imgHeaderVideo;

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
   * Holds a nested binding rather than a raw view: bind finds the included view by id and wraps it
   * with LayoutNoDataBinding, so its children are reached through this field's own members.
   */
  @NonNull
  public final LayoutNoDataBinding layoutNoData;

  @NonNull
  public final MediaFastScrollView mediaFastScroll;

  @NonNull
  public final RecyclerViewScale recyclerView;

  @NonNull
  public final BackAwareSearchView searchView;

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
   * Only bind can call this private constructor, and only after every lookup returned non-null, so
   * the non-null annotations on all fields hold for any instance.
   */
  private LayoutLibraryBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull ImageButton btnEmptyRecycleBin, @NonNull MaterialButton btnMediaAccess,
      @NonNull ImageButton btnMenu, @NonNull ImageButton btnSearch,
      @NonNull GalleryHeaderLayout collapsingToolbar,
      @NonNull BackAwareSearchView headerSearchView, @NonNull ImageView imgHeaderMusic,
      @NonNull ImageView imgHeaderPhoto, @NonNull ImageView imgHeaderVideo,
      @NonNull LinearLayout layoutHeaderMediaCounts, @NonNull LinearLayout layoutHeaderMusic,
      @NonNull LinearLayout layoutHeaderPhotos, @NonNull HeaderActionsRow layoutHeaderSearch,
      @NonNull LinearLayout layoutHeaderVideos, @NonNull LayoutNoDataBinding layoutNoData,
      @NonNull MediaFastScrollView mediaFastScroll, @NonNull RecyclerViewScale recyclerView,
      @NonNull BackAwareSearchView searchView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar, @NonNull TextView txtHeaderMusicCount,
      @NonNull TextView txtHeaderPhotoCount, @NonNull TextView txtHeaderVideoCount) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnEmptyRecycleBin = btnEmptyRecycleBin;
    this.btnMediaAccess = btnMediaAccess;
    this.btnMenu = btnMenu;
    this.btnSearch = btnSearch;
    this.collapsingToolbar = collapsingToolbar;
    this.headerSearchView = headerSearchView;
    this.imgHeaderMusic = imgHeaderMusic;
    this.imgHeaderPhoto = imgHeaderPhoto;
    this.imgHeaderVideo = imgHeaderVideo;
    this.layoutHeaderMediaCounts = layoutHeaderMediaCounts;
    this.layoutHeaderMusic = layoutHeaderMusic;
    this.layoutHeaderPhotos = layoutHeaderPhotos;
    this.layoutHeaderSearch = layoutHeaderSearch;
    this.layoutHeaderVideos = layoutHeaderVideos;
    this.layoutNoData = layoutNoData;
    this.mediaFastScroll = mediaFastScroll;
    this.recyclerView = recyclerView;
    this.searchView = searchView;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.txtHeaderMusicCount = txtHeaderMusicCount;
    this.txtHeaderPhotoCount = txtHeaderPhotoCount;
    this.txtHeaderVideoCount = txtHeaderVideoCount;
  }

  /**
   * Returns the view bind received, cast to CoordinatorLayout; for bindings made by inflate, this
   * is the freshly inflated top-level view of the layout.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere; the caller must add getRoot to a view tree itself.
   */
  @NonNull
  public static LayoutLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent is passed only so the root's layout
    // params can be built from its XML attributes. Attaching is done by hand below, so the view
    // returned here is the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.layout_library, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must not be null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    // Binding runs after attaching, so if a required view is absent the exception is raised with
    // the root already added to the parent.
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout; the view must be a CoordinatorLayout
   * whose descendants carry every id looked up below.
   */
  @NonNull
  public static LayoutLibraryBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error.
    int id;
    missingId: {
      // Each step stores the id before its lookup, so at a break id still names the failing view.
      // For example, if btnMenu is absent, the first three lookups succeed, id holds R.id.btnMenu
      // at the break, and the views after it are never searched.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.btnEmptyRecycleBin;
      ImageButton btnEmptyRecycleBin = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyRecycleBin == null) {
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

      id = R.id.imgHeaderPhoto;
      ImageView imgHeaderPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imgHeaderPhoto == null) {
        break missingId;
      }

      id = R.id.imgHeaderVideo;
      ImageView imgHeaderVideo = ViewBindings.findChildViewById(rootView, id);
      if (imgHeaderVideo == null) {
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
      // Found as a plain View and wrapped by LayoutNoDataBinding.bind on the next line; that
      // nested bind runs before the later lookups, so it happens even if a later view turns out to
      // be absent.
      View layoutNoData = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoData == null) {
        break missingId;
      }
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

      id = R.id.searchView;
      BackAwareSearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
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

      // Reached only when all 24 lookups succeeded; the root cast comes last, so a root of another
      // type fails with a ClassCastException only after every child was found.
      return new LayoutLibraryBinding((CoordinatorLayout) rootView, appBar, btnEmptyRecycleBin,
          btnMediaAccess, btnMenu, btnSearch, collapsingToolbar, headerSearchView, imgHeaderMusic,
          imgHeaderPhoto, imgHeaderVideo, layoutHeaderMediaCounts, layoutHeaderMusic,
          layoutHeaderPhotos, layoutHeaderSearch, layoutHeaderVideos, binding_layoutNoData,
          mediaFastScroll, recyclerView, searchView, swipeRefresh, toolbar, txtHeaderMusicCount,
          txtHeaderPhotoCount, txtHeaderVideoCount);
    }
    // Turns the numeric id into its full resource name, in the form package:type/entry, so the
    // message names the view instead of printing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no catch block and an incomplete layout fails at
    // bind time rather than at first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
