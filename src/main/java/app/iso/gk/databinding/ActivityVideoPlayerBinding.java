/*
 * Binds the views of the activity_video_player layout to typed, final fields so callers can reach
 * them without looking each one up by ID. Either inflate method inflates the layout, optionally
 * adds it to a parent, and then hands the root to bind. bind looks up each required child by its
 * ID in a fixed order and stops at the first one it cannot find. If any is missing it throws a
 * NullPointerException naming that resource, so a binding is only returned when every field has
 * been found. The root must be a ViewerMediaLayout and is exposed both through getRoot and the
 * parent field; after construction the binding holds only these references and keeps no other
 * state.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.ViewerGestureLayout;
import app.iso.gk.ui.custom.ViewerMediaLayout;
import app.iso.gk.ui.viewer.SharedViewerAbControls;
import app.iso.gk.ui.viewer.SharedViewerAbLoopButton;
import app.iso.gk.ui.viewer.SharedViewerActionBar;
import app.iso.gk.ui.viewer.SharedViewerActionButton;
import app.iso.gk.ui.viewer.SharedViewerHeader;
import app.iso.gk.ui.viewer.SharedViewerOverlayLabel;
import app.iso.gk.ui.viewer.SharedViewerPlaybackButton;
import app.iso.gk.ui.viewer.SharedViewerPlaybackLayout;
import app.iso.gk.ui.viewer.SharedViewerPlaybackModeButton;
import app.iso.gk.ui.viewer.SharedViewerSeekBar;
import app.iso.gk.ui.viewer.SharedViewerSelectionButton;
import app.iso.gk.ui.viewer.SharedViewerThumbnailSidebar;
import app.iso.gk.ui.viewer.SharedViewerThumbnailStrip;
import app.iso.gk.ui.viewer.SharedViewerThumbnailToolbar;
import app.iso.gk.ui.viewer.SharedViewerTimeLabel;
import app.iso.gk.ui.viewer.SharedViewerTitle;

import com.otaliastudios.zoom.ZoomImageView;

/**
 * Implements the androidx ViewBinding contract; the constructor is private, so instances come only
 * from the static inflate and bind methods. All lookups happen once, in bind, so keeping a binding
 * avoids repeated ID searches on the view tree.
 */
public final class ActivityVideoPlayerBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, returned by getRoot; bind passes the same object for this and
   * for the public parent field.
   */
  @NonNull
  private final ViewerMediaLayout rootView;

  /**
   * Within this class only bind calls the constructor, and bind checks each lookup for null first,
   * so every public field below is non-null for a binding it returns.
   */
  @NonNull
  public final SharedViewerAbControls abTimeControls;

  @NonNull
  public final SharedViewerActionBar bottomToolbar;

  @NonNull
  public final SharedViewerAbLoopButton btnAbLoop;

  @NonNull
  public final SharedViewerActionButton btnCancelSelection;

  @NonNull
  public final SharedViewerActionButton btnCloseSplit;

  @NonNull
  public final SharedViewerActionButton btnCopy;

  @NonNull
  public final SharedViewerActionButton btnDelete;

  @NonNull
  public final SharedViewerActionButton btnDetails;

  @NonNull
  public final SharedViewerActionButton btnEdit;

  @NonNull
  public final SharedViewerActionButton btnExtractText;

  @NonNull
  public final SharedViewerActionButton btnFavorite;

  @NonNull
  public final SharedViewerActionButton btnFinish;

  @NonNull
  public final SharedViewerActionButton btnMediaLocation;

  @NonNull
  public final SharedViewerActionButton btnMoreActions;

  @NonNull
  public final SharedViewerActionButton btnMove;

  @NonNull
  public final SharedViewerActionButton btnMultiSelect;

  /**
   * Uses SharedViewerSelectionButton rather than SharedViewerActionButton, so bind's assignment
   * expects that class for this ID; a view of another class under this ID fails the cast in bind
   * rather than being reported as missing.
   */
  @NonNull
  public final SharedViewerSelectionButton btnMultiSelectCurrent;

  @NonNull
  public final SharedViewerActionButton btnMute;

  @NonNull
  public final SharedViewerActionButton btnPinMedia;

  @NonNull
  public final SharedViewerPlaybackModeButton btnPlaybackMode;

  @NonNull
  public final SharedViewerActionButton btnRestoreMedia;

  @NonNull
  public final SharedViewerActionButton btnShare;

  @NonNull
  public final SharedViewerActionButton btnSplitScreen;

  @NonNull
  public final SharedViewerActionButton btnToggleChrome;

  @NonNull
  public final SharedViewerActionButton btnToggleVideoControls;

  @NonNull
  public final SharedViewerActionButton btnVideoBackward;

  @NonNull
  public final SharedViewerActionButton btnVideoFastForward;

  @NonNull
  public final SharedViewerActionButton btnVideoFastReverse;

  @NonNull
  public final SharedViewerActionButton btnVideoForward;

  @NonNull
  public final SharedViewerPlaybackButton btnVideoPlayPause;

  @NonNull
  public final SharedViewerActionButton btnZoomOut;

  /**
   * centerPlaybackControls, playbackOptions and videoControlsToolbar all share
   * SharedViewerPlaybackLayout, so only their IDs and their positions in the constructor tell them
   * apart.
   */
  @NonNull
  public final SharedViewerPlaybackLayout centerPlaybackControls;

  /**
   * gestureFeedback and moveSelectionCount share SharedViewerOverlayLabel, so the compiler cannot
   * catch the two being swapped in the constructor call.
   */
  @NonNull
  public final SharedViewerOverlayLabel gestureFeedback;

  @NonNull
  public final SharedViewerTitle layoutMediaTitle;

  @NonNull
  public final SharedViewerOverlayLabel moveSelectionCount;

  /**
   * Not looked up by ID: bind casts the root view itself, so this is the same instance that
   * getRoot returns.
   */
  @NonNull
  public final ViewerMediaLayout parent;

  @NonNull
  public final ZoomImageView photoView;

  @NonNull
  public final SharedViewerPlaybackLayout playbackOptions;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SharedViewerThumbnailStrip recyclerViewThumbnailStrip;

  @NonNull
  public final SharedViewerSeekBar seekBarVideoProgress;

  @NonNull
  public final SharedViewerThumbnailSidebar thumbnailSidebar;

  @NonNull
  public final SharedViewerThumbnailToolbar thumbnailStripHeader;

  @NonNull
  public final SharedViewerHeader topToolbar;

  /**
   * The three touch-zone fields are typed as plain View, so any view class under these IDs passes
   * bind, and callers get only the View API on them without casting.
   */
  @NonNull
  public final View touchZoneCenter;

  @NonNull
  public final View touchZoneLeft;

  @NonNull
  public final View touchZoneRight;

  /**
   * Looked up from the root like every other field, not as the holder of the touch zones, so bind
   * does not require the touch-zone views to sit inside this layout.
   */
  @NonNull
  public final ViewerGestureLayout touchZones;

  /**
   * txtVideoDuration and txtVideoPosition are both SharedViewerTimeLabel, so exchanging them in
   * the constructor would still compile and bind each to the other's view.
   */
  @NonNull
  public final SharedViewerTimeLabel txtVideoDuration;

  @NonNull
  public final SharedViewerTimeLabel txtVideoPosition;

  @NonNull
  public final SharedViewerPlaybackLayout videoControlsToolbar;

  /**
   * Arguments are positional and many share the SharedViewerActionButton type, so the order here
   * must match the call in bind exactly; a swap compiles and silently binds one view to another
   * field's name.
   */
  private ActivityVideoPlayerBinding(@NonNull ViewerMediaLayout rootView,
      @NonNull SharedViewerAbControls abTimeControls, @NonNull SharedViewerActionBar bottomToolbar,
      @NonNull SharedViewerAbLoopButton btnAbLoop,
      @NonNull SharedViewerActionButton btnCancelSelection,
      @NonNull SharedViewerActionButton btnCloseSplit, @NonNull SharedViewerActionButton btnCopy,
      @NonNull SharedViewerActionButton btnDelete, @NonNull SharedViewerActionButton btnDetails,
      @NonNull SharedViewerActionButton btnEdit,
      @NonNull SharedViewerActionButton btnExtractText,
      @NonNull SharedViewerActionButton btnFavorite, @NonNull SharedViewerActionButton btnFinish,
      @NonNull SharedViewerActionButton btnMediaLocation,
      @NonNull SharedViewerActionButton btnMoreActions, @NonNull SharedViewerActionButton btnMove,
      @NonNull SharedViewerActionButton btnMultiSelect,
      @NonNull SharedViewerSelectionButton btnMultiSelectCurrent,
      @NonNull SharedViewerActionButton btnMute, @NonNull SharedViewerActionButton btnPinMedia,
      @NonNull SharedViewerPlaybackModeButton btnPlaybackMode,
      @NonNull SharedViewerActionButton btnRestoreMedia, @NonNull SharedViewerActionButton btnShare,
      @NonNull SharedViewerActionButton btnSplitScreen,
      @NonNull SharedViewerActionButton btnToggleChrome,
      @NonNull SharedViewerActionButton btnToggleVideoControls,
      @NonNull SharedViewerActionButton btnVideoBackward,
      @NonNull SharedViewerActionButton btnVideoFastForward,
      @NonNull SharedViewerActionButton btnVideoFastReverse,
      @NonNull SharedViewerActionButton btnVideoForward,
      @NonNull SharedViewerPlaybackButton btnVideoPlayPause,
      @NonNull SharedViewerActionButton btnZoomOut,
      @NonNull SharedViewerPlaybackLayout centerPlaybackControls,
      @NonNull SharedViewerOverlayLabel gestureFeedback,
      @NonNull SharedViewerTitle layoutMediaTitle,
      @NonNull SharedViewerOverlayLabel moveSelectionCount, @NonNull ViewerMediaLayout parent,
      @NonNull ZoomImageView photoView, @NonNull SharedViewerPlaybackLayout playbackOptions,
      @NonNull PlayerView playerView,
      @NonNull SharedViewerThumbnailStrip recyclerViewThumbnailStrip,
      @NonNull SharedViewerSeekBar seekBarVideoProgress,
      @NonNull SharedViewerThumbnailSidebar thumbnailSidebar,
      @NonNull SharedViewerThumbnailToolbar thumbnailStripHeader,
      @NonNull SharedViewerHeader topToolbar, @NonNull View touchZoneCenter,
      @NonNull View touchZoneLeft, @NonNull View touchZoneRight,
      @NonNull ViewerGestureLayout touchZones, @NonNull SharedViewerTimeLabel txtVideoDuration,
      @NonNull SharedViewerTimeLabel txtVideoPosition,
      @NonNull SharedViewerPlaybackLayout videoControlsToolbar) {
    // Plain reference assignments: the binding stores the views it is given and neither inspects
    // nor changes them.
    this.rootView = rootView;
    this.abTimeControls = abTimeControls;
    this.bottomToolbar = bottomToolbar;
    this.btnAbLoop = btnAbLoop;
    this.btnCancelSelection = btnCancelSelection;
    this.btnCloseSplit = btnCloseSplit;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnDetails = btnDetails;
    this.btnEdit = btnEdit;
    this.btnExtractText = btnExtractText;
    this.btnFavorite = btnFavorite;
    this.btnFinish = btnFinish;
    this.btnMediaLocation = btnMediaLocation;
    this.btnMoreActions = btnMoreActions;
    this.btnMove = btnMove;
    this.btnMultiSelect = btnMultiSelect;
    this.btnMultiSelectCurrent = btnMultiSelectCurrent;
    this.btnMute = btnMute;
    this.btnPinMedia = btnPinMedia;
    this.btnPlaybackMode = btnPlaybackMode;
    this.btnRestoreMedia = btnRestoreMedia;
    this.btnShare = btnShare;
    this.btnSplitScreen = btnSplitScreen;
    this.btnToggleChrome = btnToggleChrome;
    this.btnToggleVideoControls = btnToggleVideoControls;
    this.btnVideoBackward = btnVideoBackward;
    this.btnVideoFastForward = btnVideoFastForward;
    this.btnVideoFastReverse = btnVideoFastReverse;
    this.btnVideoForward = btnVideoForward;
    this.btnVideoPlayPause = btnVideoPlayPause;
    this.btnZoomOut = btnZoomOut;
    this.centerPlaybackControls = centerPlaybackControls;
    this.gestureFeedback = gestureFeedback;
    this.layoutMediaTitle = layoutMediaTitle;
    this.moveSelectionCount = moveSelectionCount;
    this.parent = parent;
    this.photoView = photoView;
    this.playbackOptions = playbackOptions;
    this.playerView = playerView;
    this.recyclerViewThumbnailStrip = recyclerViewThumbnailStrip;
    this.seekBarVideoProgress = seekBarVideoProgress;
    this.thumbnailSidebar = thumbnailSidebar;
    this.thumbnailStripHeader = thumbnailStripHeader;
    this.topToolbar = topToolbar;
    this.touchZoneCenter = touchZoneCenter;
    this.touchZoneLeft = touchZoneLeft;
    this.touchZoneRight = touchZoneRight;
    this.touchZones = touchZones;
    this.txtVideoDuration = txtVideoDuration;
    this.txtVideoPosition = txtVideoPosition;
    this.videoControlsToolbar = videoControlsToolbar;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot from View to ViewerMediaLayout, so callers get
   * the custom root class without casting.
   */
  @Override
  @NonNull
  public ViewerMediaLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the layout root comes back detached for the
   * caller to place; same as calling the three-argument form with null and false.
   */
  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added to it
   * directly; with false, parent may be null.
   */
  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested, because
    // LayoutInflater.inflate would otherwise return the parent instead of the layout root, and
    // bind needs the layout root.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    // Attaching happens here by hand after inflation, so the returned root is always the layout's
    // own root view whether or not it was added to a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a required ID is absent the exception is thrown with
    // the inflated view already added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress; because it is updated before each search, its value
    // after a break is exactly the ID that was not found, which the error message then reports.
    int id;
    // Labelled block: any break jumps past the return to the error code at the end, so a missing
    // view ends the method with an exception instead of a partly filled binding.
    missingId: {
      id = R.id.abTimeControls;
      // ViewBindings.findChildViewById returns null when it finds no view with that ID, which is
      // the only case treated as missing; the returned view is cast to the declared type on
      // assignment, so a view of the wrong class throws ClassCastException here instead.
      SharedViewerAbControls abTimeControls = ViewBindings.findChildViewById(rootView, id);
      if (abTimeControls == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of field name, and the first failure wins: if both
      // btnCopy and btnMove were absent, the check for btnCopy comes first and breaks, so the
      // error names btnCopy's resource and btnMove is never searched.
      id = R.id.bottomToolbar;
      SharedViewerActionBar bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.btnAbLoop;
      SharedViewerAbLoopButton btnAbLoop = ViewBindings.findChildViewById(rootView, id);
      if (btnAbLoop == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      SharedViewerActionButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnCloseSplit;
      SharedViewerActionButton btnCloseSplit = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSplit == null) {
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

      id = R.id.btnExtractText;
      SharedViewerActionButton btnExtractText = ViewBindings.findChildViewById(rootView, id);
      if (btnExtractText == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      SharedViewerActionButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      SharedViewerActionButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.btnMediaLocation;
      SharedViewerActionButton btnMediaLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMediaLocation == null) {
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

      id = R.id.btnMute;
      SharedViewerActionButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnPinMedia;
      SharedViewerActionButton btnPinMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnPinMedia == null) {
        break missingId;
      }

      id = R.id.btnPlaybackMode;
      SharedViewerPlaybackModeButton btnPlaybackMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackMode == null) {
        break missingId;
      }

      id = R.id.btnRestoreMedia;
      SharedViewerActionButton btnRestoreMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreMedia == null) {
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

      id = R.id.btnToggleVideoControls;
      SharedViewerActionButton btnToggleVideoControls = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleVideoControls == null) {
        break missingId;
      }

      id = R.id.btnVideoBackward;
      SharedViewerActionButton btnVideoBackward = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoBackward == null) {
        break missingId;
      }

      id = R.id.btnVideoFastForward;
      SharedViewerActionButton btnVideoFastForward = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoFastForward == null) {
        break missingId;
      }

      id = R.id.btnVideoFastReverse;
      SharedViewerActionButton btnVideoFastReverse = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoFastReverse == null) {
        break missingId;
      }

      id = R.id.btnVideoForward;
      SharedViewerActionButton btnVideoForward = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoForward == null) {
        break missingId;
      }

      id = R.id.btnVideoPlayPause;
      SharedViewerPlaybackButton btnVideoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoPlayPause == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      SharedViewerActionButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.centerPlaybackControls;
      SharedViewerPlaybackLayout centerPlaybackControls = ViewBindings.findChildViewById(rootView, id);
      if (centerPlaybackControls == null) {
        break missingId;
      }

      id = R.id.gestureFeedback;
      SharedViewerOverlayLabel gestureFeedback = ViewBindings.findChildViewById(rootView, id);
      if (gestureFeedback == null) {
        break missingId;
      }

      id = R.id.layoutMediaTitle;
      SharedViewerTitle layoutMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutMediaTitle == null) {
        break missingId;
      }

      id = R.id.moveSelectionCount;
      SharedViewerOverlayLabel moveSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (moveSelectionCount == null) {
        break missingId;
      }

      // The cast runs before the remaining lookups, so a root that is not a ViewerMediaLayout
      // surfaces as a ClassCastException here, but only after all the earlier lookups have
      // succeeded.
      ViewerMediaLayout parent = (ViewerMediaLayout) rootView;

      id = R.id.photoView;
      ZoomImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.playbackOptions;
      SharedViewerPlaybackLayout playbackOptions = ViewBindings.findChildViewById(rootView, id);
      if (playbackOptions == null) {
        break missingId;
      }

      // Media3 PlayerView; bind requires it alongside photoView, so both views must exist in the
      // layout for a binding to be built.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewThumbnailStrip;
      SharedViewerThumbnailStrip recyclerViewThumbnailStrip = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewThumbnailStrip == null) {
        break missingId;
      }

      id = R.id.seekBarVideoProgress;
      SharedViewerSeekBar seekBarVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVideoProgress == null) {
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

      // Because the declared type is View, any view with this ID satisfies the check; only its
      // absence stops bind.
      id = R.id.touchZoneCenter;
      View touchZoneCenter = ViewBindings.findChildViewById(rootView, id);
      if (touchZoneCenter == null) {
        break missingId;
      }

      id = R.id.touchZoneLeft;
      View touchZoneLeft = ViewBindings.findChildViewById(rootView, id);
      if (touchZoneLeft == null) {
        break missingId;
      }

      id = R.id.touchZoneRight;
      View touchZoneRight = ViewBindings.findChildViewById(rootView, id);
      if (touchZoneRight == null) {
        break missingId;
      }

      // Searched from rootView, not from the touch-zone views found just above, so it does not
      // matter to bind whether those views are its children.
      id = R.id.touchZones;
      ViewerGestureLayout touchZones = ViewBindings.findChildViewById(rootView, id);
      if (touchZones == null) {
        break missingId;
      }

      id = R.id.txtVideoDuration;
      SharedViewerTimeLabel txtVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoDuration == null) {
        break missingId;
      }

      id = R.id.txtVideoPosition;
      SharedViewerTimeLabel txtVideoPosition = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoPosition == null) {
        break missingId;
      }

      // Last required lookup; once it succeeds the labelled block falls through to the return, so
      // adding a new required view means adding its check before this return and a matching
      // argument in the constructor call.
      id = R.id.videoControlsToolbar;
      SharedViewerPlaybackLayout videoControlsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsToolbar == null) {
        break missingId;
      }

      // Reached only when no check has broken out of the block, so every argument is non-null;
      // rootView is cast again here and also passed as parent, making both references the same
      // object.
      return new ActivityVideoPlayerBinding((ViewerMediaLayout) rootView, abTimeControls,
          bottomToolbar, btnAbLoop, btnCancelSelection, btnCloseSplit, btnCopy, btnDelete,
          btnDetails, btnEdit, btnExtractText, btnFavorite, btnFinish, btnMediaLocation,
          btnMoreActions, btnMove, btnMultiSelect, btnMultiSelectCurrent, btnMute, btnPinMedia,
          btnPlaybackMode, btnRestoreMedia, btnShare, btnSplitScreen, btnToggleChrome,
          btnToggleVideoControls, btnVideoBackward, btnVideoFastForward, btnVideoFastReverse,
          btnVideoForward, btnVideoPlayPause, btnZoomOut, centerPlaybackControls, gestureFeedback,
          layoutMediaTitle, moveSelectionCount, parent, photoView, playbackOptions, playerView,
          recyclerViewThumbnailStrip, seekBarVideoProgress, thumbnailSidebar, thumbnailStripHeader,
          topToolbar, touchZoneCenter, touchZoneLeft, touchZoneRight, touchZones, txtVideoDuration,
          txtVideoPosition, videoControlsToolbar);
    }
    // Converts the failing ID into its resource name, in package:type/entry form, so the message
    // names the view instead of a raw integer; this runs only after a break out of the labelled
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view as a NullPointerException whose message is the fixed text followed
    // by that resource name; nothing is returned, so callers never receive a binding with a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
