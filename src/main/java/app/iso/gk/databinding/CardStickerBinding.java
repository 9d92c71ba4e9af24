/*
 * Wraps the card_sticker layout, whose whole tree is a single SquareImageView. bind has no
 * children to look up: it checks for null and casts the root, which serves as both rootView and
 * imgSticker.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.iso.gk.R;
import app.iso.gk.utils.SquareImageView;

public final class CardStickerBinding implements ViewBinding {
  @NonNull
  private final SquareImageView rootView;

  /**
   * Same object as rootView, not a separate child view.
   */
  @NonNull
  public final SquareImageView imgSticker;

  private CardStickerBinding(@NonNull SquareImageView rootView,
      @NonNull SquareImageView imgSticker) {
    this.rootView = rootView;
    this.imgSticker = imgSticker;
  }

  @Override
  @NonNull
  public SquareImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the image itself rather than parent; with attachToParent true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.card_sticker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardStickerBinding bind(@NonNull View rootView) {
    // Without child lookups, a null root would pass the cast silently and yield a binding holding
    // nulls, so it is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the root is not a SquareImageView.
    SquareImageView imgSticker = (SquareImageView) rootView;

    return new CardStickerBinding((SquareImageView) rootView, imgSticker);
  }
}
