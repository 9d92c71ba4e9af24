/*
 * Holds typed references to the views of the merge screen layout, so callers reach them without
 * repeating id lookups. Callers get an instance from inflate, which builds the layout and hands
 * its root to bind, or they call bind directly on a root that is already inflated. bind looks up
 * each required child by id and wraps the included processing layout in its own binding. It then
 * either returns a fully populated instance or throws, naming the first id it could not find. All
 * fields are final and set once in the private constructor, so an instance never changes which
 * views it points to.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.AudioWaveView;
import app.iso.gk.ui.edit.MergePlaybackPanel;
import app.iso.gk.utils.SelectionActionScrollView;

import com.google.android.material.card.MaterialCardView;

public final class ActivityMergeBinding implements ViewBinding {
  /**
   * Outermost view of the inflated layout, returned by getRoot; main holds this same object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AudioWaveView audioView;

  @NonNull
  public final ImageView btnDeleteAudio;

  @NonNull
  public final ComposeView btnNextClip;

  @NonNull
  public final ComposeView btnPreviewMute;

  @NonNull
  public final ComposeView btnPreviewPlayPause;

  @NonNull
  public final ComposeView btnPreviousClip;

  @NonNull
  public final LinearLayout btns;

  @NonNull
  public final MaterialCardView layoutBackgroundAudio;

  @NonNull
  public final SelectionActionScrollView layoutBtnGeneral;

  /**
   * Binding for an included layout rather than a single view; bind builds it from the view found
   * under this id, so the included children are reached through it.
   */
  @NonNull
  public final LayoutProcessingBinding layoutProcessing;

  @NonNull
  public final ComposeView layoutTop;

  /**
   * Not looked up by id: bind assigns the cast root here, so this is the same object as rootView.
   */
  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final View mergeGestures;

  @NonNull
  public final MergePlaybackPanel mergePlayback;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView txtAddBackgroundMusic;

  @NonNull
  public final ComposeView videoEditorTools;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null before calling this.
   */
  private ActivityMergeBinding(@NonNull RelativeLayout rootView, @NonNull AudioWaveView audioView,
      @NonNull ImageView btnDeleteAudio, @NonNull ComposeView btnNextClip,
      @NonNull ComposeView btnPreviewMute, @NonNull ComposeView btnPreviewPlayPause,
      @NonNull ComposeView btnPreviousClip, @NonNull LinearLayout btns,
      @NonNull MaterialCardView layoutBackgroundAudio,
      @NonNull SelectionActionScrollView layoutBtnGeneral,
      @NonNull LayoutProcessingBinding layoutProcessing, @NonNull ComposeView layoutTop,
      @NonNull RelativeLayout main, @NonNull View mergeGestures,
      @NonNull MergePlaybackPanel mergePlayback, @NonNull PlayerView playerView,
      @NonNull RecyclerView recyclerView, @NonNull TextView txtAddBackgroundMusic,
      @NonNull ComposeView videoEditorTools) {
    this.rootView = rootView;
    this.audioView = audioView;
    this.btnDeleteAudio = btnDeleteAudio;
    this.btnNextClip = btnNextClip;
    this.btnPreviewMute = btnPreviewMute;
    this.btnPreviewPlayPause = btnPreviewPlayPause;
    this.btnPreviousClip = btnPreviousClip;
    this.btns = btns;
    this.layoutBackgroundAudio = layoutBackgroundAudio;
    this.layoutBtnGeneral = layoutBtnGeneral;
    this.layoutProcessing = layoutProcessing;
    this.layoutTop = layoutTop;
    this.main = main;
    this.mergeGestures = mergeGestures;
    this.mergePlayback = mergePlayback;
    this.playerView = playerView;
    this.recyclerView = recyclerView;
    this.txtAddBackgroundMusic = txtAddBackgroundMusic;
    this.videoEditorTools = videoEditorTools;
  }

  /**
   * Returns the outermost view, the one to hand to setContentView or to add to a container.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters are not resolved against any
   * container and nothing is attached.
   */
  @NonNull
  public static ActivityMergeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMergeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so the root gets layout parameters matching
    // the parent's type but is not yet added to it.
    View root = inflater.inflate(R.layout.activity_merge, parent, false);
    if (attachToParent) {
      // Attaching happens here only on request; when attachToParent is true the parent must be
      // non-null, because addView is called on it directly.
      parent.addView(root);
    }
    // Runs the id lookups; any required view missing from the layout makes this throw instead of
    // returning.
    return bind(root);
  }

  @NonNull
  public static ActivityMergeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup stores its id before searching, so a null result breaks out with id naming
      // exactly that view. Lookups run in a fixed order and only the first missing view is
      // reported. For example, a root lacking btnNextClip passes the first two checks, breaks at
      // the third, and the message names btnNextClip.
      id = R.id.audioView;
      AudioWaveView audioView = ViewBindings.findChildViewById(rootView, id);
      if (audioView == null) {
        break missingId;
      }

      id = R.id.btnDeleteAudio;
      ImageView btnDeleteAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAudio == null) {
        break missingId;
      }

      id = R.id.btnNextClip;
      ComposeView btnNextClip = ViewBindings.findChildViewById(rootView, id);
      if (btnNextClip == null) {
        break missingId;
      }

      id = R.id.btnPreviewMute;
      ComposeView btnPreviewMute = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewMute == null) {
        break missingId;
      }

      id = R.id.btnPreviewPlayPause;
      ComposeView btnPreviewPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPreviousClip;
      ComposeView btnPreviousClip = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviousClip == null) {
        break missingId;
      }

      id = R.id.btns;
      LinearLayout btns = ViewBindings.findChildViewById(rootView, id);
      if (btns == null) {
        break missingId;
      }

      id = R.id.layoutBackgroundAudio;
      MaterialCardView layoutBackgroundAudio = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackgroundAudio == null) {
        break missingId;
      }

      id = R.id.layoutBtnGeneral;
      SelectionActionScrollView layoutBtnGeneral = ViewBindings.findChildViewById(rootView, id);
      if (layoutBtnGeneral == null) {
        break missingId;
      }

      id = R.id.layoutProcessing;
      View layoutProcessing = ViewBindings.findChildViewById(rootView, id);
      if (layoutProcessing == null) {
        break missingId;
      }
      // The wrapping runs only after the null check, so the nested bind never receives null;
      // anything it throws passes straight out of this method.
      LayoutProcessingBinding binding_layoutProcessing = LayoutProcessingBinding.bind(layoutProcessing);

      id = R.id.layoutTop;
      ComposeView layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      // This is the root itself, so it is taken by cast rather than found by a child search; a
      // root that is not a RelativeLayout throws ClassCastException here, before the remaining
      // lookups run.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.mergeGestures;
      View mergeGestures = ViewBindings.findChildViewById(rootView, id);
      if (mergeGestures == null) {
        break missingId;
      }

      id = R.id.mergePlayback;
      MergePlaybackPanel mergePlayback = ViewBindings.findChildViewById(rootView, id);
      if (mergePlayback == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.txtAddBackgroundMusic;
      TextView txtAddBackgroundMusic = ViewBindings.findChildViewById(rootView, id);
      if (txtAddBackgroundMusic == null) {
        break missingId;
      }

      id = R.id.videoEditorTools;
      ComposeView videoEditorTools = ViewBindings.findChildViewById(rootView, id);
      if (videoEditorTools == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root is cast again for rootView, so rootView
      // and main are the same object.
      return new ActivityMergeBinding((RelativeLayout) rootView, audioView, btnDeleteAudio,
          btnNextClip, btnPreviewMute, btnPreviewPlayPause, btnPreviousClip, btns,
          layoutBackgroundAudio, layoutBtnGeneral, binding_layoutProcessing, layoutTop, main,
          mergeGestures, mergePlayback, playerView, recyclerView, txtAddBackgroundMusic,
          videoEditorTools);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name, so the exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
