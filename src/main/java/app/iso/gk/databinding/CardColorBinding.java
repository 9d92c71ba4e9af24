/*
 * Binds layout card_color. bind finds imgColor and imgColorUsed under the given root and wraps
 * them with it, and the inflate overloads inflate the layout and then call bind. The root is cast
 * to FrameLayout, so the layout's top view has to be one.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

/** View binding of layout/card_color. */
public final class CardColorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View imgColor;

  @NonNull
  public final ImageView imgColorUsed;

  private CardColorBinding(@NonNull FrameLayout rootView, @NonNull View imgColor, @NonNull ImageView imgColorUsed) {
    this.rootView = rootView;
    this.imgColor = imgColor;
    this.imgColorUsed = imgColorUsed;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardColorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach set to false and added by hand afterwards, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.card_color, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static CardColorBinding bind(@NonNull View rootView) {
    View imgColor = ViewBindings.findChildViewById(rootView, R.id.imgColor);
    // A missing view fails at once, with the resource name in the message, instead of leaving a
    // null field.
    if (imgColor == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imgColor));
    ImageView imgColorUsed = ViewBindings.findChildViewById(rootView, R.id.imgColorUsed);
    if (imgColorUsed == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imgColorUsed));
    return new CardColorBinding((FrameLayout) rootView, imgColor, imgColorUsed);
  }
}
