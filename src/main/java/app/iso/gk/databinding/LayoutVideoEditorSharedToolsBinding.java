/*
 * Binds the shared video editor tools layout, whose FrameLayout root doubles as the layoutBottom
 * field. bind looks up the two scroll views as optional lookups whose results may be null. It then
 * requires only the Compose host and throws with that id's name if it is absent. The inflate
 * overloads load the layout resource and hand the root to bind.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.utils.SelectionActionScrollView;

public final class LayoutVideoEditorSharedToolsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout layoutBottom;

  /**
   * Null when the bound layout has no view with this id; check it before use, as with
   * videoEditorToolbarScroll below.
   */
  @Nullable
  public final ScrollView videoEditorRailScroll;

  @Nullable
  public final SelectionActionScrollView videoEditorToolbarScroll;

  @NonNull
  public final ComposeView videoEditorTools;

  private LayoutVideoEditorSharedToolsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout layoutBottom, @Nullable ScrollView videoEditorRailScroll,
      @Nullable SelectionActionScrollView videoEditorToolbarScroll,
      @NonNull ComposeView videoEditorTools) {
    this.rootView = rootView;
    this.layoutBottom = layoutBottom;
    this.videoEditorRailScroll = videoEditorRailScroll;
    this.videoEditorToolbarScroll = videoEditorToolbarScroll;
    this.videoEditorTools = videoEditorTools;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVideoEditorSharedToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVideoEditorSharedToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_video_editor_shared_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVideoEditorSharedToolsBinding bind(@NonNull View rootView) {
    // layoutBottom is not looked up by id: it is the root itself, so it and getRoot return the
    // same object, and a root of another type fails this cast before any lookup.
    FrameLayout layoutBottom = (FrameLayout) rootView;

    // These two views are optional and may be absent from the layout.
    ScrollView videoEditorRailScroll = ViewBindings.findChildViewById(rootView,
        R.id.videoEditorRailScroll);

    // Neither optional result is checked, so an absent view here leaves its field null instead of
    // ending bind.
    SelectionActionScrollView videoEditorToolbarScroll = ViewBindings.findChildViewById(rootView,
        R.id.videoEditorToolbarScroll);

    int id;
    missingId: {
      // Only videoEditorTools is required; if it is absent, id still holds its value and the
      // exception names it.
      id = R.id.videoEditorTools;
      ComposeView videoEditorTools = ViewBindings.findChildViewById(rootView, id);
      if (videoEditorTools == null) {
        break missingId;
      }

      return new LayoutVideoEditorSharedToolsBinding((FrameLayout) rootView, layoutBottom,
          videoEditorRailScroll, videoEditorToolbarScroll, videoEditorTools);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
