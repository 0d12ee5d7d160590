/*
 * Binds the activity_settings layout, whose ConstraintLayout root holds a close button, a header
 * bar, a logo image and a fragment container. inflate produces the view tree, and bind looks up
 * the four children by ID. bind throws a NullPointerException naming the first child it cannot
 * find; otherwise getRoot and the public fields give callers the views.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ConstraintLayout root;

  /**
   * Looked up by R.id.settings_container, so a failure message names settings_container rather
   * than the field's name.
   */
  @NonNull
  public final FragmentContainerView settingsContainer;

  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull LinearLayout headerBar, @NonNull ImageView imgLogo,
      @NonNull ConstraintLayout root, @NonNull FragmentContainerView settingsContainer) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.headerBar = headerBar;
    this.imgLogo = imgLogo;
    this.root = root;
    this.settingsContainer = settingsContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the layout root itself; attaching happens only
    // through addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order; the first null breaks out here, and the code below reports that
    // view's ID.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      // Taken from the argument, not searched for; the cast throws ClassCastException if the
      // layout's root is some other type.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.settings_container;
      FragmentContainerView settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      // rootView and root are the same object, passed twice to fill both fields.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, btnClose, headerBar, imgLogo,
          root, settingsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
