/*
 * Gives typed access to dialog_text_video under a LinearLayout root: an EditText, a
 * MaterialButtonToggleGroup and two Buttons. Both inflate overloads end in bind, which can also be
 * called on a view inflated elsewhere. bind looks up each control, throws for the first one
 * missing, and builds the binding only when all four are present.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.iso.gk.R;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.material.button.MaterialButtonToggleGroup;

/** View binding of layout/dialog_text_video. */
public final class DialogTextVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText txtVideo;

  @NonNull
  public final MaterialButtonToggleGroup toggleTextPosition;

  @NonNull
  public final Button btnAddText;

  @NonNull
  public final Button btnFinish;

  private DialogTextVideoBinding(@NonNull LinearLayout rootView, @NonNull EditText txtVideo, @NonNull MaterialButtonToggleGroup toggleTextPosition, @NonNull Button btnAddText, @NonNull Button btnFinish) {
    this.rootView = rootView;
    this.txtVideo = txtVideo;
    this.toggleTextPosition = toggleTextPosition;
    this.btnAddText = btnAddText;
    this.btnFinish = btnFinish;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true. The view is added after inflation, so
    // the returned root is the layout itself and not parent.
    View root = inflater.inflate(R.layout.dialog_text_video, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DialogTextVideoBinding bind(@NonNull View rootView) {
    // The order is txtVideo, toggleTextPosition, btnAddText, btnFinish. For example, if both
    // buttons are missing, only btnAddText appears in the NullPointerException message.
    EditText txtVideo = ViewBindings.findChildViewById(rootView, R.id.txtVideo);
    if (txtVideo == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.txtVideo));
    // findChildViewById is generic and unchecked, so a view with this id of another class fails
    // this assignment with ClassCastException rather than with the missing-view message.
    MaterialButtonToggleGroup toggleTextPosition = ViewBindings.findChildViewById(rootView, R.id.toggleTextPosition);
    if (toggleTextPosition == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toggleTextPosition));
    Button btnAddText = ViewBindings.findChildViewById(rootView, R.id.btnAddText);
    if (btnAddText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btnAddText));
    Button btnFinish = ViewBindings.findChildViewById(rootView, R.id.btnFinish);
    if (btnFinish == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btnFinish));
    // The root must be a LinearLayout; another root type throws ClassCastException at this cast.
    return new DialogTextVideoBinding((LinearLayout) rootView, txtVideo, toggleTextPosition, btnAddText, btnFinish);
  }
}
