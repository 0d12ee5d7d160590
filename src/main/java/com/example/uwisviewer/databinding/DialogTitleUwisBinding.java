/*
 * Wraps the dialog_title_uwis layout, whose root is a single TextView with no children to look up;
 * inflate expands the layout, and bind just casts the root and stores it.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.uwisviewer.R;

public final class DialogTitleUwisBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private DialogTitleUwisBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTitleUwisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTitleUwisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the TextView itself, which bind needs; the
    // optional addView below does the attaching.
    View root = inflater.inflate(R.layout.dialog_title_uwis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTitleUwisBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type makes this cast throw ClassCastException.
    return new DialogTitleUwisBinding((TextView) rootView);
  }
}
