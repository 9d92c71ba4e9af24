/*
 * Wraps an inflated card_for_you_parent layout and holds typed references to its title text and
 * its nested RecyclerView, so callers avoid repeated view lookups. Both inflate overloads lead
 * into bind. bind checks each required child and either returns a complete binding or throws,
 * naming the first missing id.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

/** Binding for card_for_you_parent: one For You album, its title and a row of its media. */
public final class CardForYouParentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewChild;

  @NonNull
  public final TextView txtTitle;

  private CardForYouParentBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewChild, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.recyclerViewChild = recyclerViewChild;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardForYouParentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardForYouParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then adding the view by hand returns the inflated
    // root rather than the parent, while parent still supplies layout params. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.card_for_you_parent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardForYouParentBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being checked, so after a break the exception names exactly the
    // missing view; recyclerViewChild is checked before txtTitle.
    missingId: {
      id = R.id.recyclerViewChild;
      RecyclerView recyclerViewChild = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewChild == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout; any other root type throws ClassCastException
      // here.
      return new CardForYouParentBinding((LinearLayout) rootView, recyclerViewChild, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
