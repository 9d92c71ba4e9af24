/*
 * Binds dialog_brush, exposing the brush preview image, two Material sliders and a RecyclerView as
 * typed fields. Each inflate overload inflates without attaching, optionally adds the root to
 * parent and then delegates to bind. bind also works alone on a view inflated elsewhere. Every
 * field is non-null once construction succeeds, because bind throws before reaching the
 * constructor otherwise.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.slider.Slider;

/** View binding of layout/dialog_brush. */
public final class DialogBrushBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgBrushPreview;

  @NonNull
  public final Slider sliderBrushSize;

  @NonNull
  public final Slider sliderOpacity;

  @NonNull
  public final RecyclerView recyclerView;

  private DialogBrushBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgBrushPreview, @NonNull Slider sliderBrushSize, @NonNull Slider sliderOpacity, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.imgBrushPreview = imgBrushPreview;
    this.sliderBrushSize = sliderBrushSize;
    this.sliderOpacity = sliderOpacity;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBrushBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBrushBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, or addView throws. With a null parent,
    // the root's layout_ attributes have no parent to resolve against and are ignored by
    // LayoutInflater.
    View root = inflater.inflate(R.layout.dialog_brush, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DialogBrushBinding bind(@NonNull View rootView) {
    // Checks run in a fixed order: preview, size slider, opacity slider, then list. The first
    // missing view throws NullPointerException with its full resource name, in the form
    // package:id/name, so later ids are never reported in the same run.
    ImageView imgBrushPreview = ViewBindings.findChildViewById(rootView, R.id.imgBrushPreview);
    if (imgBrushPreview == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.imgBrushPreview));
    // The lookup is generic and unchecked, so a view with this id that is not a Slider fails the
    // assignment with ClassCastException rather than with the missing-view message.
    Slider sliderBrushSize = ViewBindings.findChildViewById(rootView, R.id.sliderBrushSize);
    if (sliderBrushSize == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.sliderBrushSize));
    Slider sliderOpacity = ViewBindings.findChildViewById(rootView, R.id.sliderOpacity);
    if (sliderOpacity == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.sliderOpacity));
    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
    if (recyclerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recyclerView));
    // The cast requires the layout's root to be a LinearLayout; any other root type throws
    // ClassCastException, and only after all four children were found.
    return new DialogBrushBinding((LinearLayout) rootView, imgBrushPreview, sliderBrushSize, sliderOpacity, recyclerView);
  }
}
