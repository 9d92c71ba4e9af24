/*
 * Binds dialog_sticker, whose root view is itself the RecyclerView, so the binding holds that one
 * view under two names. bind does no child lookup and never throws a missing-view error.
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
import androidx.recyclerview.widget.RecyclerView;

/** View binding of layout/dialog_sticker. */
public final class DialogStickerBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private DialogStickerBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_sticker, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DialogStickerBinding bind(@NonNull View rootView) {

    // Both arguments are the same object, so getRoot() and recyclerView can be used in place of
    // each other. A root that is not a RecyclerView fails here with ClassCastException.
    return new DialogStickerBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}
