/*
 * Gives typed access to the three controls of dialog_text under a LinearLayout root: an EditText,
 * a RecyclerView and a Button. Callers either inflate through the overloads or call bind on a view
 * they already have. Both paths check that each control exists before the binding is built, so its
 * fields are never null.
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
import androidx.recyclerview.widget.RecyclerView;

/** View binding of layout/dialog_text. */
public final class DialogTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText txtPhoto;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button btnAddText;

  private DialogTextBinding(@NonNull LinearLayout rootView, @NonNull EditText txtPhoto, @NonNull RecyclerView recyclerView, @NonNull Button btnAddText) {
    this.rootView = rootView;
    this.txtPhoto = txtPhoto;
    this.recyclerView = recyclerView;
    this.btnAddText = btnAddText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true; inflating unattached keeps the returned
    // view the layout root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_text, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DialogTextBinding bind(@NonNull View rootView) {
    // The checks run in the order txtPhoto, recyclerView, btnAddText, and only the first absent
    // view is reported. Correcting one id in the layout can therefore surface another missing id
    // on the next run.
    EditText txtPhoto = ViewBindings.findChildViewById(rootView, R.id.txtPhoto);
    if (txtPhoto == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.txtPhoto));
    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
    if (recyclerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recyclerView));
    Button btnAddText = ViewBindings.findChildViewById(rootView, R.id.btnAddText);
    if (btnAddText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btnAddText));
    // Requires the layout's root to be a LinearLayout, otherwise this cast throws
    // ClassCastException after every child lookup has succeeded.
    return new DialogTextBinding((LinearLayout) rootView, txtPhoto, recyclerView, btnAddText);
  }
}
