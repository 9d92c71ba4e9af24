/*
 * Gives typed access to the video editing layout, which holds the player, the speed panel
 * controls, the top compose area and five included layouts. Those are background music, shared
 * bottom tools, crop, processing and trim. inflate builds the layout and delegates to bind. bind
 * looks up each view in a fixed order, wraps each included root in its own binding, and returns an
 * instance only when every view is present. Otherwise it throws a NullPointerException naming the
 * first id it could not find.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityVideoEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnApplySpeed;

  @NonNull
  public final ImageButton btnCancelSpeed;

  @NonNull
  public final LayoutBackgroundMusicBinding layoutBackgroundMusic;

  /**
   * The field is named layoutBottom but is typed by the shared tools layout it includes; reach
   * those views through this nested binding.
   */
  @NonNull
  public final LayoutVideoEditorSharedToolsBinding layoutBottom;

  @NonNull
  public final LayoutCropVideoBinding layoutCropVideo;

  @NonNull
  public final LayoutProcessingBinding layoutProcessing;

  @NonNull
  public final ComposeView layoutTop;

  @NonNull
  public final LayoutTrimVideoBinding layoutTrimVideo;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout speedEditPanel;

  @NonNull
  public final TextView txtSpeedPreview;

  /**
   * Private; bind is the only caller, and it passes views it has already checked for null.
   */
  private ActivityVideoEditBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnApplySpeed, @NonNull ImageButton btnCancelSpeed,
      @NonNull LayoutBackgroundMusicBinding layoutBackgroundMusic,
      @NonNull LayoutVideoEditorSharedToolsBinding layoutBottom,
      @NonNull LayoutCropVideoBinding layoutCropVideo,
      @NonNull LayoutProcessingBinding layoutProcessing, @NonNull ComposeView layoutTop,
      @NonNull LayoutTrimVideoBinding layoutTrimVideo, @NonNull PlayerView playerView,
      @NonNull LinearLayout speedEditPanel, @NonNull TextView txtSpeedPreview) {
    this.rootView = rootView;
    this.btnApplySpeed = btnApplySpeed;
    this.btnCancelSpeed = btnCancelSpeed;
    this.layoutBackgroundMusic = layoutBackgroundMusic;
    this.layoutBottom = layoutBottom;
    this.layoutCropVideo = layoutCropVideo;
    this.layoutProcessing = layoutProcessing;
    this.layoutTop = layoutTop;
    this.layoutTrimVideo = layoutTrimVideo;
    this.playerView = playerView;
    this.speedEditPanel = speedEditPanel;
    this.txtSpeedPreview = txtSpeedPreview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only decides the root's layout parameters here; attaching is left to addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_video_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup stores its id before searching, so a break leaves id at the missing view. For
      // example, if speedEditPanel is absent, nine lookups succeed, the tenth breaks with id set
      // to its resource, and txtSpeedPreview is never checked.
      id = R.id.btnApplySpeed;
      MaterialButton btnApplySpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnApplySpeed == null) {
        break missingId;
      }

      id = R.id.btnCancelSpeed;
      ImageButton btnCancelSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSpeed == null) {
        break missingId;
      }

      id = R.id.layoutBackgroundMusic;
      View layoutBackgroundMusic = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackgroundMusic == null) {
        break missingId;
      }
      // Each included root is wrapped right after its null check, so the nested bindings for
      // earlier includes already exist when a later lookup fails; they are then dropped along with
      // the failed bind.
      LayoutBackgroundMusicBinding binding_layoutBackgroundMusic = LayoutBackgroundMusicBinding.bind(layoutBackgroundMusic);

      id = R.id.layoutBottom;
      View layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }
      LayoutVideoEditorSharedToolsBinding binding_layoutBottom = LayoutVideoEditorSharedToolsBinding.bind(layoutBottom);

      id = R.id.layoutCropVideo;
      View layoutCropVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutCropVideo == null) {
        break missingId;
      }
      LayoutCropVideoBinding binding_layoutCropVideo = LayoutCropVideoBinding.bind(layoutCropVideo);

      id = R.id.layoutProcessing;
      View layoutProcessing = ViewBindings.findChildViewById(rootView, id);
      if (layoutProcessing == null) {
        break missingId;
      }
      LayoutProcessingBinding binding_layoutProcessing = LayoutProcessingBinding.bind(layoutProcessing);

      id = R.id.layoutTop;
      ComposeView layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      id = R.id.layoutTrimVideo;
      View layoutTrimVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrimVideo == null) {
        break missingId;
      }
      LayoutTrimVideoBinding binding_layoutTrimVideo = LayoutTrimVideoBinding.bind(layoutTrimVideo);

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.speedEditPanel;
      LinearLayout speedEditPanel = ViewBindings.findChildViewById(rootView, id);
      if (speedEditPanel == null) {
        break missingId;
      }

      id = R.id.txtSpeedPreview;
      TextView txtSpeedPreview = ViewBindings.findChildViewById(rootView, id);
      if (txtSpeedPreview == null) {
        break missingId;
      }

      // The RelativeLayout cast happens only here, so a root of another type fails with
      // ClassCastException after all lookups have succeeded.
      return new ActivityVideoEditBinding((RelativeLayout) rootView, btnApplySpeed, btnCancelSpeed,
          binding_layoutBackgroundMusic, binding_layoutBottom, binding_layoutCropVideo,
          binding_layoutProcessing, layoutTop, binding_layoutTrimVideo, playerView, speedEditPanel,
          txtSpeedPreview);
    }
    // Reached only through a break, with id left at the first view that was not found; its
    // resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
