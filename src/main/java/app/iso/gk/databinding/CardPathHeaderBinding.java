/*
 * Binds the card_path_header layout: a LinearLayout root holding a collapse toggle image, a
 * RecyclerView of subfolder shortcuts, and three text views for path name, full path and count.
 * inflate creates the tree and defers to bind, which fetches the five children by id and builds
 * the instance. Callers then read the public final fields directly; nothing here is re-looked-up
 * later.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

public final class CardPathHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnToggleCollapse;

  /**
   * Only the view reference is held; no adapter or layout manager is attached here.
   */
  @NonNull
  public final RecyclerView subfolderShortcuts;

  @NonNull
  public final TextView txtFullPath;

  @NonNull
  public final TextView txtPathCount;

  @NonNull
  public final TextView txtPathName;

  private CardPathHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnToggleCollapse, @NonNull RecyclerView subfolderShortcuts,
      @NonNull TextView txtFullPath, @NonNull TextView txtPathCount,
      @NonNull TextView txtPathName) {
    this.rootView = rootView;
    this.btnToggleCollapse = btnToggleCollapse;
    this.subfolderShortcuts = subfolderShortcuts;
    this.txtFullPath = txtFullPath;
    this.txtPathCount = txtPathCount;
    this.txtPathName = txtPathName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardPathHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardPathHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the header root rather than parent, which bind needs. A true
    // attachToParent then calls addView on parent, so parent must not be null.
    View root = inflater.inflate(R.layout.card_path_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardPathHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnToggleCollapse;
      ImageView btnToggleCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleCollapse == null) {
        break missingId;
      }

      // Checked second, so if both subfolderShortcuts and txtPathName are missing, the error names
      // subfolderShortcuts.
      id = R.id.subfolderShortcuts;
      RecyclerView subfolderShortcuts = ViewBindings.findChildViewById(rootView, id);
      if (subfolderShortcuts == null) {
        break missingId;
      }

      id = R.id.txtFullPath;
      TextView txtFullPath = ViewBindings.findChildViewById(rootView, id);
      if (txtFullPath == null) {
        break missingId;
      }

      id = R.id.txtPathCount;
      TextView txtPathCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPathCount == null) {
        break missingId;
      }

      id = R.id.txtPathName;
      TextView txtPathName = ViewBindings.findChildViewById(rootView, id);
      if (txtPathName == null) {
        break missingId;
      }

      // The root must be a LinearLayout; a different root type fails here with ClassCastException
      // rather than with the missing-view message.
      return new CardPathHeaderBinding((LinearLayout) rootView, btnToggleCollapse,
          subfolderShortcuts, txtFullPath, txtPathCount, txtPathName);
    }
    // id still holds the lookup that failed, because each step sets it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
