/*
 * Binds the item_export_checkbox layout, whose only view is a MaterialCheckBox root; getRoot and
 * the chk field both return that same object.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.uwisviewer.R;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class ItemExportCheckboxBinding implements ViewBinding {
  @NonNull
  private final MaterialCheckBox rootView;

  @NonNull
  public final MaterialCheckBox chk;

  private ItemExportCheckboxBinding(@NonNull MaterialCheckBox rootView,
      @NonNull MaterialCheckBox chk) {
    this.rootView = rootView;
    this.chk = chk;
  }

  @Override
  @NonNull
  public MaterialCheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExportCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExportCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the checkbox rather than parent.
    View root = inflater.inflate(R.layout.item_export_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExportCheckboxBinding bind(@NonNull View rootView) {
    // A null root fails here with a NullPointerException carrying the parameter name, before any
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as chk; a root of another type makes this cast throw ClassCastException.
    MaterialCheckBox chk = (MaterialCheckBox) rootView;

    return new ItemExportCheckboxBinding((MaterialCheckBox) rootView, chk);
  }
}
