/*
 * Binds the item_diver_checkable layout, whose root view is itself a CheckBox, so bind needs no
 * child lookups.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.uwisviewer.R;

public final class ItemDiverCheckableBinding implements ViewBinding {
  @NonNull
  private final CheckBox rootView;

  /**
   * Refers to the same CheckBox object as rootView, giving callers a named field for the root.
   */
  @NonNull
  public final CheckBox cbDiver;

  private ItemDiverCheckableBinding(@NonNull CheckBox rootView, @NonNull CheckBox cbDiver) {
    this.rootView = rootView;
    this.cbDiver = cbDiver;
  }

  @Override
  @NonNull
  public CheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiverCheckableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiverCheckableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the CheckBox itself comes back for bind.
    View root = inflater.inflate(R.layout.item_diver_checkable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiverCheckableBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as cbDiver; a root of another type makes this cast throw
    // ClassCastException.
    CheckBox cbDiver = (CheckBox) rootView;

    return new ItemDiverCheckableBinding((CheckBox) rootView, cbDiver);
  }
}
