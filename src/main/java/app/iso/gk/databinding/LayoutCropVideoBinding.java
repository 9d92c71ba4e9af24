/*
 * Binds the video-crop layout: a RelativeLayout root holding a CropImageView frame, a
 * CropVideoPreview and two ComposeView slots. Both inflate overloads end in bind, which requires
 * all four ids to be present and otherwise throws a NullPointerException that names the first one
 * missing.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.edit.video.CropVideoPreview;

import com.canhub.cropper.CropImageView;

public final class LayoutCropVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CropImageView cropFrame;

  /**
   * A ComposeView shows nothing until content is set on it; the binding only locates it, so that
   * content has to be supplied separately.
   */
  @NonNull
  public final ComposeView cropLayoutBottom;

  @NonNull
  public final CropVideoPreview cropPreview;

  @NonNull
  public final ComposeView cropToolbar;

  private LayoutCropVideoBinding(@NonNull RelativeLayout rootView, @NonNull CropImageView cropFrame,
      @NonNull ComposeView cropLayoutBottom, @NonNull CropVideoPreview cropPreview,
      @NonNull ComposeView cropToolbar) {
    this.rootView = rootView;
    this.cropFrame = cropFrame;
    this.cropLayoutBottom = cropLayoutBottom;
    this.cropPreview = cropPreview;
    this.cropToolbar = cropToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCropVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater does not attach; a true attachToParent adds the root to parent afterwards and so
   * requires parent to be non-null.
   */
  @NonNull
  public static LayoutCropVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_crop_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCropVideoBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break reports the exact missing view; the checks run
    // cropFrame, cropLayoutBottom, cropPreview, then cropToolbar.
    missingId: {
      id = R.id.cropFrame;
      CropImageView cropFrame = ViewBindings.findChildViewById(rootView, id);
      if (cropFrame == null) {
        break missingId;
      }

      id = R.id.cropLayoutBottom;
      ComposeView cropLayoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (cropLayoutBottom == null) {
        break missingId;
      }

      id = R.id.cropPreview;
      CropVideoPreview cropPreview = ViewBindings.findChildViewById(rootView, id);
      if (cropPreview == null) {
        break missingId;
      }

      id = R.id.cropToolbar;
      ComposeView cropToolbar = ViewBindings.findChildViewById(rootView, id);
      if (cropToolbar == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root and runs only once all four children have been
      // found.
      return new LayoutCropVideoBinding((RelativeLayout) rootView, cropFrame, cropLayoutBottom,
          cropPreview, cropToolbar);
    }
    // getResourceName turns the failing numeric id into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
