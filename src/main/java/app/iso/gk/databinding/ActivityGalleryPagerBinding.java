/*
 * Holds typed references to the views of the activity_gallery_pager layout, so callers don't need
 * repeated lookups. The inflate overloads build the view tree from that layout and pass its root
 * to bind. bind finds each required child by id in a fixed order and, only if all are found, hands
 * them to the private constructor; otherwise it throws, naming the first missing id. Every public
 * field is therefore set exactly once, is non-null and does not change after construction, and all
 * of them point into the single tree returned by getRoot.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.viewer.SharedViewerActionBar;
import app.iso.gk.ui.viewer.SharedViewerActionButton;
import app.iso.gk.ui.viewer.SharedViewerHeader;
import app.iso.gk.ui.viewer.SharedViewerOverlayLabel;
import app.iso.gk.ui.viewer.SharedViewerPlaybackLayout;
import app.iso.gk.ui.viewer.SharedViewerPlaybackModeButton;
import app.iso.gk.ui.viewer.SharedViewerSelectionButton;
import app.iso.gk.ui.viewer.SharedViewerThumbnailSidebar;
import app.iso.gk.ui.viewer.SharedViewerThumbnailStrip;
import app.iso.gk.ui.viewer.SharedViewerThumbnailToolbar;
import app.iso.gk.ui.viewer.SharedViewerTitle;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Instances come only from inflate or bind; the class is final and its constructor private, so a
 * partly bound instance cannot exist.
 */
public final class ActivityGalleryPagerBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reached from outside only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LottieAnimationView animFinish;

  @NonNull
  public final LottieAnimationView animLoading;

  @NonNull
  public final SharedViewerActionBar bottomToolbar;

  @NonNull
  public final SharedViewerActionButton btnCancelSelection;

  @NonNull
  public final SharedViewerActionButton btnCopy;

  @NonNull
  public final SharedViewerActionButton btnDelete;

  @NonNull
  public final SharedViewerActionButton btnDetails;

  @NonNull
  public final SharedViewerActionButton btnEdit;

  @NonNull
  public final SharedViewerActionButton btnFinish;

  @NonNull
  public final SharedViewerActionButton btnLegacyPrevious;

  @NonNull
  public final SharedViewerActionButton btnMenu;

  @NonNull
  public final SharedViewerActionButton btnMoreActions;

  @NonNull
  public final SharedViewerActionButton btnMove;

  @NonNull
  public final SharedViewerActionButton btnMultiSelect;

  @NonNull
  public final SharedViewerSelectionButton btnMultiSelectCurrent;

  @NonNull
  public final SharedViewerPlaybackModeButton btnPlaybackMode;

  @NonNull
  public final SharedViewerActionButton btnRestore;

  @NonNull
  public final SharedViewerActionButton btnRestoreBottom;

  @NonNull
  public final SharedViewerActionButton btnShare;

  @NonNull
  public final SharedViewerActionButton btnSplitScreen;

  @NonNull
  public final SharedViewerActionButton btnToggleChrome;

  @NonNull
  public final SharedViewerTitle layoutMediaTitle;

  @NonNull
  public final SharedViewerPlaybackLayout legacyPlaybackControls;

  @NonNull
  public final SharedViewerOverlayLabel moveSelectionCount;

  /**
   * Same object as the root, not a separate child: bind fills it by casting the root view instead
   * of searching for it.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SharedViewerThumbnailStrip recyclerViewThumbnailStrip;

  @NonNull
  public final SharedViewerThumbnailSidebar thumbnailSidebar;

  @NonNull
  public final SharedViewerThumbnailToolbar thumbnailStripHeader;

  @NonNull
  public final SharedViewerHeader topToolbar;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument is null here. The
   * argument order must match the call in bind, because many arguments share the type
   * SharedViewerActionButton and a swapped pair would still compile.
   */
  private ActivityGalleryPagerBinding(@NonNull RelativeLayout rootView,
      @NonNull LottieAnimationView animFinish, @NonNull LottieAnimationView animLoading,
      @NonNull SharedViewerActionBar bottomToolbar,
      @NonNull SharedViewerActionButton btnCancelSelection,
      @NonNull SharedViewerActionButton btnCopy, @NonNull SharedViewerActionButton btnDelete,
      @NonNull SharedViewerActionButton btnDetails, @NonNull SharedViewerActionButton btnEdit,
      @NonNull SharedViewerActionButton btnFinish,
      @NonNull SharedViewerActionButton btnLegacyPrevious,
      @NonNull SharedViewerActionButton btnMenu,
      @NonNull SharedViewerActionButton btnMoreActions,
      @NonNull SharedViewerActionButton btnMove,
      @NonNull SharedViewerActionButton btnMultiSelect,
      @NonNull SharedViewerSelectionButton btnMultiSelectCurrent,
      @NonNull SharedViewerPlaybackModeButton btnPlaybackMode,
      @NonNull SharedViewerActionButton btnRestore,
      @NonNull SharedViewerActionButton btnRestoreBottom,
      @NonNull SharedViewerActionButton btnShare,
      @NonNull SharedViewerActionButton btnSplitScreen,
      @NonNull SharedViewerActionButton btnToggleChrome,
      @NonNull SharedViewerTitle layoutMediaTitle,
      @NonNull SharedViewerPlaybackLayout legacyPlaybackControls,
      @NonNull SharedViewerOverlayLabel moveSelectionCount, @NonNull RelativeLayout parent,
      @NonNull RecyclerView recyclerView,
      @NonNull SharedViewerThumbnailStrip recyclerViewThumbnailStrip,
      @NonNull SharedViewerThumbnailSidebar thumbnailSidebar,
      @NonNull SharedViewerThumbnailToolbar thumbnailStripHeader,
      @NonNull SharedViewerHeader topToolbar) {
    this.rootView = rootView;
    this.animFinish = animFinish;
    this.animLoading = animLoading;
    this.bottomToolbar = bottomToolbar;
    this.btnCancelSelection = btnCancelSelection;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnDetails = btnDetails;
    this.btnEdit = btnEdit;
    this.btnFinish = btnFinish;
    this.btnLegacyPrevious = btnLegacyPrevious;
    this.btnMenu = btnMenu;
    this.btnMoreActions = btnMoreActions;
    this.btnMove = btnMove;
    this.btnMultiSelect = btnMultiSelect;
    this.btnMultiSelectCurrent = btnMultiSelectCurrent;
    this.btnPlaybackMode = btnPlaybackMode;
    this.btnRestore = btnRestore;
    this.btnRestoreBottom = btnRestoreBottom;
    this.btnShare = btnShare;
    this.btnSplitScreen = btnSplitScreen;
    this.btnToggleChrome = btnToggleChrome;
    this.layoutMediaTitle = layoutMediaTitle;
    this.legacyPlaybackControls = legacyPlaybackControls;
    this.moveSelectionCount = moveSelectionCount;
    this.parent = parent;
    this.recyclerView = recyclerView;
    this.recyclerViewThumbnailStrip = recyclerViewThumbnailStrip;
    this.thumbnailSidebar = thumbnailSidebar;
    this.thumbnailStripHeader = thumbnailStripHeader;
    this.topToolbar = topToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryPagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToParent false, so no container
    // supplies layout parameters to the inflated root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when a parent is given. The parent only
    // supplies layout parameters; attaching is done separately below, so the call returns the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_gallery_pager, parent, false);
    // When attachToParent is true the caller must pass a non-null parent, since addView is called
    // on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws only after the tree has already been
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryPagerBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id of the view that was not found.
    int id;
    // Labeled block: each successful lookup falls through to the next, and the first failure
    // breaks out to the throw after the block; the only normal exit is the return at its end.
    // Example: if animFinish, animLoading and bottomToolbar are found but btnCancelSelection is
    // not, id is left at R.id.btnCancelSelection and the later lookups never run.
    missingId: {
      id = R.id.animFinish;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no view with this id is found. Its generic result is cast to the declared type,
      // so a view of another class under this id fails with ClassCastException.
      LottieAnimationView animFinish = ViewBindings.findChildViewById(rootView, id);
      if (animFinish == null) {
        break missingId;
      }

      id = R.id.animLoading;
      LottieAnimationView animLoading = ViewBindings.findChildViewById(rootView, id);
      if (animLoading == null) {
        break missingId;
      }

      id = R.id.bottomToolbar;
      SharedViewerActionBar bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      SharedViewerActionButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      SharedViewerActionButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      SharedViewerActionButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnDetails;
      SharedViewerActionButton btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      SharedViewerActionButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      SharedViewerActionButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btnLegacyPrevious;
      SharedViewerActionButton btnLegacyPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnLegacyPrevious == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      SharedViewerActionButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnMoreActions;
      SharedViewerActionButton btnMoreActions = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreActions == null) {
        break missingId;
      }

      id = R.id.btnMove;
      SharedViewerActionButton btnMove = ViewBindings.findChildViewById(rootView, id);
      if (btnMove == null) {
        break missingId;
      }

      id = R.id.btnMultiSelect;
      SharedViewerActionButton btnMultiSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelect == null) {
        break missingId;
      }

      id = R.id.btnMultiSelectCurrent;
      SharedViewerSelectionButton btnMultiSelectCurrent = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelectCurrent == null) {
        break missingId;
      }

      id = R.id.btnPlaybackMode;
      SharedViewerPlaybackModeButton btnPlaybackMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackMode == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      SharedViewerActionButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnRestoreBottom;
      SharedViewerActionButton btnRestoreBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreBottom == null) {
        break missingId;
      }

      id = R.id.btnShare;
      SharedViewerActionButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnSplitScreen;
      SharedViewerActionButton btnSplitScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnSplitScreen == null) {
        break missingId;
      }

      id = R.id.btnToggleChrome;
      SharedViewerActionButton btnToggleChrome = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleChrome == null) {
        break missingId;
      }

      id = R.id.layoutMediaTitle;
      SharedViewerTitle layoutMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutMediaTitle == null) {
        break missingId;
      }

      id = R.id.legacyPlaybackControls;
      SharedViewerPlaybackLayout legacyPlaybackControls = ViewBindings.findChildViewById(rootView, id);
      if (legacyPlaybackControls == null) {
        break missingId;
      }

      id = R.id.moveSelectionCount;
      SharedViewerOverlayLabel moveSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (moveSelectionCount == null) {
        break missingId;
      }

      // No lookup here; this field is the root itself. The cast throws ClassCastException if the
      // layout's root is not a RelativeLayout, which can only happen once every earlier lookup has
      // passed.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewThumbnailStrip;
      SharedViewerThumbnailStrip recyclerViewThumbnailStrip = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewThumbnailStrip == null) {
        break missingId;
      }

      id = R.id.thumbnailSidebar;
      SharedViewerThumbnailSidebar thumbnailSidebar = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailSidebar == null) {
        break missingId;
      }

      id = R.id.thumbnailStripHeader;
      SharedViewerThumbnailToolbar thumbnailStripHeader = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailStripHeader == null) {
        break missingId;
      }

      id = R.id.topToolbar;
      SharedViewerHeader topToolbar = ViewBindings.findChildViewById(rootView, id);
      if (topToolbar == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root is cast a second time for the private
      // rootView field, so it and parent refer to the same object.
      return new ActivityGalleryPagerBinding((RelativeLayout) rootView, animFinish, animLoading,
          bottomToolbar, btnCancelSelection, btnCopy, btnDelete, btnDetails, btnEdit, btnFinish,
          btnLegacyPrevious, btnMenu, btnMoreActions, btnMove, btnMultiSelect,
          btnMultiSelectCurrent, btnPlaybackMode, btnRestore, btnRestoreBottom, btnShare,
          btnSplitScreen, btnToggleChrome, layoutMediaTitle, legacyPlaybackControls,
          moveSelectionCount, parent, recyclerView, recyclerViewThumbnailStrip, thumbnailSidebar,
          thumbnailStripHeader, topToolbar);
    }
    // Turns the failing id back into its resource name, of the form package:id/entryName, so the
    // message names the missing view; in the example above it ends in id/btnCancelSelection.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of bind and inflate are not forced to handle it. Only the first
    // missing view is reported, never a list.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
