/*
 * Wraps the inflated activity_license layout, whose root FrameLayout is also the license host, so
 * callers reach it through a typed field. inflate builds the view tree and passes it to bind. bind
 * does no child lookup and only casts the root, so rootView and licenseHost always hold the same
 * view object.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.uwisviewer.R;

public final class ActivityLicenseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout licenseHost;

  private ActivityLicenseBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout licenseHost) {
    this.rootView = rootView;
    this.licenseHost = licenseHost;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it; if attachToParent
    // is true, parent must be non-null, or the addView call throws.
    View root = inflater.inflate(R.layout.activity_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The whole layout is the host, so a root that is not a FrameLayout fails here with
    // ClassCastException.
    FrameLayout licenseHost = (FrameLayout) rootView;

    return new ActivityLicenseBinding((FrameLayout) rootView, licenseHost);
  }
}
