/*
 * Binds the background-music layout. It inflates R.layout.layout_background_music or wraps an
 * existing root, finds its ten required children by id, and exposes them as final fields beside
 * the LinearLayout root. Inflation always ends in bind, the only caller of the private
 * constructor, so a returned instance never holds a null view; a missing id aborts with a
 * NullPointerException that names that resource.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.custom.AudioWaveView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class LayoutBackgroundMusicBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it typed as LinearLayout so callers need no
   * cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AudioWaveView audioView;

  @NonNull
  public final MaterialCardView btnAddBackgroundAudio;

  @NonNull
  public final MaterialButton btnProcessAddBackgroundMusic;

  @NonNull
  public final ImageButton musicBtnFinish;

  @NonNull
  public final RelativeLayout musicToolbar;

  @NonNull
  public final SeekBar seekBackgroundMusicVolume;

  @NonNull
  public final SeekBar seekVideoVolume;

  @NonNull
  public final TextView txtAddBackgroundMusic;

  @NonNull
  public final TextView txtBackgroundMusicVolume;

  @NonNull
  public final TextView txtVideoVolume;

  /**
   * Only stores references; bind has null-checked every argument before calling it.
   */
  private LayoutBackgroundMusicBinding(@NonNull LinearLayout rootView,
      @NonNull AudioWaveView audioView, @NonNull MaterialCardView btnAddBackgroundAudio,
      @NonNull MaterialButton btnProcessAddBackgroundMusic, @NonNull ImageButton musicBtnFinish,
      @NonNull RelativeLayout musicToolbar, @NonNull SeekBar seekBackgroundMusicVolume,
      @NonNull SeekBar seekVideoVolume, @NonNull TextView txtAddBackgroundMusic,
      @NonNull TextView txtBackgroundMusicVolume, @NonNull TextView txtVideoVolume) {
    this.rootView = rootView;
    this.audioView = audioView;
    this.btnAddBackgroundAudio = btnAddBackgroundAudio;
    this.btnProcessAddBackgroundMusic = btnProcessAddBackgroundMusic;
    this.musicBtnFinish = musicBtnFinish;
    this.musicToolbar = musicToolbar;
    this.seekBackgroundMusicVolume = seekBackgroundMusicVolume;
    this.seekVideoVolume = seekVideoVolume;
    this.txtAddBackgroundMusic = txtAddBackgroundMusic;
    this.txtBackgroundMusicVolume = txtBackgroundMusicVolume;
    this.txtVideoVolume = txtVideoVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no container layout params and stays unattached; placing it is
   * left to the caller.
   */
  @NonNull
  public static LayoutBackgroundMusicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Parent supplies layout params only, because the inflater does not attach; attachment, when
   * requested, is a separate addView that needs a non-null parent.
   */
  @NonNull
  public static LayoutBackgroundMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_background_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in declaration order inside the missingId block; the first absent id
   * breaks out with id still set to it, so only that one is reported.
   */
  @NonNull
  public static LayoutBackgroundMusicBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching, which keeps the error message below tied to
    // whichever view was missing.
    missingId: {
      id = R.id.audioView;
      AudioWaveView audioView = ViewBindings.findChildViewById(rootView, id);
      if (audioView == null) {
        break missingId;
      }

      id = R.id.btnAddBackgroundAudio;
      // The assignment casts the found view to MaterialCardView, so the element with this id must
      // be that type or a subclass; any other type throws ClassCastException, not the missing-view
      // error.
      MaterialCardView btnAddBackgroundAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAddBackgroundAudio == null) {
        break missingId;
      }

      id = R.id.btnProcessAddBackgroundMusic;
      MaterialButton btnProcessAddBackgroundMusic = ViewBindings.findChildViewById(rootView, id);
      if (btnProcessAddBackgroundMusic == null) {
        break missingId;
      }

      id = R.id.musicBtnFinish;
      ImageButton musicBtnFinish = ViewBindings.findChildViewById(rootView, id);
      if (musicBtnFinish == null) {
        break missingId;
      }

      id = R.id.musicToolbar;
      RelativeLayout musicToolbar = ViewBindings.findChildViewById(rootView, id);
      if (musicToolbar == null) {
        break missingId;
      }

      id = R.id.seekBackgroundMusicVolume;
      // The two volume sliders are found independently, so a layout lacking only seekVideoVolume
      // passes this check and fails at the next one.
      SeekBar seekBackgroundMusicVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekBackgroundMusicVolume == null) {
        break missingId;
      }

      id = R.id.seekVideoVolume;
      SeekBar seekVideoVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVideoVolume == null) {
        break missingId;
      }

      id = R.id.txtAddBackgroundMusic;
      TextView txtAddBackgroundMusic = ViewBindings.findChildViewById(rootView, id);
      if (txtAddBackgroundMusic == null) {
        break missingId;
      }

      id = R.id.txtBackgroundMusicVolume;
      TextView txtBackgroundMusicVolume = ViewBindings.findChildViewById(rootView, id);
      if (txtBackgroundMusicVolume == null) {
        break missingId;
      }

      id = R.id.txtVideoVolume;
      TextView txtVideoVolume = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoVolume == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; it runs only after all ten
      // lookups have succeeded.
      return new LayoutBackgroundMusicBinding((LinearLayout) rootView, audioView,
          btnAddBackgroundAudio, btnProcessAddBackgroundMusic, musicBtnFinish, musicToolbar,
          seekBackgroundMusicVolume, seekVideoVolume, txtAddBackgroundMusic,
          txtBackgroundMusicVolume, txtVideoVolume);
    }
    // Only reached by a break; getResourceName converts the failing id into its readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
