/*
 * Collapsing header that, while attached under an AppBarLayout, tells the enclosing
 * CoordinatorLayout to refresh dependent views on every scroll offset change. It also keeps the
 * last title set on it.
 */
package app.iso.gk.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class GalleryHeaderLayout extends CollapsingToolbarLayout {

	/**
	 * Each offset change asks the coordinator to re-run its dependency callbacks for the app bar,
	 * so views depending on it follow the header as it scrolls.
	 */
	private final AppBarLayout.OnOffsetChangedListener followOffset = (appBarLayout, verticalOffset) -> {
		if (appBarLayout.getParent() instanceof CoordinatorLayout)
			((CoordinatorLayout) appBarLayout.getParent())
				.dispatchDependentViewsChanged(appBarLayout);
	};

	private AppBarLayout appBar;
	private CharSequence pageTitle;

	public GalleryHeaderLayout(Context context, AttributeSet attrs) {super(context, attrs);}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getParent() instanceof AppBarLayout) {
			appBar = (AppBarLayout) getParent();
			// The listener is added only when the direct parent is an AppBarLayout, and removed on
			// detach so the app bar holds no reference to a detached header.
			appBar.addOnOffsetChangedListener(followOffset);
		}
	}

	@Override protected void onDetachedFromWindow() {
		if (appBar != null) appBar.removeOnOffsetChangedListener(followOffset);
		appBar = null;
		super.onDetachedFromWindow();
	}

	@Override public void setTitle(CharSequence title) {
		pageTitle = title;
		super.setTitle(title);
	}

	@Override public CharSequence getTitle() {
		// The title last given to setTitle is returned first, and the base title is used only when
		// none was set.
		return pageTitle != null ? pageTitle : super.getTitle();
	}
}
