/*
 * Holds typed references to the two required children of the activity_main layout, a ComposeView
 * and a GalleryBottomNavigationView, under a RelativeLayout root. The inflate overloads build the
 * tree with attachToRoot false, optionally add it to a parent, and pass the root to bind. bind
 * looks up floatingMusicShortcut and then nav_view, and either builds the binding or throws a
 * NullPointerException naming the first id not found.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ComposeView floatingMusicShortcut;

  @NonNull
  public final GalleryBottomNavigationView navView;

  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull ComposeView floatingMusicShortcut, @NonNull GalleryBottomNavigationView navView) {
    this.rootView = rootView;
    this.floatingMusicShortcut = floatingMusicShortcut;
    this.navView = navView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.floatingMusicShortcut;
      ComposeView floatingMusicShortcut = ViewBindings.findChildViewById(rootView, id);
      if (floatingMusicShortcut == null) {
        break missingId;
      }

      // Looked up by the layout id nav_view, which is spelled differently from the navView field.
      id = R.id.nav_view;
      GalleryBottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // The root is cast without its own check, so a root that is not a RelativeLayout fails here
      // with ClassCastException, after both lookups have succeeded.
      return new ActivityMainBinding((RelativeLayout) rootView, floatingMusicShortcut, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
