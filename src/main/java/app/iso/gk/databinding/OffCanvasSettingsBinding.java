/*
 * Binds the views of the off_canvas_settings layout to typed final fields, so callers can reach
 * each control without doing their own lookups. The static inflate methods build the view tree
 * from R.layout.off_canvas_settings and pass its root to bind. bind fetches each child view by id
 * in a fixed order and hands them, with the root, to the private constructor. A binding object
 * exists only if every lookup succeeded; otherwise bind throws, naming the first id it could not
 * find. The object holds no state beyond these view references and the root that getRoot returns.
 */
package app.iso.gk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.iso.gk.R;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot. Every public
 * field is final and non-null once the object exists, because the only constructor is private and
 * bind calls it only after all lookups have returned a view.
 */
public final class OffCanvasSettingsBinding implements ViewBinding {
  /**
   * Kept private and typed as LinearLayout. bind casts the supplied root to this type, so a root
   * of any other class fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field refers to the view found under the root by the id of the same name. Fields
   * are final, so binding a different tree needs a new binding object.
   */
  @NonNull
  public final LinearLayout applyAllAlbums;

  @NonNull
  public final FrameLayout btnApplyColumnCount;

  @NonNull
  public final FrameLayout btnApplyPreviewCount;

  @NonNull
  public final FrameLayout btnApplySorting;

  @NonNull
  public final FrameLayout btnApplyViewType;

  @NonNull
  public final ImageButton btnCloseSettings;

  @NonNull
  public final TextView btnCollections;

  @NonNull
  public final LinearLayout btnColumnCount;

  @NonNull
  public final TextView btnDeleteCache;

  @NonNull
  public final ImageButton btnDuplicateFolder;

  @NonNull
  public final LinearLayout btnLanguage;

  @NonNull
  public final LinearLayout btnPreviewCount;

  @NonNull
  public final LinearLayout btnSdCardAccess;

  @NonNull
  public final LinearLayout btnSettings;

  @NonNull
  public final LinearLayout btnSorting;

  @NonNull
  public final LinearLayout btnTheme;

  /**
   * Declared as the AppCompat button class, so the view carrying this id must be that class or a
   * subclass, or the assignment in bind fails.
   */
  @NonNull
  public final AppCompatButton btnTransferProgress;

  @NonNull
  public final LinearLayout btnViewType;

  @NonNull
  public final FrameLayout columnChoices;

  @NonNull
  public final FrameLayout layoutChoices;

  @NonNull
  public final LinearLayout layoutColumnCountOptions;

  @NonNull
  public final LinearLayout layoutPreviewCountOptions;

  @NonNull
  public final LinearLayout layoutSortingOptions;

  @NonNull
  public final LinearLayout layoutStorageInfo;

  @NonNull
  public final LinearLayout layoutViewTypeOptions;

  @NonNull
  public final FrameLayout previewChoices;

  @NonNull
  public final FrameLayout sortChoices;

  @NonNull
  public final TextView txtCache;

  @NonNull
  public final TextView txtColumnCount;

  @NonNull
  public final TextView txtCurrentLanguage;

  @NonNull
  public final TextView txtExternalDriveStorage;

  @NonNull
  public final TextView txtInternalStorage;

  @NonNull
  public final TextView txtPreviewCount;

  @NonNull
  public final TextView txtSdCardAccess;

  @NonNull
  public final TextView txtSdStorage;

  @NonNull
  public final TextView txtSettingsTarget;

  @NonNull
  public final TextView txtSorting;

  @NonNull
  public final TextView txtTheme;

  @NonNull
  public final TextView txtThemeIcon;

  @NonNull
  public final TextView txtVersionApp;

  @NonNull
  public final TextView txtViewType;

  /**
   * Private, so instances come only from bind. It stores references and performs no checks of its
   * own, relying on bind to pass only views that were found.
   */
  private OffCanvasSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout applyAllAlbums, @NonNull FrameLayout btnApplyColumnCount,
      @NonNull FrameLayout btnApplyPreviewCount, @NonNull FrameLayout btnApplySorting,
      @NonNull FrameLayout btnApplyViewType, @NonNull ImageButton btnCloseSettings,
      @NonNull TextView btnCollections, @NonNull LinearLayout btnColumnCount,
      @NonNull TextView btnDeleteCache, @NonNull ImageButton btnDuplicateFolder,
      @NonNull LinearLayout btnLanguage, @NonNull LinearLayout btnPreviewCount,
      @NonNull LinearLayout btnSdCardAccess, @NonNull LinearLayout btnSettings,
      @NonNull LinearLayout btnSorting, @NonNull LinearLayout btnTheme,
      @NonNull AppCompatButton btnTransferProgress, @NonNull LinearLayout btnViewType,
      @NonNull FrameLayout columnChoices, @NonNull FrameLayout layoutChoices,
      @NonNull LinearLayout layoutColumnCountOptions,
      @NonNull LinearLayout layoutPreviewCountOptions, @NonNull LinearLayout layoutSortingOptions,
      @NonNull LinearLayout layoutStorageInfo, @NonNull LinearLayout layoutViewTypeOptions,
      @NonNull FrameLayout previewChoices, @NonNull FrameLayout sortChoices,
      @NonNull TextView txtCache, @NonNull TextView txtColumnCount,
      @NonNull TextView txtCurrentLanguage, @NonNull TextView txtExternalDriveStorage,
      @NonNull TextView txtInternalStorage, @NonNull TextView txtPreviewCount,
      @NonNull TextView txtSdCardAccess, @NonNull TextView txtSdStorage,
      @NonNull TextView txtSettingsTarget, @NonNull TextView txtSorting, @NonNull TextView txtTheme,
      @NonNull TextView txtThemeIcon, @NonNull TextView txtVersionApp,
      @NonNull TextView txtViewType) {
    // Assignments mirror the argument order of the constructor call in bind. Swapping two
    // arguments of the same type there would still compile, yet would bind those fields to the
    // wrong views.
    this.rootView = rootView;
    this.applyAllAlbums = applyAllAlbums;
    this.btnApplyColumnCount = btnApplyColumnCount;
    this.btnApplyPreviewCount = btnApplyPreviewCount;
    this.btnApplySorting = btnApplySorting;
    this.btnApplyViewType = btnApplyViewType;
    this.btnCloseSettings = btnCloseSettings;
    this.btnCollections = btnCollections;
    this.btnColumnCount = btnColumnCount;
    this.btnDeleteCache = btnDeleteCache;
    this.btnDuplicateFolder = btnDuplicateFolder;
    this.btnLanguage = btnLanguage;
    this.btnPreviewCount = btnPreviewCount;
    this.btnSdCardAccess = btnSdCardAccess;
    this.btnSettings = btnSettings;
    this.btnSorting = btnSorting;
    this.btnTheme = btnTheme;
    this.btnTransferProgress = btnTransferProgress;
    this.btnViewType = btnViewType;
    this.columnChoices = columnChoices;
    this.layoutChoices = layoutChoices;
    this.layoutColumnCountOptions = layoutColumnCountOptions;
    this.layoutPreviewCountOptions = layoutPreviewCountOptions;
    this.layoutSortingOptions = layoutSortingOptions;
    this.layoutStorageInfo = layoutStorageInfo;
    this.layoutViewTypeOptions = layoutViewTypeOptions;
    this.previewChoices = previewChoices;
    this.sortChoices = sortChoices;
    this.txtCache = txtCache;
    this.txtColumnCount = txtColumnCount;
    this.txtCurrentLanguage = txtCurrentLanguage;
    this.txtExternalDriveStorage = txtExternalDriveStorage;
    this.txtInternalStorage = txtInternalStorage;
    this.txtPreviewCount = txtPreviewCount;
    this.txtSdCardAccess = txtSdCardAccess;
    this.txtSdStorage = txtSdStorage;
    this.txtSettingsTarget = txtSettingsTarget;
    this.txtSorting = txtSorting;
    this.txtTheme = txtTheme;
    this.txtThemeIcon = txtThemeIcon;
    this.txtVersionApp = txtVersionApp;
    this.txtViewType = txtViewType;
  }

  /**
   * Returns the same LinearLayout that was passed to bind, typed more narrowly than the
   * ViewBinding interface requires.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container.
   * Use the three-argument form when a container is known.
   */
  @NonNull
  public static OffCanvasSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With true and a null parent, the addView
   * call throws NullPointerException.
   */
  @NonNull
  public static OffCanvasSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params suited to it, but attaching is
    // always left to the next step. If the inflater attached, it would return the parent instead
    // of the layout root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.off_canvas_settings, parent, false);
    if (attachToParent) {
      // addView runs before bind, so if a lookup fails, the new tree is still left attached to
      // parent when the exception propagates.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already built tree, not only one from inflate. rootView must be a LinearLayout
   * containing every id below, and the lookups stop at the first one that is missing.
   */
  @NonNull
  public static OffCanvasSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    // A missing view breaks out of this labelled block. That skips the constructor call and falls
    // through to the error path, with id still holding the id that failed.
    missingId: {
      id = R.id.applyAllAlbums;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment.
      // A view of a different class under this id throws ClassCastException instead of reaching
      // the null check.
      LinearLayout applyAllAlbums = ViewBindings.findChildViewById(rootView, id);
      if (applyAllAlbums == null) {
        break missingId;
      }

      id = R.id.btnApplyColumnCount;
      FrameLayout btnApplyColumnCount = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyColumnCount == null) {
        break missingId;
      }

      id = R.id.btnApplyPreviewCount;
      FrameLayout btnApplyPreviewCount = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPreviewCount == null) {
        break missingId;
      }

      id = R.id.btnApplySorting;
      FrameLayout btnApplySorting = ViewBindings.findChildViewById(rootView, id);
      if (btnApplySorting == null) {
        break missingId;
      }

      id = R.id.btnApplyViewType;
      FrameLayout btnApplyViewType = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyViewType == null) {
        break missingId;
      }

      id = R.id.btnCloseSettings;
      ImageButton btnCloseSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSettings == null) {
        break missingId;
      }

      id = R.id.btnCollections;
      TextView btnCollections = ViewBindings.findChildViewById(rootView, id);
      if (btnCollections == null) {
        break missingId;
      }

      id = R.id.btnColumnCount;
      LinearLayout btnColumnCount = ViewBindings.findChildViewById(rootView, id);
      if (btnColumnCount == null) {
        break missingId;
      }

      id = R.id.btnDeleteCache;
      TextView btnDeleteCache = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteCache == null) {
        break missingId;
      }

      id = R.id.btnDuplicateFolder;
      ImageButton btnDuplicateFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnDuplicateFolder == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      LinearLayout btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnPreviewCount;
      LinearLayout btnPreviewCount = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewCount == null) {
        break missingId;
      }

      id = R.id.btnSdCardAccess;
      LinearLayout btnSdCardAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnSdCardAccess == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSorting;
      LinearLayout btnSorting = ViewBindings.findChildViewById(rootView, id);
      if (btnSorting == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      LinearLayout btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.btnTransferProgress;
      AppCompatButton btnTransferProgress = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferProgress == null) {
        break missingId;
      }

      id = R.id.btnViewType;
      LinearLayout btnViewType = ViewBindings.findChildViewById(rootView, id);
      if (btnViewType == null) {
        break missingId;
      }

      id = R.id.columnChoices;
      FrameLayout columnChoices = ViewBindings.findChildViewById(rootView, id);
      if (columnChoices == null) {
        break missingId;
      }

      id = R.id.layoutChoices;
      FrameLayout layoutChoices = ViewBindings.findChildViewById(rootView, id);
      if (layoutChoices == null) {
        break missingId;
      }

      id = R.id.layoutColumnCountOptions;
      LinearLayout layoutColumnCountOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutColumnCountOptions == null) {
        break missingId;
      }

      id = R.id.layoutPreviewCountOptions;
      LinearLayout layoutPreviewCountOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutPreviewCountOptions == null) {
        break missingId;
      }

      id = R.id.layoutSortingOptions;
      LinearLayout layoutSortingOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutSortingOptions == null) {
        break missingId;
      }

      id = R.id.layoutStorageInfo;
      LinearLayout layoutStorageInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutStorageInfo == null) {
        break missingId;
      }

      id = R.id.layoutViewTypeOptions;
      LinearLayout layoutViewTypeOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutViewTypeOptions == null) {
        break missingId;
      }

      id = R.id.previewChoices;
      FrameLayout previewChoices = ViewBindings.findChildViewById(rootView, id);
      if (previewChoices == null) {
        break missingId;
      }

      id = R.id.sortChoices;
      FrameLayout sortChoices = ViewBindings.findChildViewById(rootView, id);
      if (sortChoices == null) {
        break missingId;
      }

      // Lookup order matters only for which id gets reported. Reordering these steps changes the
      // error message when several views are missing, but not whether bind succeeds.
      id = R.id.txtCache;
      TextView txtCache = ViewBindings.findChildViewById(rootView, id);
      if (txtCache == null) {
        break missingId;
      }

      id = R.id.txtColumnCount;
      TextView txtColumnCount = ViewBindings.findChildViewById(rootView, id);
      if (txtColumnCount == null) {
        break missingId;
      }

      id = R.id.txtCurrentLanguage;
      TextView txtCurrentLanguage = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentLanguage == null) {
        break missingId;
      }

      id = R.id.txtExternalDriveStorage;
      TextView txtExternalDriveStorage = ViewBindings.findChildViewById(rootView, id);
      if (txtExternalDriveStorage == null) {
        break missingId;
      }

      id = R.id.txtInternalStorage;
      TextView txtInternalStorage = ViewBindings.findChildViewById(rootView, id);
      if (txtInternalStorage == null) {
        break missingId;
      }

      id = R.id.txtPreviewCount;
      TextView txtPreviewCount = ViewBindings.findChildViewById(rootView, id);
      if (txtPreviewCount == null) {
        break missingId;
      }

      id = R.id.txtSdCardAccess;
      TextView txtSdCardAccess = ViewBindings.findChildViewById(rootView, id);
      if (txtSdCardAccess == null) {
        break missingId;
      }

      id = R.id.txtSdStorage;
      TextView txtSdStorage = ViewBindings.findChildViewById(rootView, id);
      if (txtSdStorage == null) {
        break missingId;
      }

      id = R.id.txtSettingsTarget;
      TextView txtSettingsTarget = ViewBindings.findChildViewById(rootView, id);
      if (txtSettingsTarget == null) {
        break missingId;
      }

      id = R.id.txtSorting;
      TextView txtSorting = ViewBindings.findChildViewById(rootView, id);
      if (txtSorting == null) {
        break missingId;
      }

      id = R.id.txtTheme;
      TextView txtTheme = ViewBindings.findChildViewById(rootView, id);
      if (txtTheme == null) {
        break missingId;
      }

      id = R.id.txtThemeIcon;
      TextView txtThemeIcon = ViewBindings.findChildViewById(rootView, id);
      if (txtThemeIcon == null) {
        break missingId;
      }

      id = R.id.txtVersionApp;
      TextView txtVersionApp = ViewBindings.findChildViewById(rootView, id);
      if (txtVersionApp == null) {
        break missingId;
      }

      id = R.id.txtViewType;
      TextView txtViewType = ViewBindings.findChildViewById(rootView, id);
      if (txtViewType == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast last, so a root of the
      // wrong class surfaces here as ClassCastException rather than as a missing id, provided all
      // children were found.
      return new OffCanvasSettingsBinding((LinearLayout) rootView, applyAllAlbums,
          btnApplyColumnCount, btnApplyPreviewCount, btnApplySorting, btnApplyViewType,
          btnCloseSettings, btnCollections, btnColumnCount, btnDeleteCache, btnDuplicateFolder,
          btnLanguage, btnPreviewCount, btnSdCardAccess, btnSettings, btnSorting, btnTheme,
          btnTransferProgress, btnViewType, columnChoices, layoutChoices, layoutColumnCountOptions,
          layoutPreviewCountOptions, layoutSortingOptions, layoutStorageInfo,
          layoutViewTypeOptions, previewChoices, sortChoices, txtCache, txtColumnCount,
          txtCurrentLanguage, txtExternalDriveStorage, txtInternalStorage, txtPreviewCount,
          txtSdCardAccess, txtSdStorage, txtSettingsTarget, txtSorting, txtTheme, txtThemeIcon,
          txtVersionApp, txtViewType);
    }
    // getResourceName turns the numeric id into its package:type/name form. For example, if
    // btnTheme is absent, every earlier lookup succeeds, id equals R.id.btnTheme, and the message
    // ends in ":id/btnTheme".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
