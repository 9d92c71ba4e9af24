/*
 * Gives typed access to the views of the photo editing layout, whose root is a FrameLayout.
 * inflate builds the layout and passes its root to bind. bind checks each required view in a fixed
 * order, wraps the two included layouts for filters and processing in their own bindings, and
 * returns an instance only when every view is present. A missing view stops the lookups at once
 * with a NullPointerException that names its resource.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.utils.SelectionActionScrollView;

import com.airbnb.lottie.LottieAnimationView;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

public final class ActivityPhotoEditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LottieAnimationView animDoneWallpaper;

  @NonNull
  public final LottieAnimationView animSettingWallpaper;

  /**
   * Nested binding for the included filters layout, not the included view itself; that layout's
   * children are reached through this object.
   */
  @NonNull
  public final LayoutFiltersBinding bottomSheet;

  @NonNull
  public final ComposeView layoutButtonsTop;

  /**
   * Nested binding for the included processing layout, built the same way from the view found
   * under its id.
   */
  @NonNull
  public final LayoutProcessingBinding layoutProcessing;

  @NonNull
  public final PhotoEditorView photoEditorView;

  @NonNull
  public final SelectionActionScrollView photoTools;

  @NonNull
  public final CoordinatorLayout photoWorkspace;

  @NonNull
  public final ComposeView videoEditorTools;

  /**
   * Only bind calls this, and only after every lookup has succeeded.
   */
  private ActivityPhotoEditBinding(@NonNull FrameLayout rootView,
      @NonNull LottieAnimationView animDoneWallpaper,
      @NonNull LottieAnimationView animSettingWallpaper, @NonNull LayoutFiltersBinding bottomSheet,
      @NonNull ComposeView layoutButtonsTop, @NonNull LayoutProcessingBinding layoutProcessing,
      @NonNull PhotoEditorView photoEditorView, @NonNull SelectionActionScrollView photoTools,
      @NonNull CoordinatorLayout photoWorkspace, @NonNull ComposeView videoEditorTools) {
    this.rootView = rootView;
    this.animDoneWallpaper = animDoneWallpaper;
    this.animSettingWallpaper = animSettingWallpaper;
    this.bottomSheet = bottomSheet;
    this.layoutButtonsTop = layoutButtonsTop;
    this.layoutProcessing = layoutProcessing;
    this.photoEditorView = photoEditorView;
    this.photoTools = photoTools;
    this.photoWorkspace = photoWorkspace;
    this.videoEditorTools = videoEditorTools;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only to choose the root's layout parameters; attaching is left to
    // addView below.
    View root = inflater.inflate(R.layout.activity_photo_edit, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and in that case parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup first stores its id, so a null result breaks out with id naming that view; the
      // first missing view in this order is the one reported, and later ones are never checked.
      id = R.id.animDoneWallpaper;
      LottieAnimationView animDoneWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (animDoneWallpaper == null) {
        break missingId;
      }

      id = R.id.animSettingWallpaper;
      LottieAnimationView animSettingWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (animSettingWallpaper == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      View bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }
      // The included filters root is found as a plain View and only then handed to its own
      // binding, so this step is skipped whenever the lookup failed.
      LayoutFiltersBinding binding_bottomSheet = LayoutFiltersBinding.bind(bottomSheet);

      id = R.id.layoutButtonsTop;
      ComposeView layoutButtonsTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtonsTop == null) {
        break missingId;
      }

      id = R.id.layoutProcessing;
      View layoutProcessing = ViewBindings.findChildViewById(rootView, id);
      if (layoutProcessing == null) {
        break missingId;
      }
      LayoutProcessingBinding binding_layoutProcessing = LayoutProcessingBinding.bind(layoutProcessing);

      id = R.id.photoEditorView;
      PhotoEditorView photoEditorView = ViewBindings.findChildViewById(rootView, id);
      if (photoEditorView == null) {
        break missingId;
      }

      id = R.id.photoTools;
      SelectionActionScrollView photoTools = ViewBindings.findChildViewById(rootView, id);
      if (photoTools == null) {
        break missingId;
      }

      id = R.id.photoWorkspace;
      CoordinatorLayout photoWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (photoWorkspace == null) {
        break missingId;
      }

      id = R.id.videoEditorTools;
      ComposeView videoEditorTools = ViewBindings.findChildViewById(rootView, id);
      if (videoEditorTools == null) {
        break missingId;
      }

      // The FrameLayout cast runs only here, after all lookups, so a root of another type fails
      // with ClassCastException rather than with a missing-id error.
      return new ActivityPhotoEditBinding((FrameLayout) rootView, animDoneWallpaper,
          animSettingWallpaper, binding_bottomSheet, layoutButtonsTop, binding_layoutProcessing,
          photoEditorView, photoTools, photoWorkspace, videoEditorTools);
    }
    // Converts the stored id into its resource name so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
